package com.pb.spectrum.platform.server.common.security.config.type;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * Persistent type to store the security parameters for each provided type. This class maps an
 * instance to a record in a backing data store. The configuration is stored as an
 * <code>int</code> that should be used as a bitmap.
 * 
 */
@NodeEntity(name = "TypeMetadata")
@XmlType(name = "TypeMetadata")
public class TypeMetadata implements Serializable {

    // The name of the type
    @Id
    private String typeName;
    // Indicates whether or not the type is read-only
    @Property(name = "readOnly")
    private boolean readOnly;
    // A bitmap indicating the permissions allowed on the type
    @Property(name = "allowedPermissions")
    private int allowedPermissions;

    /**
     * No-argument constructor used when the persistence layer or XML binding builds an instance
     * before filling its fields.
     */
    public TypeMetadata() {
    }

    /**
     * This constructor sets the type name, read-only capability, and permissions bitmap
     * 
     * @param name the type name
     * @param readOnly <code>true</code> if the type is read-only
     * @param permissionMask the permissions bitmap
     */
    public TypeMetadata(String name, boolean readOnly, int permissionMask) {
        typeName = name;
        this.readOnly = readOnly;
        allowedPermissions = permissionMask;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public int getAllowedPermissions() {
        return allowedPermissions;
    }

    public void setAllowedPermissions(int allowedPermissions) {
        this.allowedPermissions = allowedPermissions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TypeMetadata that = (TypeMetadata) o;

        // All three fields take part in equality, so two records for the same type name differ if
        // either the read-only flag or the permission bitmap differs.
        if (allowedPermissions != that.allowedPermissions) return false;
        if (readOnly != that.readOnly) return false;
        // A null type name equals only another null type name.
        if (typeName != null ? !typeName.equals(that.typeName) : that.typeName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping equal instances at equal hash
        // codes; a null name contributes 0.
        int result = typeName != null ? typeName.hashCode() : 0;
        result = 31 * result + (readOnly ? 1 : 0);
        // Integer overflow here just wraps, which is harmless for a hash code.
        result = 31 * result + allowedPermissions;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("TypeMetadata [typeName=").append(typeName).append(", readOnly=").append(
                readOnly).append(", allowedPermissions=").append(allowedPermissions).append("]");
        return builder.toString();
    }
}
