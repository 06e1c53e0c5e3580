// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NullValueInNestedPathException;

/**
 * Builds statements and their conditions. Paths are bean property paths, such as "parent.id.type".
 */
public class StatementBuilder {
    private static final Object BIND_MARKER = new Object();

    public Select select(Class<?> type) {
        return new Select(type);
    }

    public Delete delete(Class<?> type) {
        return new Delete(type);
    }

    public static Object bindMarker() {
        return BIND_MARKER;
    }

    public static Condition eq(String path, Object value) {
        return parameters -> {
            Object bound = value == BIND_MARKER ? parameters.next() : value;
            return entity -> Objects.equals(read(entity, path), bound);
        };
    }

    public static Condition and(Condition... conditions) {
        return parameters -> {
            List<Predicate<Object>> bound = new ArrayList<>();
            for (Condition condition : conditions) {
                bound.add(condition.bind(parameters));
            }
            return entity -> bound.stream().allMatch(predicate -> predicate.test(entity));
        };
    }

    /**
     * The value at the path is not null.
     */
    public static Condition exists(String path) {
        return parameters -> entity -> read(entity, path) != null;
    }

    /**
     * SQL like: '%' stands for any characters, '_' for one.
     */
    public static Condition like(String path, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern compiled = Pattern.compile(regex.toString());
        return parameters -> entity -> {
            Object value = read(entity, path);
            return value != null && compiled.matcher(value.toString()).matches();
        };
    }

    /**
     * A null on the way gives null.
     */
    static Object read(Object entity, String path) {
        try {
            return new BeanWrapperImpl(entity).getPropertyValue(path);
        } catch (NullValueInNestedPathException e) {
            return null;
        }
    }
}
