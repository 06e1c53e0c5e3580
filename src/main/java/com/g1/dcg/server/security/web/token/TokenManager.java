package com.g1.dcg.server.security.web.token;

import java.util.List;

/**
 * Keeps the login tokens handed out to users.
 */
public interface TokenManager {

    void addToken(TokenMetadata token);

    /**
     * Invalidates the token; the reason says why.
     */
    void removeToken(String token, String reason);

    /**
     * Returns the token's metadata, or null when the token is unknown.
     */
    TokenMetadata getTokenMetadata(String token);

    /**
     * Tokens of every user.
     */
    List<TokenMetadata> listTokens();

    /**
     * Only tokens whose username equals forUser.
     */
    List<TokenMetadata> listTokens(String forUser);
}
