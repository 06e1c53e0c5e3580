/*
 * Serves as the key of stored sid metadata, made of a sid name and a principal flag. It compares
 * and hashes by those two fields.
 */
package com.pb.spectrum.platform.server.common.security.acl.entity.sid;

import com.pb.spectrum.platform.server.common.security.config.acl.SidIdentity;

import java.util.Objects;

/**
 * A sid identity used as the id of stored sid metadata.
 */
public class SidIdentityMetadata extends SidIdentity {

    public SidIdentityMetadata(String sidName, boolean principal) {
        super(sidName, principal);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means this returns false for a plain SidIdentity, even one with
        // the same name and flag.
        if (o == null || getClass() != o.getClass()) return false;

        SidIdentityMetadata that = (SidIdentityMetadata) o;
        return isPrincipal() == that.isPrincipal() && Objects.equals(getSidName(), that.getSidName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSidName(), isPrincipal());
    }
}
