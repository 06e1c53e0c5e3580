package com.g1.dcg.server.security.account;

/**
 * Normalizes user names before they are looked up or stored.
 */
public class UsernameConverter {

    /**
     * Removes surrounding white space; null stays null.
     */
    public String convertUsername(String username) {
        // Only outer white space is removed; case and inner spaces are kept.
        return username == null ? null : username.trim();
    }
}
