/*
 * Runs a cookie sign-in, an authenticated request and a sign-out against a live Redis, all through
 * one CookieAuthenticationHandler shared by the success handler, the filter and the logout
 * handler. On sign-in a token cookie is set, and its value, after the user-details key prefix,
 * names the Redis entry holding the serialized User. The filter reads that entry back for the
 * request, and the logout handler deletes it and expires the cookie. The steps must run in this
 * order because each uses the cookie or Redis entry left by the one before.
 */
package org.melrevia.integration.spring.security.web.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.melrevia.data.cache.redis.RedisCache;
import org.melrevia.integration.spring.security.web.authentication.logout.CookieLogoutHandler;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

import redis.clients.jedis.JedisPooled;

/**
 * Sign-in, each request and sign-out against the Redis server named by system property 'redis.uri'
 *
 */
class CookieAuthenticationTest {

    /**
     * Connects to the server given by the redis.uri system property, falling back to a local
     * default, so the test cannot pass without a reachable Redis.
     */
    private final JedisPooled jedis = new JedisPooled(System.getProperty("redis.uri", "redis://127.0.0.1:6379"));
    private final RedisCache redisCache = new RedisCache(jedis);
    private final CookieAuthenticationHandler handler = new CookieAuthenticationHandler(redisCache);

    @Test
    void signInThenEachRequestThenSignOut() throws Exception {
        User user = new User("alice", "secret", AuthorityUtils.createAuthorityList("ROLE_USER"));
        CookieAuthenticationSuccessHandler successHandler = new CookieAuthenticationSuccessHandler(handler);
        successHandler.setDefaultTargetUrl("/home");
        MockHttpServletResponse signIn = new MockHttpServletResponse();
        successHandler.onAuthenticationSuccess(new MockHttpServletRequest(), signIn,
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));

        Cookie cookie = signIn.getCookie("__spring_security_authentication");
        // The Redis key is the fixed prefix followed by the cookie value, which lets the test read
        // the stored User directly through RedisCache.get.
        String key = "spring:security:user:details:" + cookie.getValue();
        assertEquals(user, redisCache.get(key));
        assertEquals("/home", signIn.getRedirectedUrl());

        // Set before the request so the TTL assertion below can check that the filter refreshed
        // the entry's expiry to at most 60 seconds.
        handler.setTokenExpireSeconds(60);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(cookie);
        Authentication inChain = authenticationInChain(request);
        assertEquals("alice", inChain.getName());
        assertEquals(user.getAuthorities(), inChain.getAuthorities());
        assertTrue(jedis.ttl(key) <= 60);
        // The authentication existed only inside the chain; once doFilter returns, the thread's
        // context holds none, so the filter leaves no state behind on the thread.
        assertNull(SecurityContextHolder.getContext().getAuthentication());

        MockHttpServletResponse signOut = new MockHttpServletResponse();
        new CookieLogoutHandler(handler).logout(request, signOut, inChain);
        assertNull(redisCache.get(key));
        // A max age of 0 on the returned cookie tells the browser to drop it, the same way
        // CookieUtils.removeCookie expires a cookie.
        assertEquals(0, signOut.getCookie("__spring_security_authentication").getMaxAge());
        // Reusing the same request and cookie after logout shows that the old token no longer
        // resolves to a user.
        assertNull(authenticationInChain(request));
    }

    @Test
    void unknownTokenOrNoCookieGivesEmptyContext() throws Exception {
        MockHttpServletRequest unknown = new MockHttpServletRequest();
        unknown.setCookies(new Cookie("__spring_security_authentication", "unknown-token"));
        assertNull(authenticationInChain(unknown));
        assertNull(authenticationInChain(new MockHttpServletRequest()));
    }

    /**
     * Captures the authentication the downstream chain sees. An AtomicReference is used because
     * the lambda can only capture effectively final variables.
     */
    private Authentication authenticationInChain(MockHttpServletRequest request) throws Exception {
        AtomicReference<Authentication> inChain = new AtomicReference<>();
        new CookieAuthenticationFilter(handler).doFilter(request, new MockHttpServletResponse(),
                (chainRequest, chainResponse) -> inChain.set(SecurityContextHolder.getContext().getAuthentication()));
        return inChain.get();
    }
}
