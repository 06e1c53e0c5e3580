/*
 * Serves Spring AclService reads by checking the acl cache for each identity and sending all
 * misses to the loader in one batch. Each loaded acl is put into the cache and into the result.
 * The single-identity and no-sid forms all delegate to the two-argument readAclsById. Children
 * lookups bypass the cache and go straight to the loader. The loader and the cache must both be
 * set before any read.
 */
package com.pb.spectrum.platform.server.common.security.acl.entity.acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.AclService;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Sid;

/**
 * Reads acls from the acl cache, loading and caching the ones it does not hold. Identities with
 * no stored acl are left out of the result, and read as null one by one.
 */
public class EntityAclService implements AclService {
    private AclLoader aclLoader;
    private AclCache aclCache;

    public void setAclLoader(AclLoader aclLoader) {
        this.aclLoader = aclLoader;
    }

    public void setAclCache(AclCache aclCache) {
        this.aclCache = aclCache;
    }

    @Override
    public List<ObjectIdentity> findChildren(ObjectIdentity parentIdentity) {
        // Children are not cached, so each call reaches the loader.
        return aclLoader.loadChildren(parentIdentity);
    }

    @Override
    public Acl readAclById(ObjectIdentity object) throws NotFoundException {
        return readAclById(object, null);
    }

    @Override
    public Acl readAclById(ObjectIdentity object, List<Sid> sids) throws NotFoundException {
        // An identity with no stored acl is missing from the map, so this returns null rather than
        // throwing NotFoundException.
        return readAclsById(Collections.singletonList(object), sids).get(object);
    }

    @Override
    public Map<ObjectIdentity, Acl> readAclsById(List<ObjectIdentity> objects) throws NotFoundException {
        return readAclsById(objects, null);
    }

    @Override
    public Map<ObjectIdentity, Acl> readAclsById(List<ObjectIdentity> objects, List<Sid> sids) throws NotFoundException {
        Map<ObjectIdentity, Acl> acls = new HashMap<>();
        List<ObjectIdentity> uncached = new ArrayList<>();
        for (ObjectIdentity object : objects) {
            // The sids argument plays no part here, so a cached acl is returned whatever sids the
            // caller asked for.
            MutableAcl acl = aclCache.getFromCache(object);
            if (acl != null) {
                acls.put(object, acl);
            } else {
                uncached.add(object);
            }
        }

        // When every identity hits the cache, the loader is not called at all; for example, with A
        // cached and B not, the loader receives only the list [B].
        if (!uncached.isEmpty()) {
            aclLoader.loadAclsById(uncached, sids).forEach((object, acl) -> {
                // Each loaded acl is cached before the call returns, so the next read of it is
                // served from the cache; an identity the loader leaves out is neither cached nor
                // returned.
                aclCache.putInCache(acl);
                acls.put(object, acl);
            });
        }
        return acls;
    }
}
