/*
 * Tests the ACL service on identities it creates: owners and parents at creation, entries built
 * from per-sid overrides, deletion, moving, renaming and copying, and listing by type. When no
 * owner is given, the owner is the admin that ModuleTest signs in before each test. One context
 * serves the whole class, so each test uses identifiers and types (Doc, Other, Entity, Zone) that
 * no other test here uses. The exact-set checks depend on that.
 */
package com.pb.spectrum.platform.server.common.security.config.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.SelectDecorator;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.AclMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.acl.ChildrenAwareAclImpl;
import com.pb.spectrum.platform.server.common.security.config.ModuleTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.ChildrenExistException;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.core.context.SecurityContextHolder;

class AclServiceTest extends ModuleTest {
    private final SpectrumMutableAclService service = bean("aclService", SpectrumMutableAclService.class);

    private static ObjectIdentity folder(String id) {
        return new ObjectIdentityImpl("Folder", id);
    }

    private static AceOverride override(String type, String id, int grant, int deny) {
        AceOverride override = new AceOverride();
        override.setTypeName(type);
        override.setId(id);
        override.setGrantPermission(grant);
        override.setDenyPermission(deny);
        return override;
    }

    private static List<String> ids(List<ObjectIdentity> identities) {
        return identities.stream().map(identity -> identity.getIdentifier().toString()).collect(Collectors.toList());
    }

    @Test
    void createsRootAndChildAclsWithTheirOwners() {
        service.createAcl(folder("root"), null, true, "owner1");
        // No owner is given, so the owner is the signed-in principal, admin.
        service.createAcl(folder("child"), folder("root"), false);

        Acl root = service.readAclById(folder("root"));
        assertEquals(new PrincipalSid("owner1"), root.getOwner());
        assertTrue(((ChildrenAwareAclImpl) root).isChildrenAllowed());
        Acl child = service.readAclById(folder("child"));
        assertEquals(new PrincipalSid("admin"), child.getOwner());
        assertEquals(folder("root"), child.getParentAcl().getObjectIdentity());
    }

    @Test
    void refusesATakenIdentityAParentForbiddingChildrenAndAMissingOwner() {
        service.createAcl(folder("taken"), null, false, "owner1");

        assertThrows(AlreadyExistsException.class, () -> service.createAcl(folder("taken")));
        // taken was created with false as its third argument, so it may not have children.
        assertThrows(IllegalArgumentException.class, () -> service.createAcl(folder("under-taken"), folder("taken"), false));
        // Removes the admin that @BeforeEach signed in; signInAsAdmin puts it back before the next
        // test.
        SecurityContextHolder.clearContext();
        // With no owner given and no one signed in, creation fails, and the next line checks that
        // no ACL is left behind.
        assertThrows(IllegalArgumentException.class, () -> service.createAcl(folder("nobody")));
        assertNull(service.readAclById(folder("nobody")));
    }

    @Test
    void readsEntriesFromOverridesWithDenyWinningAndInheritsFromTheParent() {
        service.createAcl(folder("docs"), null, true, "owner1");
        service.createAcl(folder("report"), folder("docs"), false);
        // READ has mask 1 and WRITE mask 2, so bob is granted 3 and denied 2 on docs. The
        // assertions show that the deny wins for WRITE while READ stays granted.
        int readWrite = BasePermission.READ.getMask() | BasePermission.WRITE.getMask();
        service.setOverrides(new SidIdentity("bob", true),
                Collections.singletonList(override("Folder", "docs", readWrite, BasePermission.WRITE.getMask())));

        List<Sid> bob = Collections.singletonList(new PrincipalSid("bob"));
        Acl docs = service.readAclById(folder("docs"));
        assertTrue(docs.isGranted(Collections.singletonList(BasePermission.READ), bob, false));
        assertFalse(docs.isGranted(Collections.singletonList(BasePermission.WRITE), bob, false));
        Acl report = service.readAclById(folder("report"));
        // report has no override of its own, so bob's READ there comes through its parent, docs.
        assertTrue(report.isGranted(Collections.singletonList(BasePermission.READ), bob, false));

        // folder("missing") was never created; it is left out of the map instead of failing the
        // read.
        Map<ObjectIdentity, Acl> acls = service.readAclsById(Arrays.asList(folder("docs"), folder("missing")));
        assertEquals(Collections.singleton(folder("docs")), acls.keySet());
        assertEquals(Arrays.asList("report"), ids(service.findChildren(folder("docs"))));
    }

