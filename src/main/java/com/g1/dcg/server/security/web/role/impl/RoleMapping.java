/*
 * Stores one pair of attribute value and role name as a persistent node keyed by the value.
 */
package com.g1.dcg.server.security.web.role.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Persistent mapping of an attribute value to a role name.
 */
@NodeEntity(name = "RoleMapping")
public class RoleMapping implements Serializable {
    /**
     * The attribute value is the entity's id, so lookups by value address this field.
     */
    @Id
    private String value;
    @Property(name = "roleName")
    private String roleName;

    public RoleMapping(String value, String roleName) {
        this.value = value;
        this.roleName = roleName;
    }

    public String getValue() {
        return value;
    }

    public String getRoleName() {
        return roleName;
    }
}
