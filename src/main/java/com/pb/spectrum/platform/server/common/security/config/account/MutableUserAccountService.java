package com.pb.spectrum.platform.server.common.security.config.account;

import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.account.UserAccountService;

/**
 * This interface provides methods for adding, editing and removing user accounts
 */
public interface MutableUserAccountService extends UserAccountService {

    /**
     * This constant contains the acl type used by this service
     */
    static final String USER_ACL_TYPE = "Platform.User";

    /**
     * Adds the specified user account to the system
     *
     * @param account the account to add
     */
    void createAccount(UserAccount account);

    /**
     * Modifies the specified user account
     *
     * @param account the account to update
     */
    void updateAccount(UserAccount account);

    /**
     * Removes the specified user account from the system
     *
     * @param name the name of the account to remove
     */
    void removeAccount(String name);

    /**
     * Clears the cache of any loaded user accounts
     */
    void clearCachedValues();

}
