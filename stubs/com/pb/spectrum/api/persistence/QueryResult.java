// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence;

import java.util.Iterator;
import java.util.List;

/**
 * The entities a query selected.
 */
public interface QueryResult<T> extends Iterable<T> {

    List<T> asList();

    @Override
    default Iterator<T> iterator() {
        return asList().iterator();
    }
}
