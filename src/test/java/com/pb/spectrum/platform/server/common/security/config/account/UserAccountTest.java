/*
 * Tests the user account service and its loader in the context that ModuleTest starts, with admin
 * signed in. Each test creates accounts through the service and then checks them in three places:
 * the loader, the service's cache, and the sid metadata and ACL services, which creating and
 * removing an account also changes. The context lasts for the whole class, so each test uses its
 * own account names. For the same reason, the read-all check asks only for a superset.
 */
package com.pb.spectrum.platform.server.common.security.config.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.config.ModuleTest;
import com.pb.spectrum.platform.server.common.security.config.acl.SpectrumMutableAclService;
import com.pb.spectrum.platform.server.common.security.config.sid.MutableSidMetadataService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;

class UserAccountTest extends ModuleTest {
    private final EntityMutableUserAccountService service = bean("userAccountService", EntityMutableUserAccountService.class);
    private final EntityManagerUserAccountLoader loader = bean("userAccountLoader", EntityManagerUserAccountLoader.class);

    private static UserAccount account(String name, String password, String email) {
        UserAccount account = new UserAccount();
        account.setName(name);
        account.setPassword(password);
        account.setEmailAddress(email);
        return account;
    }

    /**
     * The ACL made for a new account is read under this identity: the user ACL type, with the
     * account name as its id.
     */
    private static ObjectIdentityImpl userAcl(String name) {
        return new ObjectIdentityImpl(MutableUserAccountService.USER_ACL_TYPE, name);
    }

    @Test
    void createsAccountWithItsSidAndAclAndRefusesATakenName() {
        service.createAccount(account("alice", "pw", "alice@example.com"));

        assertEquals("alice@example.com", loader.readAccountsById(Arrays.asList("alice")).get(0).getEmailAddress());
        // Passing false makes this a lookup only. SidMetadataTest shows that true would create the
        // metadata, and then this check would pass whether or not creation had made it.
        assertNotNull(bean("sidMetadataService", MutableSidMetadataService.class)
                .getSidMetadata(new SidIdentityMetadata("alice", true), false));
        assertEquals(new PrincipalSid("alice"),
                bean("aclService", SpectrumMutableAclService.class).readAclById(userAcl("alice")).getOwner());
        // A second account with a taken name is refused, even though its other fields differ.
        assertThrows(IllegalArgumentException.class, () -> service.createAccount(account("alice", "pw", null)));
    }

    @Test
    void readsAccountsByNameAllAndThroughTheCache() {
        service.createAccount(account("bob", "pw", null));
        service.createAccount(account("carol", "pw", null));

        // The unknown name is dropped rather than kept as a null, and the found accounts keep the
        // order of the names asked for: [bob, carol].
        List<String> byName = loader.readAccountsById(Arrays.asList("bob", "nobody", "carol")).stream()
                .map(UserAccount::getName).collect(Collectors.toList());
        assertEquals(Arrays.asList("bob", "carol"), byName);
        assertTrue(loader.readAllAccounts().stream().map(UserAccount::getName).collect(Collectors.toList())
                .containsAll(byName));
        // The name is trimmed before the lookup, and the next line checks that the cache key is
        // the trimmed name.
        assertEquals("bob", service.getUserAccount(" bob ").getName());
        assertTrue(service.getUserAccountCache().containsKey("bob"));
        assertNull(service.getUserAccount("nobody"));
    }

    @Test
    void updatesAnAccountKeepingABlankPasswordAndRefusesAnUnknownName() {
        service.createAccount(account("dave", "old", "dave@example.com"));
        // Reading dave here puts him in the cache, so the read after the update shows whether the
        // cache hands back a stale copy.
        service.getUserAccount("dave");

        // A password of only spaces keeps the stored one, "old", while the email changes.
        service.updateAccount(account("dave", "  ", "dave@example.org"));
        UserAccount updated = service.getUserAccount("dave");
        assertEquals("dave@example.org", updated.getEmailAddress());
        assertEquals("old", updated.getPassword());

        service.updateAccount(account("dave", "new", "dave@example.org"));
        assertEquals("new", service.getUserAccount("dave").getPassword());
        assertThrows(IllegalArgumentException.class, () -> service.updateAccount(account("nobody", "pw", null)));
    }

    @Test
    void removesAnAccountWithItsSidAndAclAndClearsTheCache() {
        service.createAccount(account("erin", "pw", null));
        service.createAccount(account("frank", "pw", null));
        // Caching frank keeps the cache non-empty, so the emptiness check after clearCachedValues
        // tests the clear itself.
        service.getUserAccount("frank");

        service.removeAccount("erin");
        assertNull(service.getUserAccount("erin"));
        assertNull(bean("sidMetadataService", MutableSidMetadataService.class)
                .getSidMetadata(new SidIdentityMetadata("erin", true), false));
        assertNull(bean("aclService", SpectrumMutableAclService.class).readAclById(userAcl("erin")));

        service.clearCachedValues();
        assertTrue(service.getUserAccountCache().isEmpty());
    }
}
