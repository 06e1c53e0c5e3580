// Stand-in for the platform's persistence API, which is not published: only what this module calls.
package com.pb.spectrum.api.persistence.query;

public class Delete extends Statement<Delete> {

    Delete(Class<?> type) {
        super(type);
    }
}
