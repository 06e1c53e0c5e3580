package com.pb.spectrum.platform.server.common.security.config.type;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/**
 * Primary insertion method into the backing store for type bitmap permission metadata, as
 * well as various convenience methods to access it.
 */
public class TypeMetadataService {

    public static final String TYPE_NAME = "typeName";

    private EntityManager entityManager;

    /**
     * This method sets the entity manager to be used in this class.
     * 
     * @param entityMgr an {@link EntityManager}
     */
    public void setEntityManager(EntityManager entityMgr) {
        entityManager = entityMgr;
    }

    /**
     * This method starts the service.
     */
    public void start() {
        entityManager.registerEntity(TypeMetadata.class);
    }

    /**
     * This method returns a map of type names and their allowed permissions bitmaps
     * 
     * @return a {@link Map} of type names and their associated allowed permissions
     */
    public Map<String, Integer> getTypePermissions() {
        // Keys are type names, so if two records carry the same name, the one read last wins.
        Map<String, Integer> typePermissions = new HashMap<String, Integer>();

        // Selects every stored record with no filter, so the map holds all registered types; with
        // none stored it is empty.
        Select select = entityManager.createStatementBuilder().select(TypeMetadata.class);
        Query<TypeMetadata> query = entityManager.createQuery(select);

        for (TypeMetadata currentTypeMetadata : query.execute().asList()) {
            typePermissions.put(currentTypeMetadata.getTypeName(), currentTypeMetadata
                    .getAllowedPermissions());
        }

        return typePermissions;
    }

    /**
     * This method returns the map of type names and their allowed permissions bitmaps for the
     * types whose name matches the given filter.
     * 
     * @param filter a pattern matched against the type names
     * @return a {@link Map} of type names and their associated allowed permissions
     */
    public Map<String, Integer> getTypePermissions(String filter) {
        Map<String, Integer> typePermissions = new HashMap<String, Integer>();

        // The filter goes into a like match on the typeName property, so its wildcard rules are
        // those of the persistence query layer.
        Select select = entityManager.createStatementBuilder().select(TypeMetadata.class).where(
                StatementBuilder.like(TYPE_NAME, filter));
        Query<TypeMetadata> query = entityManager.createQuery(select);

        for (TypeMetadata currentTypeMetadata : query.execute().asList()) {
            typePermissions.put(currentTypeMetadata.getTypeName(), currentTypeMetadata
                    .getAllowedPermissions());
        }

        return typePermissions;
    }

    /**
     * This method stores the type and associated metadata into the backing data store.
     * 
     * @param type the type identifier
     * @param availableBitmapPermissions a permissions bitmap
     * @param readOnly <code>true</code> if the type is read-only
     */
    @Transactional
    public void registerType(String type, int availableBitmapPermissions, boolean readOnly) {

        TypeMetadata newTypeMetadata = new TypeMetadata(type, readOnly, availableBitmapPermissions);
        // Looks up any record already stored under this name; a missing record yields no match in
        // the equals check below.
        TypeMetadata typeMetadata = entityManager.find(TypeMetadata.class, type);
        // Writes only when the stored record is missing or differs in read-only flag or bitmap, so
        // registering the same values again leaves the store untouched.
        if (!newTypeMetadata.equals(typeMetadata)) {
            // Stores a new instance built from the same arguments as the one just compared.
            entityManager.persist(new TypeMetadata(type, readOnly, availableBitmapPermissions));
        }
    }

    /**
     * This method removes the specified type and associated metadata from the backing data store.
     * 
     * @param type the type identifier
     */
    @Transactional
    public void unregisterType(String type) {
        // Removal is by type name, the identifier field of the record.
        entityManager.remove(TypeMetadata.class, type);
    }
}
