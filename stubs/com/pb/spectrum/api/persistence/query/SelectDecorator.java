// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence.query;

/**
 * Adds criteria to a select statement.
 */
public interface SelectDecorator {

    void decorate(Select select);
}
