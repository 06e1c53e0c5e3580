// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

/**
 * Stores and reads entities of registered classes by their id.
 */
public interface EntityManager {

    void registerEntity(Class<?> type);

    /**
     * Returns the stored entity of the given class, or of a registered class assignable to it, or null.
     */
    <T> T find(Class<T> type, Object id);

    /**
     * Inserts the entity, or replaces the one stored under the same id.
     */
    void persist(Object entity);

    void remove(Class<?> type, Object id);

    void remove(Delete delete);

    StatementBuilder createStatementBuilder();

    <T> Query<T> createQuery(Select select);
}
