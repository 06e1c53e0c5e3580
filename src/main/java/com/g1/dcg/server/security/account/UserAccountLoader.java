package com.g1.dcg.server.security.account;

import com.g1.dcg.server.security.UserAccount;

import java.util.List;

/**
 * Reads and creates user accounts in the store.
 */
public interface UserAccountLoader {

    /**
     * The service reads an empty list as no such account.
     */
    List<UserAccount> readAccountsById(List<String> ids);

    List<UserAccount> readAllAccounts();

    void createAccount(UserAccount account);
}