    @Test
    void deletesOneWithChildrenBySelectAndByDecorator() {
        ObjectIdentity a = new ObjectIdentityImpl("Doc", "a");
        service.createAcl(a, null, true);
        service.createAcl(new ObjectIdentityImpl("Doc", "a1"), a, false);
        service.createAcl(new ObjectIdentityImpl("Doc", "b"), null, false);
        service.createAcl(new ObjectIdentityImpl("Doc", "c"), null, false);
        service.createAcl(new ObjectIdentityImpl("Other", "d"), null, false);

        // a has the child a1, so a delete without cascading is refused. The cascading delete below
        // removes both a and a1, leaving b and c.
        assertThrows(ChildrenExistException.class, () -> service.deleteAcl(a, false));
        service.deleteAcl(a, true);
        assertEquals(Set.of("b", "c"), service.getEntities("Doc").keySet());

        // A full select over the stored ACL metadata, built from the entity manager, picks ACLs by
        // the id inside their identity; here it removes b.
        service.deleteAcls(bean("entityManager", EntityManager.class).createStatementBuilder().select(AclMetadata.class)
                .where(StatementBuilder.eq("id.id", "b")));
        // A decorator instead narrows a select that the service builds. Matching type Doc removes
        // c and leaves Other's d.
        service.deleteAcls(select -> select.where(StatementBuilder.eq("id.type", "Doc")));
        assertTrue(service.getEntities("Doc").isEmpty());
        assertEquals(1, service.getEntities("Other").size());

        // The cast picks the decorator overload, because a bare null would fit both. Without a
        // decorator, Other's d is removed as well.
        service.deleteAcls((SelectDecorator) null);
        assertTrue(service.getEntities("Other").isEmpty());
    }

    @Test
    void reparentsRenamesAndCopiesAnAce() {
        service.createAcl(folder("left"), null, true);
        service.createAcl(folder("right"), null, true);
        // Before the moves, left and right are roots, node sits under left and may have children,
        // and leaf sits under node.
        service.createAcl(folder("node"), folder("left"), true);
        service.createAcl(folder("leaf"), folder("node"), false);
        SidIdentity carol = new SidIdentity("carol", true);
        // carol's override on node grants mask 1 and denies nothing. The rename and copy below
        // show where that override goes.
        service.setOverrides(carol, Collections.singletonList(override("Folder", "node", 1, 0)));

        service.updateParent(folder("node"), folder("right"));
        assertEquals(folder("right"), service.readAclById(folder("node")).getParentAcl().getObjectIdentity());
        assertThrows(NotFoundException.class, () -> service.updateParent(folder("node"), folder("unknown")));

        // Renaming replaces the identity node with renamed: node no longer reads, and leaf now
        // hangs under renamed.
        service.renameAce(folder("node"), "renamed");
        assertNull(service.readAclById(folder("node")));
        assertEquals(Arrays.asList("leaf"), ids(service.findChildren(folder("renamed"))));

        // Copying makes copy under left and copies carol's override too. Since the rename also
        // moved her override, she ends with overrides on copy and renamed, which are sorted before
        // comparing.
        service.copyAce(folder("renamed"), "copy", folder("left"));
        assertEquals(folder("left"), service.readAclById(folder("copy")).getParentAcl().getObjectIdentity());
        assertEquals(Arrays.asList("copy", "renamed"), service.getOverrides(carol).stream().map(AceOverride::getId)
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void setsGetsAndDropsTheOverridesOfASid() {
        SidIdentity editors = new SidIdentity("ROLE_EDITOR", false);
        ObjectIdentity zone = new ObjectIdentityImpl("Zone", "z");
        service.createAcl(zone, null, false);
        // Area a has no ACL, yet its override is stored alongside the one on Zone z.
        service.setOverrides(editors, Arrays.asList(override("Zone", "z", 1, 0), override("Area", "a", 2, 4)));

        // getOverrides comes back ordered by type name, Area before Zone, even though Zone was
        // passed first.
        List<AceOverride> overrides = (List<AceOverride>) service.getOverrides(editors);
        assertEquals(Arrays.asList("Area", "Zone"), overrides.stream().map(AceOverride::getTypeName).collect(Collectors.toList()));
        assertEquals(4, overrides.get(0).getDenyPermission());

        // Setting overrides replaces the sid's whole set, so only Zone z remains.
        service.setOverrides(editors, Collections.singletonList(override("Zone", "z", 3, 0)));
        assertEquals(1, service.getOverrides(editors).size());
        assertFalse(service.readAclById(zone).getEntries().isEmpty());
        // Deleting the sid drops its overrides and the entries they had put on zone's ACL.
        service.sidDeleted(editors);
        assertTrue(service.getOverrides(editors).isEmpty());
        assertTrue(service.readAclById(zone).getEntries().isEmpty());
    }

    @Test
    void listsTheEntitiesOfATypeAndLeavesUpdateAclUnsupported() {
        service.createAcl(new ObjectIdentityImpl("Entity", "parent"), null, true);
        service.createAcl(new ObjectIdentityImpl("Entity", "leaf"), null, false);

        // Each map value is the children flag its ACL was created with.
        assertEquals(Map.of("parent", true, "leaf", false), service.getEntities("Entity"));
        assertThrows(UnsupportedOperationException.class,
                () -> service.updateAcl((ChildrenAwareAclImpl) service.readAclById(new ObjectIdentityImpl("Entity", "leaf"))));
    }
}
