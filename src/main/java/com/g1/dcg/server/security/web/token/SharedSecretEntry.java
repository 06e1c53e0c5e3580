package com.g1.dcg.server.security.web.token;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Persistent shared secret; there is only one, always stored under the id "1".
 */
@NodeEntity(name = "SharedSecretEntry")
public class SharedSecretEntry implements Serializable {
    /**
     * Every entry has the id "1", so storing a new one takes the place of the stored secret.
     */
    @Id
    private String id = "1";
    @Property(name = "secret")
    private byte[] secret;

    /**
     * The array is kept as given, not copied.
     */
    public SharedSecretEntry(byte[] secret) {
        this.secret = secret;
    }

    public byte[] getSecret() {
        return secret;
    }
}
