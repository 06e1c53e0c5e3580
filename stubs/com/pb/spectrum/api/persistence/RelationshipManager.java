// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence;

/**
 * Links stored entities to each other.
 */
public interface RelationshipManager {

    /**
     * Sets the property named by the relationship of the stored 'from' entity to the stored 'to'
     * entity, and stores it.
     */
    void relate(Class<?> from, Object fromId, String relationship, Class<?> to, Object toId);
}
