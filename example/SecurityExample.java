/*
 * Starts one Spring application context from two XML files, sets an admin authentication, and then
 * goes through the security services in turn. It creates and reads back a user account, reads that
 * account's acl and gives an authority an override on it, adds role mappings both directly and
 * through JMX, adds and lists a login token, refreshes the shared secret, and prints the type
 * permissions. Each step fetches its bean from the context by name and type and prints what it
 * reads back, so the output shows the state that each earlier call left behind.
 */
import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.web.token.TokenMetadata;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.common.security.config.acl.AceOverride;
import com.pb.spectrum.platform.server.common.security.config.acl.SidIdentity;
import com.pb.spectrum.platform.server.common.security.config.acl.SpectrumMutableAclService;
import com.pb.spectrum.platform.server.common.security.config.role.MutableEntityRoleMappings;
import com.pb.spectrum.platform.server.common.security.config.token.EntityMutableSharedSecret;
import com.pb.spectrum.platform.server.common.security.config.token.TokenConfigurationManagerImpl;
import com.pb.spectrum.platform.server.common.security.config.type.TypeMetadataService;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Starts the security module on the platform stand-ins and runs through its main operations.
 */
public class SecurityExample {

    public static void main(String[] args) throws Exception {
        // Both files load into one context, and the try-with-resources block closes it at the end,
        // which shuts down its singleton beans even when a step throws.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("platform-context.xml", "security-context.xml")) {
            // SecurityContextHolder keeps this authentication for the current thread, so each
            // service call below runs as an admin user holding ROLE_ADMIN.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null,
                    AuthorityUtils.createAuthorityList("ROLE_ADMIN")));

            MutableUserAccountService accounts = context.getBean("userAccountService", MutableUserAccountService.class);
            UserAccount account = new UserAccount();
            account.setName("jsmith");
            account.setPassword("secret");
            account.setEmailAddress("jsmith@example.com");
            account.setEnabled(true);
            account.setRoles(Set.of("user"));
            accounts.createAccount(account);
            // The name is passed with surrounding spaces, so this read finds the account created
            // above only if the service trims names first, as UsernameConverter does.
            UserAccount read = accounts.getUserAccount(" jsmith ");
            System.out.println("Account: " + read.getName() + " <" + read.getEmailAddress() + "> roles " + read.getRoles());

            SpectrumMutableAclService acls = context.getBean("aclService", SpectrumMutableAclService.class);
            // The acl is addressed by the account type constant as its type and the account's name
            // as its identifier.
            ObjectIdentityImpl accountIdentity = new ObjectIdentityImpl(MutableUserAccountService.USER_ACL_TYPE, "jsmith");
            System.out.println("Its acl: " + acls.readAclById(accountIdentity).getOwner());

            AceOverride override = new AceOverride();
            override.setTypeName(MutableUserAccountService.USER_ACL_TYPE);
            override.setId("jsmith");
            override.setGrantPermission(3);
            // The false flag marks an authority sid rather than a user principal;
            // AclModelConverter turns such an identity into a GrantedAuthoritySid.
            SidIdentity group = new SidIdentity("ROLE_SUPPORT", false);
            acls.setOverrides(group, Collections.singletonList(override));
            for (AceOverride current : acls.getOverrides(group)) {
                System.out.println("Override of ROLE_SUPPORT: " + current.getTypeName() + "/" + current.getId()
                        + " grant " + current.getGrantPermission() + " deny " + current.getDenyPermission());
            }
            // The acl is read a second time, after setOverrides, so its entry count is taken after
            // the change rather than from the acl printed above.
            Acl acl = acls.readAclById(accountIdentity);
            System.out.println("Its entries now: " + acl.getEntries().size());

            MutableEntityRoleMappings roles = context.getBean("roleMappings", MutableEntityRoleMappings.class);
            // Maps the attribute value support to the role name user, and getRoleName then looks
            // up by that value, not by the role.
            roles.addMapping("support", "user");
            System.out.println("Role of 'support': " + roles.getRoleName("support"));
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.pb.spectrum.platform.common.security.role:mappings=RoleMappings");
            // The signature array gives each parameter's class, and the MBean server selects the
            // operation by its name together with these types, so they must match the declared
            // parameters.
            server.invoke(name, "addMapping", new Object[] { "auditors", "auditor" },
                    new String[] { String.class.getName(), String.class.getName() });
            // MappingsString is read as an attribute of the same MBean after the JMX addition, so
            // it includes the mapping added through JMX.
            System.out.println("Mappings over JMX: " + server.getAttribute(name, "MappingsString"));

            TokenConfigurationManagerImpl tokens = context.getBean("tokenManager", TokenConfigurationManagerImpl.class);
            // The first argument is the token string, which is the metadata's id, and the second
            // is the user it belongs to, the same name listTokens is then queried with.
            tokens.addToken(new TokenMetadata("token-1", "jsmith"));
            for (TokenMetadata token : tokens.listTokens("jsmith")) {
                System.out.println("Token of jsmith: " + token.getToken());
            }

            EntityMutableSharedSecret secret = context.getBean("sharedSecret", EntityMutableSharedSecret.class);
            byte[] before = secret.getSecret();
            secret.refresh();
            // Arrays.equals compares contents, whereas equals on arrays only compares identity;
            // the line prints true only when the bytes after refresh differ from those before.
            System.out.println("Shared secret changed on refresh: " + !Arrays.equals(before, secret.getSecret()));

            TypeMetadataService types = context.getBean("typeMetadataService", TypeMetadataService.class);
            System.out.println("Type permissions: " + types.getTypePermissions());
        }
    }
}
