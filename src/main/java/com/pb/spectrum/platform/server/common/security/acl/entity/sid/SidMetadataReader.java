package com.pb.spectrum.platform.server.common.security.acl.entity.sid;

import java.util.Collections;
import java.util.Map;

/**
 * Reads sid metadata from the shared sid cache, loading and caching misses.
 */
public class SidMetadataReader {
    private Map<SidIdentityMetadata, SidMetadata> sidCache;
    private SidMetadataLoader sidMetadataLoader;

    public void setSidCache(Map<SidIdentityMetadata, SidMetadata> sidCache) {
        this.sidCache = sidCache;
    }

    public void setSidMetadataLoader(SidMetadataLoader sidMetadataLoader) {
        this.sidMetadataLoader = sidMetadataLoader;
    }

    /**
     * A sid with no stored metadata gives new, unsaved metadata when createIfNotPresent is true,
     * and null otherwise.
     */
    public SidMetadata readSidMetadataById(SidIdentityMetadata sidId, boolean createIfNotPresent) {
        SidMetadata metadata = sidCache.get(sidId);
        if (metadata == null) {
            // Reads element 0 of the result, so an empty list throws IndexOutOfBoundsException.
            metadata = sidMetadataLoader.loadSidMetadataByIds(Collections.singletonList(sidId)).get(0);
            if (metadata != null) {
                sidCache.put(sidId, metadata);
            } else if (createIfNotPresent) {
                // Created metadata is not cached, so each read creates a fresh one again until it
                // is stored.
                metadata = new SidMetadata(sidId);
            }
        }
        return metadata;
    }
}
