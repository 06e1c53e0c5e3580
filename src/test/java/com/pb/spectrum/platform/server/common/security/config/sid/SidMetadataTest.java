/*
 * Tests the sid metadata service and its loader. It covers creating sids with a read-only flag and
 * per-type default values, replacing and setting those defaults, lookups that may create, listing
 * by the sid's boolean flag, and removing a type or a sid. Reads through the service are compared
 * with reads through the loader to show what was actually stored.
 */
package com.pb.spectrum.platform.server.common.security.config.sid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadata;
import com.pb.spectrum.platform.server.common.security.config.ModuleTest;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SidMetadataTest extends ModuleTest {
    private final MutableSidMetadataService service = bean("sidMetadataService", MutableSidMetadataService.class);
    private final EntityManagerSidMetadataLoader loader = bean("sidMetadataLoader", EntityManagerSidMetadataLoader.class);

    private static List<String> names(Collection<SidMetadata> sids) {
        return sids.stream().map(sid -> sid.getId().getSidName()).sorted().collect(Collectors.toList());
    }

    @Test
    void createsSidsAndSetsTheirDefaults() {
        SidIdentityMetadata ann = new SidIdentityMetadata("ann", true);
        // true here shows up as isReadOnly; the map gives a default value for each type name.
        service.createSid(ann, true, Map.of("Job", 3, "Flow", 1));

        SidMetadata created = service.getSidMetadata(ann, false);
        assertTrue(created.isReadOnly());
        assertEquals(3, created.getDefault("Job"));

        // The map form replaces all defaults, so Job is gone and reads as 0. The type-and-value
        // form below sets a single type.
        service.setSidDefaults(ann, Map.of("Flow", 5));
        assertEquals(0, service.getSidMetadata(ann, false).getDefault("Job"));
        service.setSidDefaults(ann, "Flow", 7);
        assertEquals(7, loader.loadSidMetadataByIds(Arrays.asList(ann)).get(0).getDefault("Flow"));
    }

    @Test
    void readsCreatingIfAskedAndListsByPrincipalFlag() {
        SidIdentityMetadata unknown = new SidIdentityMetadata("unknown", true);
        assertNull(service.getSidMetadata(unknown, false));
        // true creates metadata for the lookup, yet the loader still finds nothing stored. It
        // returns a list holding null in that id's place.
        assertNotNull(service.getSidMetadata(unknown, true));
        assertEquals(Arrays.asList((SidMetadata) null), loader.loadSidMetadataByIds(Arrays.asList(unknown)));

        service.createSid(new SidIdentityMetadata("ben", true), false, Map.of());
        service.createSid(new SidIdentityMetadata("ROLE_OPS", false), false, Map.of());
        assertTrue(names(service.listAllSids(true)).contains("ben"));
        // Only ROLE_OPS is created with false in this class, so this exact list holds only while
        // no test here adds another such sid.
        assertEquals(Arrays.asList("ROLE_OPS"), names(service.listAllSids(false)));
    }

    @Test
    void removesATypeFromAllSidsDeletesSidsAndGivesTheDefaultsOfAType() {
        SidIdentityMetadata cid = new SidIdentityMetadata("cid", true);
        SidIdentityMetadata dan = new SidIdentityMetadata("dan", true);
        service.createSid(cid, false, Map.of("Model", 2, "Stage", 1));
        service.createSid(dan, false, Map.of("Model", 4));
        // Defaults of one type come back keyed by sid: for Model, cid has 2 and dan has 4.
        assertEquals(Map.of(cid, 2, dan, 4), loader.getSidDefaults("Model"));

        // Takes Model off cid and dan but leaves their other types, such as cid's Stage.
        service.removeType("Model");
        assertTrue(loader.getSidDefaults("Model").isEmpty());
        assertEquals(1, service.getSidMetadata(cid, false).getDefault("Stage"));

        assertEquals(dan, service.deleteSid(dan).getId());
        assertNull(service.getSidMetadata(dan, false));
        // Deleting returns the removed metadata, and null when the sid is already gone.
        assertNull(service.deleteSid(dan));
        assertFalse(names(service.listAllSids(true)).contains("dan"));
    }
}
