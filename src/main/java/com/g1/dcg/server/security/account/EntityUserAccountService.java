/*
 * Looks up a user account by its trimmed name, first in the cache map and, on a miss, through the
 * loader, caching any account that is found. Both the loader and the cache must be set before
 * getUserAccount is called.
 */
package com.g1.dcg.server.security.account;

import com.g1.dcg.server.security.UserAccount;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves user accounts from a cache, reading misses through the loader.
 */
public class EntityUserAccountService implements UserAccountService {
    protected UsernameConverter usernameConverter = new UsernameConverter();
    protected UserAccountLoader userAccountLoader;
    private Map<String, UserAccount> userAccountCache;

    public void setUserAccountLoader(UserAccountLoader userAccountLoader) {
        this.userAccountLoader = userAccountLoader;
    }

    public void setUserAccountCache(Map<String, UserAccount> userAccountCache) {
        this.userAccountCache = userAccountCache;
    }

    public Map<String, UserAccount> getUserAccountCache() {
        return userAccountCache;
    }

    @Override
    public UserAccount getUserAccount(String name) {
        // Trimming first means that " a " and "a" share one cache entry.
        name = usernameConverter.convertUsername(name);
        UserAccount account = userAccountCache.get(name);
        if (account == null) {
            // Asks the loader for just this one id and keeps only the first account it returns.
            List<UserAccount> accounts = userAccountLoader.readAccountsById(Collections.singletonList(name));
            if (!accounts.isEmpty()) {
                account = accounts.get(0);
                // An unknown name is never cached, so each lookup of it goes back to the loader
                // and returns null.
                userAccountCache.put(name, account);
            }
        }
        return account;
    }
}
