/*
 * Keeps one shared secret of 32 random bytes, stored in the entity store and cached under key "1"
 * in the parent's cache. getEntry tries the cache, then the store, and creates and persists a new
 * entry only when both are empty, caching whatever it resolves. initialize registers the entity
 * type and warms this path.
 */
package com.pb.spectrum.platform.server.common.security.config.token;

import com.g1.dcg.server.security.web.token.EntitySharedSecret;
import com.g1.dcg.server.security.web.token.MutableSharedSecret;
import com.g1.dcg.server.security.web.token.SharedSecretEntry;
import com.pb.spectrum.api.persistence.EntityManager;

import java.security.SecureRandom;

import org.springframework.transaction.annotation.Transactional;

public class EntityMutableSharedSecret extends EntitySharedSecret implements MutableSharedSecret {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(SharedSecretEntry.class);
        getEntry();
    }

    @Override
    public void refresh() {
        // Persists a new secret first, then evicts the cached entry so that getEntry below
        // resolves it again.
        createEntry();
        getSharedSecretCache().remove("1");
        getEntry();
    }

    @Override
    protected SharedSecretEntry getEntry() {
        SharedSecretEntry entry = super.getEntry();
        if (entry == null) {
            entry = loadEntry();
            if (entry == null) {
                entry = createEntry();
            }
            // Reached only on a cache miss, so an entry already cached is not replaced here.
            getSharedSecretCache().put("1", entry);
        }
        return entry;
    }

    @Transactional
    SharedSecretEntry createEntry() {
        byte[] bytes = new byte[32];
        // Fills all 32 bytes from SecureRandom before the entry is built.
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        SharedSecretEntry newEntry = new SharedSecretEntry(bytes);

        entityManager.persist(newEntry);
        return newEntry;
    }

    @Transactional
    SharedSecretEntry loadEntry() {
        return entityManager.find(SharedSecretEntry.class, "1");
    }
}
