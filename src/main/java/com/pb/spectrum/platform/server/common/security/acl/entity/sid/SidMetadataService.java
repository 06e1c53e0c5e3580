package com.pb.spectrum.platform.server.common.security.acl.entity.sid;

/**
 * Read side of the sid metadata services.
 */
public interface SidMetadataService {
}
