package com.g1.dcg.server.security.web.token;

/**
 * A shared secret that can be replaced by a new one.
 */
public interface MutableSharedSecret {

    /**
     * The example compares the secret's bytes before and after this call.
     */
    void refresh();
}
