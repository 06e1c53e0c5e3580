/*
 * Extends Spring's AclImpl with a flag, fixed at construction, that tells whether children may be
 * created under its object.
 */
package com.pb.spectrum.platform.server.common.security.acl.entity.acl;

import org.springframework.security.acls.domain.AclAuthorizationStrategy;
import org.springframework.security.acls.domain.AclImpl;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.PermissionGrantingStrategy;
import org.springframework.security.acls.model.Sid;

/**
 * An inheriting acl that also tells whether children may be created under its object.
 */
public class ChildrenAwareAclImpl extends AclImpl {
    private final boolean childrenAllowed;

    public ChildrenAwareAclImpl(ObjectIdentity objectIdentity, AclAuthorizationStrategy aclAuthorizationStrategy,
            PermissionGrantingStrategy permissionGrantingStrategy, Sid owner, boolean childrenAllowed) {
        // The identity also serves as the acl id. The parent acl is null, and the loaded sids are
        // null, which in AclImpl means entries for all sids are treated as loaded. Entries
        // inheriting is set to true, but it has no effect while there is no parent.
        super(objectIdentity, objectIdentity, aclAuthorizationStrategy, permissionGrantingStrategy, null, null, true, owner);
        this.childrenAllowed = childrenAllowed;
    }

    public boolean isChildrenAllowed() {
        return childrenAllowed;
    }
}
