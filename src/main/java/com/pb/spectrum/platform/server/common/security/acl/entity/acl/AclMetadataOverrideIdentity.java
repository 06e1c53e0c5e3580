/*
 * Acts as the composite key of an override, made of the object's type and id plus the sid's name
 * and kind. Equality and the hash code both cover all four fields, so two instances built from the
 * same values find each other in a hash-based map or cache.
 */
package com.pb.spectrum.platform.server.common.security.acl.entity.acl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies an override: the object's type and id, and the sid it applies to.
 */
public class AclMetadataOverrideIdentity implements Serializable {
    private String type;
    private String id;
    private String sidName;
    /**
     * Separates a user principal from an authority of the same name; the two get distinct
     * identities and become different sid classes in AclModelConverter.
     */
    private boolean principal;

    public AclMetadataOverrideIdentity(String type, String id, String sidName, boolean principal) {
        this.type = type;
        this.id = id;
        this.sidName = sidName;
        this.principal = principal;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Changing the id changes the hash code, so this must not be called while the object is a key
     * in a hash-based map.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getSidName() {
        return sidName;
    }

    public boolean isPrincipal() {
        return principal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AclMetadataOverrideIdentity that = (AclMetadataOverrideIdentity) o;
        return principal == that.principal && Objects.equals(type, that.type) && Objects.equals(id, that.id)
                && Objects.equals(sidName, that.sidName);
    }

    @Override
    public int hashCode() {
        // Covers the same four fields as equals, as the contract between equals and hashCode
        // requires.
        return Objects.hash(type, id, sidName, principal);
    }
}
