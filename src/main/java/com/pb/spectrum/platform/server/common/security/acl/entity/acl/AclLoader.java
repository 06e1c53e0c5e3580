package com.pb.spectrum.platform.server.common.security.acl.entity.acl;

import java.util.List;
import java.util.Map;

import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Sid;

/**
 * Builds acls from the store.
 */
public interface AclLoader {

    /**
     * Identities with no stored acl are left out of the result.
     */
    Map<ObjectIdentity, MutableAcl> loadAclsById(List<ObjectIdentity> objects, List<Sid> sids);

    /**
     * Backs AclService.findChildren.
     */
    List<ObjectIdentity> loadChildren(ObjectIdentity identity);
}
