/*
 * Tests the token manager's add, read, list and invalidate calls, its audit of removed tokens, and
 * the shared secret bean. Audit output is captured by swapping System.err for the length of one
 * removal. The audit test therefore relies on that output reaching System.err.
 */
package com.pb.spectrum.platform.server.common.security.config.token;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.security.web.token.TokenMetadata;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.security.config.ModuleTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TokenManagerTest extends ModuleTest {
    private final TokenConfigurationManagerImpl tokens = bean("tokenManager", TokenConfigurationManagerImpl.class);

    private static List<String> names(List<TokenMetadata> list) {
        return list.stream().map(TokenMetadata::getToken).sorted().collect(Collectors.toList());
    }

    /**
     * Removes the token and returns what the audit log wrote meanwhile.
     */
    private String removeCapturingAudit(String token) {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            tokens.removeToken(token, "Signed out");
        } finally {
            // Restored in finally, so later output is not swallowed even if the removal throws.
            System.setErr(err);
        }
        return captured.toString();
    }

    @Test
    void addsGetsListsAndInvalidatesTokens() {
        tokens.addToken(new TokenMetadata("t1", "amy"));
        tokens.addToken(new TokenMetadata("t2", "amy"));
        tokens.addToken(new TokenMetadata("t3", "ray"));

        assertEquals("amy", tokens.getTokenMetadata("t1").getUsername());
        assertTrue(names(tokens.listTokens()).containsAll(Arrays.asList("t1", "t2", "t3")));
        // Given a user name, listTokens returns only that user's tokens, t1 and t2, sorted here.
        assertEquals(Arrays.asList("t1", "t2"), names(tokens.listTokens("amy")));

        // Invalidates amy's t1 and t2, leaving ray's t3.
        tokens.invalidateTokensForUser("amy", "Password changed");
        assertTrue(tokens.listTokens("amy").isEmpty());
        assertNull(tokens.getTokenMetadata("t1"));
        assertEquals(Arrays.asList("t3"), names(tokens.listTokens("ray")));
    }

    @Test
    void auditsARemovedTokenOnlyWhenLoginAuditIsOn() {
        tokens.addToken(new TokenMetadata("audited", "sam"));
        String log = removeCapturingAudit("audited");
        // The audit line names the token's user and the given reason. The log is passed as the
        // failure message.
        assertTrue(log.contains("user=sam") && log.contains("Signed out"), log);
        assertNull(tokens.getTokenMetadata("audited"));
        // stored but not cached, as after a restart
        bean("entityManager", EntityManager.class).persist(new TokenMetadata("stored", "sam"));
        // sam still appears for a token that was never in the cache, so removal finds the user
        // name from storage.
        assertTrue(removeCapturingAudit("stored").contains("user=sam"));

        // Turning login audit off silences removal audits too. It is turned back on in finally
        // because the other tests in this class share the bean.
        tokens.setEnableSuccessfulLoginAudit(false);
        try {
            tokens.addToken(new TokenMetadata("silent", "sam"));
            assertEquals("", removeCapturingAudit("silent"));
        } finally {
            tokens.setEnableSuccessfulLoginAudit(true);
        }
    }

    @Test
    void keepsTheSharedSecretUntilRefreshed() {
        EntityMutableSharedSecret secret = bean("sharedSecret", EntityMutableSharedSecret.class);
        byte[] first = secret.getSecret();

        // The secret is 32 bytes and stays the same on every read until refresh gives new bytes.
        assertEquals(32, first.length);
        assertArrayEquals(first, secret.getSecret());
        secret.refresh();
        assertFalse(Arrays.equals(first, secret.getSecret()));
    }
}
