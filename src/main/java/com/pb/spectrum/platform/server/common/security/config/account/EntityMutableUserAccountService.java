/*
 * Adds create, update and remove operations on top of the inherited entity-backed account service.
 * `initialize` registers the persisted account entity and the user ACL type, so the entity manager
 * and type metadata service must be set before it is called. Updates find the stored account under
 * the converted username, copy the incoming fields onto it, evict the cache entry and persist it.
 * Removal evicts the cache, deletes the entity, then the SID and the ACL. Creation is passed to
 * the inherited account loader.
 */
package com.pb.spectrum.platform.server.common.security.config.account;

import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.account.EntityUserAccountService;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.config.acl.SpectrumMutableAclService;
import com.pb.spectrum.platform.server.common.security.config.sid.MutableSidMetadataService;
import com.pb.spectrum.platform.server.common.security.config.type.TypeMetadataService;

import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.transaction.annotation.Transactional;

public class EntityMutableUserAccountService extends EntityUserAccountService
        implements MutableUserAccountService {

    private EntityManager entityManager;
    private SpectrumMutableAclService aclService;
    private MutableSidMetadataService sidMetadataService;
    private TypeMetadataService typeMetadataService;

	public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

	public void setAclService(SpectrumMutableAclService aclService) {
        this.aclService = aclService;
    }

	public void setSidMetadataService(MutableSidMetadataService sidMetadataService) {
        this.sidMetadataService = sidMetadataService;
    }

    /**
     * Registers the user account entity and the user acl type
     *
     * @throws Exception
     */
	public void initialize() throws Exception {
        this.entityManager.registerEntity(PersistedUserAccount.class);
        // The type is registered under the same constant that account creation and removal use for
        // each account's ACL identity.
        this.typeMetadataService.registerType(MutableUserAccountService.USER_ACL_TYPE, 15, true);
    }

	public void setTypeMetadataService(TypeMetadataService typeMetadataService) {
        this.typeMetadataService = typeMetadataService;
    }

    @Override
    public void createAccount(UserAccount account) {
        // No existence check happens here; the inherited loader decides whether a duplicate is
        // rejected.
        userAccountLoader.createAccount(account);
    }

    @Override
	@Transactional
    public void updateAccount(UserAccount account) {
        // A missing account becomes an `IllegalArgumentException` rather than an insert, so
        // updates never create accounts.
        PersistedUserAccount existingAccount = findAccount(account.getName());
        if (existingAccount == null) {
            throw new IllegalArgumentException("Account with name " + account.getName() + " does not exist");
        }

        existingAccount.setDescription(account.getDescription());
        existingAccount.setEmailAddress(account.getEmailAddress());
        existingAccount.setEnabled(account.isEnabled());
        // The raw name is set here, but `persistAccount` converts it again before saving, so the
        // stored key stays in converted form.
        existingAccount.setName(account.getName());
        existingAccount.setRoles(account.getRoles());
        // A null or blank password keeps the stored one; for example, "  " trims to length 0, so
        // the existing password is left untouched.
        if (account.getPassword() != null && account.getPassword().trim().length() > 0) {
            existingAccount.setPassword(account.getPassword());
        }

        // The entry is evicted before persisting, so later reads fetch the updated account instead
        // of the cached one.
        getUserAccountCache().remove(account.getName());
        persistAccount(existingAccount);
    }

    @Override
	@Transactional
    public void removeAccount(String name) {
        // Cache, entity, SID and ACL are removed in sequence within one transaction.
        getUserAccountCache().remove(name);
        entityManager.remove(PersistedUserAccount.class, name);
        this.sidMetadataService.deleteSid(new SidIdentityMetadata(name, true));
        this.aclService.deleteAcl(new ObjectIdentityImpl(MutableUserAccountService.USER_ACL_TYPE, name), false);
    }

    @Override
    public void clearCachedValues() {
        getUserAccountCache().clear();
    }

    @Transactional
    PersistedUserAccount findAccount(String name) {
        // The name is converted before the key lookup, matching the form `persistAccount` stores;
        // a null result means no account exists.
        name = usernameConverter.convertUsername(name);
        return entityManager.find(PersistedUserAccount.class, name);
    }

    private void persistAccount(PersistedUserAccount userAccount) {
        // Converting here keeps saved keys in the same form that `findAccount` looks up.
        userAccount.setName(usernameConverter.convertUsername(userAccount.getName()));
        entityManager.persist(userAccount);
    }

}
