package com.g1.dcg.server.security.web.token;

import java.util.Map;

/**
 * Serves the shared secret from a cache, where it is kept under the key "1".
 */
public class EntitySharedSecret {
    private Map<String, SharedSecretEntry> sharedSecretCache;

    public void setSharedSecretCache(Map<String, SharedSecretEntry> sharedSecretCache) {
        this.sharedSecretCache = sharedSecretCache;
    }

    public Map<String, SharedSecretEntry> getSharedSecretCache() {
        return sharedSecretCache;
    }

    /**
     * Returns the cached entry, or null.
     */
    protected SharedSecretEntry getEntry() {
        // The key must match the id "1" that every SharedSecretEntry carries.
        return sharedSecretCache.get("1");
    }

    public byte[] getSecret() {
        // Throws NullPointerException while no entry is cached.
        return getEntry().getSecret();
    }
}
