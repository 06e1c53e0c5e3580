/*
 * Changes SID metadata and keeps an injected cache map in step with the entity store. Single-id
 * reads go through the reader inherited from the parent class, which can create a missing entry on
 * request. Every write path ends in update, which persists and then caches the entity by its id.
 * Deletion removes the stored entity when found and always evicts the cache entry. Call initialize
 * before use, as it registers the entity type.
 */
package com.pb.spectrum.platform.server.common.security.config.sid;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.EntitySidMetadataService;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadata;

import java.util.Collection;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public class EntityMutableSidMetadataService extends EntitySidMetadataService implements MutableSidMetadataService {
    private Map<SidIdentityMetadata, SidMetadata> sidCache;
    private EntityManager entityManager;

    public void setSidCache(Map<SidIdentityMetadata, SidMetadata> sidCache) {
        this.sidCache = sidCache;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(SidMetadata.class);
    }

    @Override
    public SidMetadata getSidMetadata(SidIdentityMetadata sidId, boolean createIfNotPresent) {
        // The write methods below pass true, so a missing id gets an entry for them to change.
        return getReader().readSidMetadataById(sidId, createIfNotPresent);
    }

    @Override
    @Transactional
    public void createSid(SidIdentityMetadata sidId, boolean readOnly, Map<String, Integer> permissionMap) {
        // Defaults and the read-only flag are replaced together and written in one persist.
        SidMetadata metadata = getSidMetadata(sidId, true);

        metadata.setDefaults(permissionMap);
        metadata.setReadOnly(readOnly);
        update(metadata);
    }

    @Override
    @Transactional
    public void setSidDefaults(SidIdentityMetadata sidId, Map<String, Integer> permissionMap) {
        SidMetadata metadata = getSidMetadata(sidId, true);

        metadata.setDefaults(permissionMap);
        update(metadata);
    }

    @Override
    @Transactional
    public void setSidDefaults(SidIdentityMetadata sidId, String type, int permissionBitmask) {
        SidMetadata metadata = getSidMetadata(sidId, true);

        // Writes only when the mask differs, e.g. a stored 5 and a new 5 skip both the persist and
        // the cache put.
        int perms = metadata.getDefault(type);
        if (perms != permissionBitmask) {
            metadata.setDefault(type, permissionBitmask);
            update(metadata);
        }
    }

    @Override
    @Transactional
    public SidMetadata deleteSid(SidIdentityMetadata sidId) {
        SidMetadata existingMetadata = entityManager.find(SidMetadata.class, sidId);
        if (existingMetadata != null) {
            entityManager.remove(SidMetadata.class, sidId);
        }
        // Evicts even when nothing was stored, so no cached entry outlives the delete; returns the
        // entity found before removal, or null.
        sidCache.remove(sidId);
        return existingMetadata;
    }

    @Override
    @Transactional
    public void removeType(String type) {
        // Persists every entry, whether or not it held a default for the type.
        for (SidMetadata currentSidMetadata : queryAll()) {
            currentSidMetadata.removeDefault(type);
            update(currentSidMetadata);
        }
    }

    @Override
    @Transactional
    public Collection<SidMetadata> listAllSids(boolean principal) {
        // Matches the principal flag inside the id through a bound parameter.
        Select select = entityManager.createStatementBuilder().select(SidMetadata.class)
                .where(StatementBuilder.eq("id.principal", StatementBuilder.bindMarker())).addParameter(principal);
        Query<SidMetadata> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    private Collection<SidMetadata> queryAll() {
        Select select = entityManager.createStatementBuilder().select(SidMetadata.class);
        Query<SidMetadata> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    private void update(SidMetadata metadata) {
        // Store first, then cache, keyed by the entity's own id.
        entityManager.persist(metadata);
        sidCache.put(metadata.getId(), metadata);
    }

}
