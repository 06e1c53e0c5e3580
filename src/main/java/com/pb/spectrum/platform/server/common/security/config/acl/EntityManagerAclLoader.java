/*
 * Builds Spring Security mutable ACLs from entities stored through the persistence entity manager.
 * For each requested identity it reads the stored ACL metadata and the override rows for that
 * identity. It then has the model converter build the ACL with the configured authorization and
 * permission-granting strategies. A parent ACL comes from the ACL cache when present and otherwise
 * is loaded recursively. It also lists child identities by querying metadata whose parent matches.
 * All collaborators are injected by setters.
 */
package com.pb.spectrum.platform.server.common.security.config.acl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.AclLoader;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.AclMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.AclMetadataOverride;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.AclModelConverter;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.ObjectIdentityMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.security.acls.domain.AclAuthorizationStrategy;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.PermissionGrantingStrategy;
import org.springframework.security.acls.model.Sid;

public class EntityManagerAclLoader implements AclLoader {

    private AclCache aclCache;
    private EntityManager entityManager;
    private AclModelConverter aclModelConverter;
    private PermissionGrantingStrategy permissionGrantingStrategy;
    private AclAuthorizationStrategy aclAuthorizationStrategy;

    public void setAclCache(AclCache aclCache) {
        this.aclCache = aclCache;
    }

    public void setPermissionGrantingStrategy(PermissionGrantingStrategy permissionGrantingStrategy) {
        this.permissionGrantingStrategy = permissionGrantingStrategy;
    }

    public void setAclAuthorizationStrategy(AclAuthorizationStrategy aclAuthorizationStrategy) {
        this.aclAuthorizationStrategy = aclAuthorizationStrategy;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setAclModelConverter(AclModelConverter aclModelConverter) {
        this.aclModelConverter = aclModelConverter;
    }

    @Override
    public Map<ObjectIdentity, MutableAcl> loadAclsById(List<ObjectIdentity> objects, List<Sid> sids) {
        Map<ObjectIdentity, MutableAcl> acls = new HashMap<>();

        for (ObjectIdentity currentId : objects) {
            MutableAcl acl = load(currentId);
            if (acl != null) {
                acls.put(currentId, acl);
            }
        }

        return acls;
    }

    private MutableAcl load(ObjectIdentity objectIdentity) {
        // The identity is used as the lookup key in its metadata form, wrapped only if needed.
        AclMetadata metadata = entityManager.find(AclMetadata.class, createIdentityMetadata(objectIdentity));
        if (metadata == null) {
            return null;
        }

        // Overrides are matched on both the identifier and the type of this identity, with the
        // values written directly into the where clause.
        Select select = entityManager.createStatementBuilder()
                .select(AclMetadataOverride.class)
                .where(StatementBuilder.and(
                        StatementBuilder.eq("id.id", objectIdentity.getIdentifier()),
                        StatementBuilder.eq("id.type", objectIdentity.getType())));

        //There are no parameters, so no need to add bind values
        Query<AclMetadataOverride> overrideQuery = entityManager.createQuery(select);
        // The converter combines the base metadata with every matching override into one ACL.
        MutableAcl acl = aclModelConverter.createAcl(metadata, overrideQuery.execute().asList(),
                aclAuthorizationStrategy, permissionGrantingStrategy);
        if (metadata.getParent() != null) {
            // The cache is tried first; on a miss the parent is loaded recursively, and that load
            // resolves its own parent too. For example, with A under B under C and nothing cached,
            // loading A loads B, which loads C.
            MutableAcl parentAcl = aclCache.getFromCache(metadata.getParent().getId());
            if (parentAcl == null) {
                parentAcl = load(metadata.getParent().getId());
            }

            // A parent that is referenced but found neither in the cache nor in storage is an
            // error, rather than yielding an ACL silently missing its parent.
            if (parentAcl == null) {
                throw new IllegalStateException("Cannot find referenced parent acl: "
                        + metadata.getParent().getId());
            }
            acl.setParent(parentAcl);
        }

        return acl;
    }

    @Override
    public List<ObjectIdentity> loadChildren(ObjectIdentity identity) {
        // Each child metadata's stored id is turned into a plain identity with the same type and
        // identifier.
        return loadChildObjects(identity).stream()
                .map(m -> new ObjectIdentityImpl(m.getId().getType(), m.getId().getId()))
                .collect(Collectors.toList());
    }

    List<AclMetadata> loadChildObjects(ObjectIdentity identity) {
        // This query uses bind markers, so the `addParameter` calls must follow marker order:
        // identifier first, then type.
        Select select = entityManager.createStatementBuilder()
                .select(AclMetadata.class)
                .where(StatementBuilder.and(
                        StatementBuilder.exists("parent"),
                        StatementBuilder.eq("parent.id.id", StatementBuilder.bindMarker()),
                        StatementBuilder.eq("parent.id.type", StatementBuilder.bindMarker())))
                .addParameter(identity.getIdentifier())
                .addParameter(identity.getType());

        Query<AclMetadata> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    private ObjectIdentityMetadata createIdentityMetadata(ObjectIdentity identity) {
        // An identity that is already metadata is reused; any other identity is wrapped.
        return (identity instanceof ObjectIdentityMetadata
                ? (ObjectIdentityMetadata) identity : new ObjectIdentityMetadata(identity));
    }

}
