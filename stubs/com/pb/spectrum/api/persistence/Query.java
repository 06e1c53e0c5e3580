// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence;

/**
 * A select statement ready to run.
 */
public interface Query<T> {

    QueryResult<T> execute();
}
