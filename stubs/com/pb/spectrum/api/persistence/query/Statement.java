// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * What select and delete statements share: the entity class, the condition and its parameters.
 */
public abstract class Statement<S extends Statement<S>> {
    private final Class<?> type;
    private Condition condition;
    private final List<Object> parameters = new ArrayList<>();

    Statement(Class<?> type) {
        this.type = type;
    }

    public S where(Condition condition) {
        this.condition = condition;
        return self();
    }

    public S addParameter(Object value) {
        parameters.add(value);
        return self();
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * The condition with its bind markers taking the parameters in the order they were added.
     */
    public Predicate<Object> matcher() {
        return condition == null ? entity -> true : condition.bind(parameters.iterator());
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }
}
