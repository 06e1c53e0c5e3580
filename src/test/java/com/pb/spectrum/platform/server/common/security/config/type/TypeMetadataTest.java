/*
 * Registers, filters and unregisters types in the type metadata service, whose type permissions
 * map each type name to a number.
 */
package com.pb.spectrum.platform.server.common.security.config.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pb.spectrum.platform.server.common.security.config.ModuleTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TypeMetadataTest extends ModuleTest {
    private final TypeMetadataService service = bean("typeMetadataService", TypeMetadataService.class);

    @Test
    void registersListsFiltersAndUnregistersTypes() {
        assertEquals(15, service.getTypePermissions().get("Platform.User"));

        service.registerType("Report", 3, false);
        service.registerType("Report", 3, false);
        service.registerType("Reporter", 1, true);
        service.registerType("Reporter", 5, true);
        // Registering a name again replaces its value, so Reporter has 5. % matches any run of
        // characters and _ exactly one, so Repor_ matches Report but not the eight-letter
        // Reporter.
        assertEquals(Map.of("Report", 3, "Reporter", 5), service.getTypePermissions("Rep%"));
        assertEquals(Map.of("Report", 3), service.getTypePermissions("Repor_"));

        service.unregisterType("Report");
        assertFalse(service.getTypePermissions().containsKey("Report"));
    }
}
