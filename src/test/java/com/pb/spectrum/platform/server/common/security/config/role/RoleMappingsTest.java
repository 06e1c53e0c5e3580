/*
 * Tests the role mappings bean, which maps one name to a role name. It is used both directly and
 * through the JMX MBean registered for it. Predefined mappings come from the context
 * configuration. A new predefined map is applied by initialize.
 */
package com.pb.spectrum.platform.server.common.security.config.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.security.config.ModuleTest;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class RoleMappingsTest extends ModuleTest {
    private final MutableEntityRoleMappings mappings = bean("roleMappings", MutableEntityRoleMappings.class);

    @Test
    void addsLooksUpAndRemovesMappingsAfterThePredefinedOnes() {
        // administrators to admin is predefined; it is present before any test adds a mapping.
        assertEquals("admin", mappings.getRoleName("administrators"));

        mappings.addMapping("staff", "user");
        assertEquals("user", mappings.getRoleName("staff"));
        // Each mapping appears in the string as key->value.
        assertTrue(mappings.getMappingsString().contains("staff->user"));

        mappings.removeMapping("staff");
        assertNull(mappings.getRoleName("staff"));
    }

    @Test
    void isManagedOverJmx() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The bean is reached in the platform MBean server under this name. JMX picks an operation
        // by its parameter types, given as class names: two Strings for addMapping and one for
        // removeMapping.
        ObjectName name = new ObjectName("com.pb.spectrum.platform.common.security.role:mappings=RoleMappings");
        String[] signature = { String.class.getName(), String.class.getName() };

        server.invoke(name, "addMapping", new Object[] { "auditors", "auditor" }, signature);
        assertEquals("auditor", mappings.getRoleName("auditors"));
        // The MappingsString attribute is read through getMappingsString.
        assertTrue(((String) server.getAttribute(name, "MappingsString")).contains("auditors->auditor"));
        server.invoke(name, "removeMapping", new Object[] { "auditors" }, new String[] { String.class.getName() });
        assertNull(mappings.getRoleName("auditors"));
    }

    @Test
    void skipsBlankPredefinedMappings() {
        // HashMap accepts the null value. Entries with a blank key, a blank value or a null value
        // are skipped, so after initialize only operators is mapped.
        Map<String, String> predefined = new HashMap<>();
        predefined.put(" ", "blank-key");
        predefined.put("blank-value", " ");
        predefined.put("null-value", null);
        predefined.put("operators", "operator");
        mappings.setPredefinedMappings(predefined);
        mappings.initialize();

        assertEquals("operator", mappings.getRoleName("operators"));
        assertNull(mappings.getRoleName(" "));
        assertNull(mappings.getRoleName("blank-value"));
        assertNull(mappings.getRoleName("null-value"));
    }
}
