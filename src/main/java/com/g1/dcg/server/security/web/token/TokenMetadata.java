/*
 * Stores a login token and the name of its user as a persistent node keyed by the token string.
 */
package com.g1.dcg.server.security.web.token;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Persistent login token and the user it was handed to.
 */
@NodeEntity(name = "TokenMetadata")
public class TokenMetadata implements Serializable {
    /**
     * The token string itself is the id, so lookups by token address this field.
     */
    @Id
    private String token;
    @Property(name = "username")
    private String username;

    public TokenMetadata(String token, String username) {
        this.token = token;
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }
}
