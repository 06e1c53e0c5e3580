// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence.query;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * A where clause; binding takes the values of its bind markers, in order, from the parameters.
 */
@FunctionalInterface
public interface Condition {

    Predicate<Object> bind(Iterator<Object> parameters);
}
