/*
 * Maps attribute values to role names, keeping each mapping both in the entity store and in an
 * injected cache map keyed by the value. Call initialize after the setters: it registers the
 * entity type, persists each predefined pair whose key and value are non-blank, then loads every
 * stored mapping into the cache. getRoleName reads the cache first, falls back to the store and
 * caches any hit. The JMX operations add or remove mappings, writing the store before the cache,
 * and the JMX attribute renders the stored mappings as text.
 */
package com.pb.spectrum.platform.server.common.security.config.role;

import com.g1.dcg.server.security.web.role.RoleMappings;
import com.g1.dcg.server.security.web.role.impl.RoleMapping;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName = "com.pb.spectrum.platform.common.security.role:mappings=RoleMappings", description = "Handles mapping role attribute values to Spectrum roles")
public class MutableEntityRoleMappings implements RoleMappings {
    /**
     * Keyed by the mapping's value; filled by initialize, addMapping and store hits in
     * getRoleName, and emptied of an entry only by removeMapping.
     */
    private Map<String, RoleMapping> roleMappingCache;
    private EntityManager entityManager;
    /**
     * Optional seed pairs of attribute value to role name; when null, initialize skips seeding.
     */
    private Map<String, String> predefinedMappings;

    public void setRoleMappingCache(Map<String, RoleMapping> cache) {
        this.roleMappingCache = cache;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setPredefinedMappings(Map<String, String> predefinedMappings) {
        this.predefinedMappings = predefinedMappings;
    }

    public void initialize() {
        entityManager.registerEntity(RoleMapping.class);
        if (predefinedMappings != null) {
            for (String key : predefinedMappings.keySet()) {
                // A blank key such as "  " trims to empty and is skipped, as is a blank or null
                // value below.
                if (key == null || key.trim().isEmpty()) {
                    continue;
                }

                String value = predefinedMappings.get(key);
                if (value == null || value.trim().isEmpty()) {
                    continue;
                }

                // Persists and caches the seed; the store load that follows then puts every stored
                // mapping into the cache by value.
                this.addMapping(key, predefinedMappings.get(key));
            }
        }
        // Runs after seeding so the cache also holds mappings persisted earlier, not just this
        // run's seeds.
        this.loadAllMappings().forEach((m) -> {
            this.roleMappingCache.put(m.getValue(), m);
        });
    }

    /**
     * Reads the store rather than the cache, so the listing shows persisted mappings even when the
     * cache holds fewer.
     */
    private Map<String, String> listMappings() {
        Map<String, String> mappings = new HashMap<>();
        for (RoleMapping mapping : this.loadAllMappings()) {
            mappings.put(mapping.getValue(), mapping.getRoleName());
        }
        return mappings;
    }

    @ManagedAttribute(description = "Defined role mappings (Authenticator -> spectrum)")
    public String getMappingsString() {
        StringBuilder builder = new StringBuilder();
        Map<String, String> mappings = listMappings();
        // The flag puts the separator before every entry but the first, e.g. {a=x, b=y} renders as
        // "a->x, b->y" in HashMap order.
        boolean first = true;
        for (String key : mappings.keySet()) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(key).append("->").append(mappings.get(key));
            first = false;
        }
        return builder.toString();
    }

    @ManagedOperation(description = "Add a role mapping")
    @ManagedOperationParameters({ @ManagedOperationParameter(name = "value", description = "Attribute value to map from"), @ManagedOperationParameter(name = "roleName", description = "Spectrum role name to map to") })
    public void addMapping(String value, String roleName) {
        RoleMapping mapping = new RoleMapping(value, roleName);
        // The store is written before the cache, so if persist throws the cache keeps its old
        // entry for this value.
        this.persistMapping(mapping);
        this.roleMappingCache.put(value, mapping);
    }

    @ManagedOperation(description = "Remove a role mapping")
    @ManagedOperationParameters({ @ManagedOperationParameter(name = "value", description = "Attribute value to map from") })
    public void removeMapping(String value) {
        // Store removal comes first; the cache entry is evicted only after it returns.
        this.removePersistentMapping(value);
        this.roleMappingCache.remove(value);
    }

    @Override
    public String getRoleName(String value) {
        // A miss falls back to the store. A missing mapping is not cached, so an unmapped value
        // reaches the store on every call and yields null.
        RoleMapping mapping = this.roleMappingCache.get(value);
        if (mapping == null) {
            mapping = loadMapping(value);
            if (mapping != null) {
                this.roleMappingCache.put(value, mapping);
            }
        }
        return (mapping != null ? mapping.getRoleName() : null);
    }

    @Transactional
    void persistMapping(RoleMapping mapping) {
        this.entityManager.persist(mapping);
    }

    @Transactional
    void removePersistentMapping(String key) {
        this.entityManager.remove(RoleMapping.class, key);
    }

    @Transactional
    RoleMapping loadMapping(String key) {
        return this.entityManager.find(RoleMapping.class, key);
    }

    @Transactional
    List<RoleMapping> loadAllMappings() {
        // Unfiltered select that returns every stored RoleMapping.
        Select select = entityManager.createStatementBuilder().select(RoleMapping.class);
        Query<RoleMapping> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

}
