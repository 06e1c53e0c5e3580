/*
 * Reads SID metadata entities straight from the entity store and keeps no cache of its own. Batch
 * loads look each id up by key, and defaults come from a full scan of stored metadata.
 */
package com.pb.spectrum.platform.server.common.security.config.sid;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadataLoader;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class EntityManagerSidMetadataLoader implements SidMetadataLoader {
    private static final Logger logger = LoggerFactory.getLogger(SidMetadataLoader.class);
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    @Transactional
    public List<SidMetadata> loadSidMetadataByIds(List<SidIdentityMetadata> sidIds) {
        // One find per id, so the output list has the same length and order as the input.
        return sidIds.stream().map((s) -> loadSidMetadata(s)).collect(Collectors.toList());
    }

    private SidMetadata loadSidMetadata(SidIdentityMetadata sidId) {
        logger.debug("Getting metadata for SID id={}", sidId);
        return entityManager.find(SidMetadata.class, sidId);
    }

    @Override
    public Map<SidIdentityMetadata, Integer> getSidDefaults(String type) {
        Map<SidIdentityMetadata, Integer> defaults = new HashMap<>();
        // Scans every stored entry and keeps only masks above zero for the type, e.g. masks 0, 3
        // and -1 leave just the entry with 3.
        for (SidMetadata currentSidMetadata : queryAll()) {
            int mask = currentSidMetadata.getDefault(type);
            if (mask > 0) {
                defaults.put(currentSidMetadata.getId(), mask);
            }
        }

        return defaults;
    }

    private Collection<SidMetadata> queryAll() {
        Select select = entityManager.createStatementBuilder().select(SidMetadata.class);
        Query<SidMetadata> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

}
