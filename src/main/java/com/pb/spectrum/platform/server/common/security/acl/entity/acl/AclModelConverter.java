package com.pb.spectrum.platform.server.common.security.acl.entity.acl;

import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;

import java.util.List;

import org.springframework.security.acls.domain.AbstractPermission;
import org.springframework.security.acls.domain.AccessControlEntryImpl;
import org.springframework.security.acls.domain.AclAuthorizationStrategy;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.AccessControlEntry;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.PermissionGrantingStrategy;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.util.FieldUtils;

/**
 * Turns stored acl metadata and its overrides into a Spring acl.
 */
public class AclModelConverter {

    /**
     * The acl's identity is an ObjectIdentityImpl, so the acl cache finds it whichever identity
     * class a caller passes. Each set bit of an override becomes one entry; deny entries come
     * before grant entries, so a deny wins over a grant of the same permission to the same sid.
     */
    @SuppressWarnings("unchecked")
    public MutableAcl createAcl(AclMetadata metadata, List<AclMetadataOverride> overrides,
            AclAuthorizationStrategy authorizationStrategy, PermissionGrantingStrategy grantingStrategy) {
        ObjectIdentity identity = new ObjectIdentityImpl(metadata.getId().getType(), metadata.getId().getId());
        SidIdentityMetadata owner = metadata.getOwner();
        // A stored acl without an owner throws NullPointerException here.
        ChildrenAwareAclImpl acl = new ChildrenAwareAclImpl(identity, authorizationStrategy, grantingStrategy,
                createSid(owner.getSidName(), owner.isPrincipal()), metadata.isChildrenAllowed());

        // Entries are added past insertAce, whose security check is for changes made by users
        List<AccessControlEntry> aces = (List<AccessControlEntry>) FieldUtils.getProtectedFieldValue("aces", acl);
        // Entries go straight into AclImpl's aces list, read above by field name, so that field
        // must keep its name. Denies are added first, then grants.
        for (boolean granting : new boolean[] { false, true }) {
            for (AclMetadataOverride override : overrides) {
                int mask = granting ? override.getGrantMask() : override.getDenyMask();
                Sid sid = createSid(override.getId().getSidName(), override.getId().isPrincipal());
                // Walks all 32 bits, 1, 2, 4 up to 1 << 31; one more shift gives 0 and ends the
                // loop. Mask 5 gives entries for 1 and 4.
                for (int bit = 1; bit != 0; bit <<= 1) {
                    if ((mask & bit) != 0) {
                        // The id is null and auditing of success and failure is off for every
                        // entry.
                        aces.add(new AccessControlEntryImpl(null, acl, sid, createPermission(bit), granting, false, false));
                    }
                }
            }
        }
        return acl;
    }

    private static Sid createSid(String name, boolean principal) {
        return principal ? new PrincipalSid(name) : new GrantedAuthoritySid(name);
    }

    private static Permission createPermission(int mask) {
        // An anonymous subclass because AbstractPermission is abstract; the mask alone defines the
        // permission.
        return new AbstractPermission(mask) {
        };
    }
}
