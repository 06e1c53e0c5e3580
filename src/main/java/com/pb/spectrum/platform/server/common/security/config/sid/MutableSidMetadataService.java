/*
 * Adds write operations to the SID metadata service: listing by principal flag, fetching with
 * optional creation, setting permission bitmask defaults for all types or for one type, deleting a
 * SID and removing a type's defaults.
 */
package com.pb.spectrum.platform.server.common.security.config.sid;

import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadataService;

import java.util.Collection;
import java.util.Map;

public interface MutableSidMetadataService extends SidMetadataService {
    Collection<SidMetadata> listAllSids(boolean principal);

    SidMetadata getSidMetadata(SidIdentityMetadata sidId, boolean createIfNotPresent);

    void createSid(SidIdentityMetadata sidId, boolean readOnly, Map<String, Integer> permissionMap);

    void setSidDefaults(SidIdentityMetadata sidId, Map<String, Integer> permissionMap);

    void setSidDefaults(SidIdentityMetadata sidId, String type, int permissionBitmask);

    SidMetadata deleteSid(SidIdentityMetadata sidId);

    void removeType(String type);
}
