/*
 * Holds the fields of one user account as a plain serializable bean, filled through setters and
 * read through getters, with no checks or logic of its own.
 */
package com.g1.dcg.server.security;

import java.io.Serializable;
import java.util.Set;

/**
 * A user account: name, password, description, e-mail address, enabled flag and roles.
 */
public class UserAccount implements Serializable {
    private String name;
    private String password;
    private String description;
    private String emailAddress;
    /**
     * A new account starts with enabled set to false, so callers must set it to true explicitly.
     */
    private boolean enabled;
    private Set<String> roles;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        // Keeps a reference to the caller's set, so later changes to that set show through
        // getRoles.
        this.roles = roles;
    }
}
