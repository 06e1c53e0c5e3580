// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence.query;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Select extends Statement<Select> {
    private String orderBy;
    private int maxResults = -1;

    Select(Class<?> type) {
        super(type);
    }

    public Select orderBy(String path) {
        this.orderBy = path;
        return this;
    }

    /**
     * A negative number means no limit.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * Keeps the entities that match, in order, up to the limit.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> List<T> apply(Stream<T> entities) {
        Stream<T> selected = entities.filter(matcher());
        if (orderBy != null) {
            selected = selected.sorted(Comparator.comparing(entity -> (Comparable) StatementBuilder.read(entity, orderBy),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        if (maxResults >= 0) {
            selected = selected.limit(maxResults);
        }
        return selected.collect(Collectors.toList());
    }
}
