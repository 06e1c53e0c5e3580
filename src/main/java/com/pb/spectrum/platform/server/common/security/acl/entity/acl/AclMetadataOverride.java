/*
 * Persists the permissions granted and denied to one sid on one object as two int bit masks.
 * AclModelConverter turns each set bit into one entry and adds the deny entries first; for
 * example, a grantMask of 5 sets bits 1 and 4 and so yields two grant entries.
 */
package com.pb.spectrum.platform.server.common.security.acl.entity.acl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Persistent permissions granted and denied to one sid on one object, as bit masks.
 */
@NodeEntity(name = "AclMetadataOverride")
public class AclMetadataOverride implements Serializable {
    /**
     * Combines the object's type and id with the sid's name and kind into one key.
     */
    @Id
    private AclMetadataOverrideIdentity id;
    @Property(name = "grantMask")
    private int grantMask;
    @Property(name = "denyMask")
    private int denyMask;

    public AclMetadataOverride(AclMetadataOverrideIdentity id, int grantMask, int denyMask) {
        this.id = id;
        this.grantMask = grantMask;
        this.denyMask = denyMask;
    }

    public AclMetadataOverrideIdentity getId() {
        return id;
    }

    public int getGrantMask() {
        return grantMask;
    }

    public int getDenyMask() {
        return denyMask;
    }
}
