package com.g1.dcg.server.security.web.role;

/**
 * Maps attribute values from an authenticator to role names.
 */
public interface RoleMappings {

    /**
     * Returns the role name mapped to the value, or null when there is none.
     */
    String getRoleName(String value);
}
