/*
 * Reads and creates user accounts through the persistence entity manager. `readAccountsById` looks
 * each name up on its own and drops misses, and `readAllAccounts` queries every stored account.
 * `createAccount` uses `readAccountsById` to reject an existing name, then persists a
 * `PersistedUserAccount`, creates a SID for the name, and creates the account's ACL, in that
 * order. All three collaborators are injected by setters and must be set before any method runs.
 */
package com.pb.spectrum.platform.server.common.security.config.account;

import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.account.UserAccountLoader;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.config.acl.SpectrumMutableAclService;
import com.pb.spectrum.platform.server.common.security.config.sid.MutableSidMetadataService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.transaction.annotation.Transactional;

public class EntityManagerUserAccountLoader implements UserAccountLoader {

    private EntityManager entityManager;
    private SpectrumMutableAclService aclService;
    private MutableSidMetadataService sidMetadataService;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setAclService(SpectrumMutableAclService aclService) {
        this.aclService = aclService;
    }

    public void setSidMetadataService(MutableSidMetadataService sidMetadataService) {
        this.sidMetadataService = sidMetadataService;
    }

    @Transactional
    @Override
    public List<UserAccount> readAccountsById(List<String> ids) {
    	// Lookups run one id at a time in input order, and ids with no stored account are filtered
    	// out, so the result can be shorter than the input, and an empty input gives an empty
    	// list.
    	return ids.stream()
    			.map(id -> loadAccount(id))
    			.filter(acct -> acct != null)
    			.collect(Collectors.toList());
    }


	@Transactional
	@Override
	public List<UserAccount> readAllAccounts() {
        // The select has no where clause, so the query returns every stored `UserAccount`.
        Select select = entityManager.createStatementBuilder().select(UserAccount.class);

        //There are no parameters, so no need to add bind values
        Query<UserAccount> query = entityManager.createQuery(select);
        return query.execute().asList();
	}

    private UserAccount loadAccount(String name) {
        // This is a primary-key lookup by name; a null result for a missing account is removed by
        // `readAccountsById`.
        return entityManager.find(UserAccount.class, name);
    }

	@Transactional
    public void createAccount(UserAccount acct) {
        List<UserAccount> existingAccounts = readAccountsById(Arrays.asList(acct.getName()));
        // Any match means the name is taken, so nothing is written.
        if (existingAccounts != null && existingAccounts.size() > 0) {
            throw new IllegalArgumentException("Account with name " + acct.getName() + " exists");
        }

        entityManager.persist(new PersistedUserAccount(acct));
        // The SID for the account name is created before the ACL below, whose final argument is
        // that same name.
        sidMetadataService.createSid(new SidIdentityMetadata(acct.getName(), true), false,
                Collections.emptyMap());
        // The ACL identity pairs the user ACL type with the account name and has a null parent;
        // `removeAccount` in the mutable service deletes the same identity.
        aclService.createAcl(new ObjectIdentityImpl(MutableUserAccountService.USER_ACL_TYPE, acct.getName()), null,
                false, acct.getName());
    }

}
