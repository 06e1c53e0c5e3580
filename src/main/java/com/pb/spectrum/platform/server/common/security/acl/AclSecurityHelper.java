package com.pb.spectrum.platform.server.common.security.acl;

import org.springframework.security.core.Authentication;

public final class AclSecurityHelper {

    private AclSecurityHelper() {
    }

    /**
     * Returns the name of the authenticated user, or null when there is none.
     */
    public static String getUsername(Authentication authentication) {
        // With no one authenticated, this returns null instead of throwing.
        return authentication == null ? null : authentication.getName();
    }
}
