package com.pb.spectrum.platform.server.common.security.config;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Starts the module as the program does, from its two context files, once per test class, with
 * an admin signed in for each test.
 */
public abstract class ModuleTest {
    private static ClassPathXmlApplicationContext context;

    @BeforeAll
    static void startModule() {
        context = new ClassPathXmlApplicationContext("platform-context.xml", "security-context.xml");
    }

    @AfterAll
    static void stopModule() {
        context.close();
    }

    @BeforeEach
    void signInAsAdmin() {
        // Set before every test because a test may clear the context. Services that fall back to
        // the signed-in user then see "admin".
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null,
                AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
    }

    protected static <T> T bean(String id, Class<T> type) {
        return context.getBean(id, type);
    }
}
