/*
 * Turns a UserAccount into a stored entity: the constructor copies the given account's bean
 * properties into the new object, and the overriding name getter carries @Id, so the name is the
 * key.
 */
package com.pb.spectrum.platform.server.common.security.config.account;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import org.springframework.beans.BeanUtils;

/**
 * The stored form of a user account, identified by its name.
 */
@NodeEntity(name = "UserAccount")
public class PersistedUserAccount extends UserAccount {

    public PersistedUserAccount(UserAccount account) {
        BeanUtils.copyProperties(account, this);
    }

    @Id
    @Override
    public String getName() {
        return super.getName();
    }
}
