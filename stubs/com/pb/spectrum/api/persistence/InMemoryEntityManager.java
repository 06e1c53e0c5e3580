// Stand-in for the platform's persistence store, which is not published: an in-memory store that
// keeps serialized copies of the entities, so callers never hold the stored objects themselves.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.SerializationUtils;

public class InMemoryEntityManager implements EntityManager, RelationshipManager {
    // Rows by id, one table per registered entity class
    private final Map<Class<?>, Map<Object, byte[]>> tables = new HashMap<>();

    @Override
    public synchronized void registerEntity(Class<?> type) {
        tables.putIfAbsent(type, new LinkedHashMap<>());
    }

    @Override
    public synchronized <T> T find(Class<T> type, Object id) {
        for (Map<Object, byte[]> table : tablesFor(type)) {
            byte[] row = table.get(id);
            if (row != null) {
                return type.cast(copy(row));
            }
        }
        return null;
    }

    @Override
    public synchronized void persist(Object entity) {
        Map<Object, byte[]> table = tables.get(entity.getClass());
        if (table == null) {
            throw new IllegalStateException("Entity class not registered: " + entity.getClass().getName());
        }
        byte[] row = SerializationUtils.serialize(entity);
        // The key is taken from a copy, so a caller changing the id in place cannot move the row
        table.put(idOf(copy(row)), row);
    }

    @Override
    public synchronized void remove(Class<?> type, Object id) {
        tablesFor(type).forEach(table -> table.remove(id));
    }

    @Override
    public synchronized void remove(Delete delete) {
        Predicate<Object> matcher = delete.matcher();
        tablesFor(delete.getType()).forEach(table -> table.values().removeIf(row -> matcher.test(copy(row))));
    }

    @Override
    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }

    @Override
    public <T> Query<T> createQuery(Select select) {
        return () -> {
            List<T> rows = select(select);
            return () -> rows;
        };
    }

    @Override
    public synchronized void relate(Class<?> from, Object fromId, String relationship, Class<?> to, Object toId) {
        Object entity = find(from, fromId);
        new BeanWrapperImpl(entity).setPropertyValue(relationship, find(to, toId));
        persist(entity);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> select(Select select) {
        return (List<T>) select.apply(tablesFor(select.getType()).stream()
                .flatMap(table -> table.values().stream()).map(this::copy));
    }

    /**
     * The tables of every registered class assignable to the given one; none is an error.
     */
    private List<Map<Object, byte[]>> tablesFor(Class<?> type) {
        List<Map<Object, byte[]>> found = tables.entrySet().stream()
                .filter(table -> type.isAssignableFrom(table.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());
        if (found.isEmpty()) {
            throw new IllegalStateException("Entity class not registered: " + type.getName());
        }
        return found;
    }

    private Object copy(byte[] row) {
        return SerializationUtils.deserialize(row);
    }

    private static Object idOf(Object entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    ReflectionUtils.makeAccessible(field);
                    return ReflectionUtils.getField(field, entity);
                }
            }
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Id.class)) {
                    return ReflectionUtils.invokeMethod(method, entity);
                }
            }
        }
        throw new IllegalArgumentException("No @Id on " + entity.getClass().getName());
    }
}
