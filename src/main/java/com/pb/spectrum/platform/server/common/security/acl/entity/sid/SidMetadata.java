package com.pb.spectrum.platform.server.common.security.acl.entity.sid;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent metadata of a sid: its read-only flag and its default permission mask per type.
 */
@NodeEntity(name = "SidMetadata")
public class SidMetadata implements Serializable {
    @Id
    private SidIdentityMetadata id;
    @Property(name = "readOnly")
    private boolean readOnly;
    /**
     * Types with no entry read as mask 0.
     */
    @Property(name = "defaults")
    private HashMap<String, Integer> defaults = new HashMap<>();

    /**
     * readOnly starts false and defaults empty.
     */
    public SidMetadata(SidIdentityMetadata id) {
        this.id = id;
    }

    public SidIdentityMetadata getId() {
        return id;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Returns the default mask for the type, 0 when none is set.
     */
    public int getDefault(String type) {
        return defaults.getOrDefault(type, 0);
    }

    public void setDefault(String type, int mask) {
        // Setting 0 keeps an entry, which getDefault reads the same as no entry.
        defaults.put(type, mask);
    }

    /**
     * Replaces all defaults with a copy of the given map.
     */
    public void setDefaults(Map<String, Integer> defaults) {
        // The copy keeps later changes to the caller's map out of this metadata; a null map throws
        // NullPointerException.
        this.defaults = new HashMap<>(defaults);
    }

    public void removeDefault(String type) {
        defaults.remove(type);
    }
}
