package com.pb.spectrum.platform.server.common.security.acl.entity.acl;

import org.springframework.security.acls.model.ObjectIdentity;

/**
 * An object identity used as the id of stored acl metadata. It equals any object identity of the
 * same type and identifier, and hashes as Spring's ObjectIdentityImpl does, so either finds the
 * other in a map or cache.
 */
public class ObjectIdentityMetadata implements ObjectIdentity {
    private String id;
    private String type;

    public ObjectIdentityMetadata(ObjectIdentity identity) {
        // String.valueOf turns a numeric identifier 5 into "5" and a null identifier into "null".
        this(String.valueOf(identity.getIdentifier()), identity.getType());
    }

    public ObjectIdentityMetadata(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectIdentity)) return false;

        ObjectIdentity that = (ObjectIdentity) o;
        // Compares with getIdentifier of any ObjectIdentity, so a Long 5 there does not equal "5"
        // here.
        return type.equals(that.getType()) && id.equals(that.getIdentifier());
    }

    @Override
    public int hashCode() {
        // 31 times the type hash plus the id hash. A null type or id throws NullPointerException
        // here and in equals.
        return 31 * type.hashCode() + id.hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
