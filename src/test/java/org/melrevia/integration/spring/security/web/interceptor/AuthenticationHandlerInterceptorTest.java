/*
 * Checks how AuthenticationHandlerInterceptor.preHandle treats AJAX requests, marked by the
 * X-Requested-With: XMLHttpRequest header, depending on the thread's security context. An
 * anonymous token counts as not signed in, as in SecurityUtils.isAnonymous, and the request is
 * stopped with status 606. A signed-in user lets the request through, and the user's name is
 * published as a request attribute. The context is cleared after each test because
 * SecurityContextHolder keeps it per thread.
 */
package org.melrevia.integration.spring.security.web.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.melrevia.integration.spring.security.web.authentication.context.CookieSecurityContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

class AuthenticationHandlerInterceptorTest {

    private final AuthenticationHandlerInterceptor interceptor = new AuthenticationHandlerInterceptor();

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void anonymousXmlHttpRequestGetsExpiredStatus() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Requested-With", "XMLHttpRequest");
        MockHttpServletResponse response = new MockHttpServletResponse();

        // A false return makes Spring MVC skip the handler, so the status set on the response is
        // all the caller receives.
        assertFalse(interceptor.preHandle(request, response, null));
        assertEquals(606, response.getStatus());
    }

    @Test
    void signedInRequestGetsPrincipal() throws Exception {
        SecurityContextHolder.setContext(new CookieSecurityContext(
                new User("alice", "secret", AuthorityUtils.createAuthorityList("ROLE_USER"))));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Requested-With", "XMLHttpRequest");

        assertTrue(interceptor.preHandle(request, new MockHttpServletResponse(), null));
        // The attribute holds the user name as a plain string, the same name given to the User
        // placed in the context.
        assertEquals("alice", request.getAttribute("PRINCIPAL"));
    }
}
