/*
 * Checks that WebSecurityExpressionVoter.authorizeUsingAccessExpression gives a different result
 * for no sign-in, a matching role and a non-matching role, all evaluating the same access
 * expression against fresh mock requests. Each sign-in replaces the thread's security context with
 * a CookieSecurityContext holding a new user. The context is cleared after each test so it does
 * not leak into later tests on the same thread.
 */
package org.melrevia.integration.spring.security.web.access.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.melrevia.integration.spring.security.web.authentication.context.CookieSecurityContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

class WebSecurityExpressionVoterTest {

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void votesOnAccessExpression() {
        assertEquals(0, vote());
        // hasRole('ADMIN') matches the authority ROLE_ADMIN because Spring Security's hasRole adds
        // the ROLE_ prefix, so the later ROLE_USER sign-in is expected to give -1.
        signIn("ROLE_ADMIN");
        assertEquals(1, vote());
        signIn("ROLE_USER");
        assertEquals(-1, vote());
    }

    private static void signIn(String role) {
        SecurityContextHolder.setContext(new CookieSecurityContext(
                new User("alice", "secret", AuthorityUtils.createAuthorityList(role))));
    }

    private static int vote() {
        return WebSecurityExpressionVoter.authorizeUsingAccessExpression(new MockHttpServletRequest(),
                new MockHttpServletResponse(), "hasRole('ADMIN')");
    }
}
