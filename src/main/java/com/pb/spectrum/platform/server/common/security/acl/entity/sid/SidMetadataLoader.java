package com.pb.spectrum.platform.server.common.security.acl.entity.sid;

import java.util.List;
import java.util.Map;

/**
 * Reads sid metadata from the store.
 */
public interface SidMetadataLoader {

    /**
     * One element per id in order, null where nothing is stored; SidMetadataReader relies on this.
     */
    List<SidMetadata> loadSidMetadataByIds(List<SidIdentityMetadata> sidIds);

    /**
     * Returns the sids with a positive default mask for the type, with that mask.
     */
    Map<SidIdentityMetadata, Integer> getSidDefaults(String type);
}
