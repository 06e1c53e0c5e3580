/*
 * Holds the reader handed to it through setReader and returns it from getReader; it reads no sid
 * metadata itself.
 */
package com.pb.spectrum.platform.server.common.security.acl.entity.sid;

/**
 * Reads sid metadata through its reader.
 */
public class EntitySidMetadataService implements SidMetadataService {
    private SidMetadataReader reader;

    public void setReader(SidMetadataReader reader) {
        this.reader = reader;
    }

    public SidMetadataReader getReader() {
        return reader;
    }
}
