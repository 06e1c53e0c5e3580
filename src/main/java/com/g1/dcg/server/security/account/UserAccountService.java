package com.g1.dcg.server.security.account;

import com.g1.dcg.server.security.UserAccount;

/**
 * Reads user accounts.
 */
public interface UserAccountService {

    /**
     * Returns the named account, or null when there is none.
     */
    UserAccount getUserAccount(String name);
}
