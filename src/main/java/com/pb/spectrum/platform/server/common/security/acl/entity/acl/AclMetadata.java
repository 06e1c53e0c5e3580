/*
 * Persists the acl of one object identity, holding its parent acl, its owner sid and whether
 * children are allowed. Equality compares the id, owner and flag, but compares the parent only by
 * its id. The hash code uses only the id, which stays consistent with equals because equal objects
 * always have equal ids.
 */
package com.pb.spectrum.platform.server.common.security.acl.entity.acl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;

import java.io.Serializable;
import java.util.Objects;

/**
 * Persistent acl of an object identity: its parent, owner and whether it allows children.
 */
@NodeEntity(name = "AclMetadata")
public class AclMetadata implements Serializable {
    @Id
    private ObjectIdentityMetadata id;
    /**
     * Holds the whole parent record, or null for an acl with no parent.
     */
    @Property(name = "parent")
    private AclMetadata parent;
    @Property(name = "childrenAllowed")
    private boolean childrenAllowed;
    @Property(name = "owner")
    private SidIdentityMetadata owner;

    public ObjectIdentityMetadata getId() {
        return id;
    }

    public void setId(ObjectIdentityMetadata id) {
        this.id = id;
    }

    public AclMetadata getParent() {
        return parent;
    }

    public void setParent(AclMetadata parent) {
        this.parent = parent;
    }

    public boolean isChildrenAllowed() {
        return childrenAllowed;
    }

    public void setChildrenAllowed(boolean childrenAllowed) {
        this.childrenAllowed = childrenAllowed;
    }

    public SidIdentityMetadata getOwner() {
        return owner;
    }

    public void setOwner(SidIdentityMetadata owner) {
        this.owner = owner;
    }

    /**
     * Compares all fields; the parent by its id only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AclMetadata that = (AclMetadata) o;
        // Because parents are compared by id, two acls under the same parent id are equal even if
        // their parent objects differ in owner or flag.
        return childrenAllowed == that.childrenAllowed && Objects.equals(id, that.id) && Objects.equals(owner, that.owner)
                && Objects.equals(parentId(), that.parentId());
    }

    @Override
    public int hashCode() {
        // Acls that share an id but differ in owner land in the same hash bucket and still compare
        // unequal.
        return Objects.hashCode(id);
    }

    /**
     * A null parent yields a null id, so two acls without a parent match on this part of equals.
     */
    private ObjectIdentityMetadata parentId() {
        return parent == null ? null : parent.getId();
    }
}
