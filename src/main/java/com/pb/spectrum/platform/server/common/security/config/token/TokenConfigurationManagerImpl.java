/*
 * Manages login tokens in the entity store with an injected cache map keyed by the token string.
 * Adding persists and then caches; lookup by token always reads the store and refreshes the cache;
 * listings query the store without touching the cache. Removal evicts, audits when metadata is
 * found, deletes from the store and evicts again, and per-user invalidation runs removal for each
 * token listed for that user. Call initialize before use, as it registers the entity type.
 */
package com.pb.spectrum.platform.server.common.security.config.token;

import com.g1.dcg.server.security.web.token.TokenManager;
import com.g1.dcg.server.security.web.token.TokenMetadata;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class TokenConfigurationManagerImpl implements TokenManager {
    private static final Logger logger = LoggerFactory.getLogger(TokenManager.class);

    private EntityManager entityManager;
    private Map<String, TokenMetadata> tokenCache;
    private AuditLogger auditLogger;
    /**
     * When false, logEvent writes nothing, so token removals produce no audit event.
     */
    private boolean enableSuccessfulLoginAudit;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setTokenCache(Map<String, TokenMetadata> tokenCache) {
        this.tokenCache = tokenCache;
    }

    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    public void setEnableSuccessfulLoginAudit(boolean enableSuccessfulLoginAudit) {
        this.enableSuccessfulLoginAudit = enableSuccessfulLoginAudit;
    }

    public void initialize() {
        entityManager.registerEntity(TokenMetadata.class);
    }

    public void destroy() {
    }

    @Override
    public void addToken(TokenMetadata token) {
        persist(token);
        tokenCache.put(token.getToken(), token);
    }

    /**
     * A token found in the cache, or else in the store, gets an audit event and a debug log; the
     * store delete always runs, and the second cache remove drops any entry added again meanwhile.
     */
    @Override
    public void removeToken(String token, String reason) {
        TokenMetadata tokenMetadata = tokenCache.remove(token);
        if (tokenMetadata == null) {
            // The store lookup covers tokens that were evicted from the cache or never cached.
            tokenMetadata = find(token);
        }
        if (tokenMetadata != null) {
            logEvent(tokenMetadata.getUsername(), reason);
            logger.debug("Invalidating token for user: {}", tokenMetadata.getUsername());
        }
        delete(token);
        tokenCache.remove(token);
    }

    @Override
    public TokenMetadata getTokenMetadata(String token) {
        // Always queries the store, so the cache never answers this call; a found token replaces
        // its cache entry.
        TokenMetadata tokenMetadata = find(token);
        if (tokenMetadata != null) {
            tokenCache.put(tokenMetadata.getToken(), tokenMetadata);
        }
        return tokenMetadata;
    }

    @Override
    public List<TokenMetadata> listTokens() {
        StatementBuilder statementBuilder = entityManager.createStatementBuilder();
        Select select = statementBuilder.select(TokenMetadata.class);
        return query(select);
    }

    @Override
    public List<TokenMetadata> listTokens(String forUser) {
        StatementBuilder statementBuilder = entityManager.createStatementBuilder();
        // Filters on username through a bound parameter.
        Select select = statementBuilder.select(TokenMetadata.class)
                .where(StatementBuilder.eq("username", StatementBuilder.bindMarker())).addParameter(forUser);
        return query(select);
    }

    @Transactional
    void persist(TokenMetadata tokenMetadata) {
        entityManager.persist(tokenMetadata);
        // The cache put follows the store write, so a failing persist leaves the cache unchanged.
        tokenCache.put(tokenMetadata.getToken(), tokenMetadata);
    }

    @Transactional
    void delete(String token) {
        entityManager.remove(TokenMetadata.class, token);
    }

    @Transactional
    List<TokenMetadata> query(Select select) {
        Query<TokenMetadata> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    @Transactional
    TokenMetadata find(String token) {
        return entityManager.find(TokenMetadata.class, token);
    }

    private void logEvent(String user, String event) {
        if (enableSuccessfulLoginAudit) {
            // The event carries the user with "Account" and "Authentication", is tagged Security
            // and Login, and the removal reason becomes the logged message.
            LogEvent logEvent = new LogEvent(user, "Account", "Authentication");
            logEvent.tag("Security");
            logEvent.tag("Login");
            this.auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent, event, new Object[0]);
        }
    }

    @Transactional
    public void invalidateTokensForUser(String forUser, String reason) {
        // Lists first, then removes one token at a time; e.g. a user with three tokens gets three
        // removeToken calls, each with its own store delete and, when auditing is on, its own
        // event.
        this.listTokens(forUser).forEach((t) -> removeToken(t.getToken(), reason));
    }
}
