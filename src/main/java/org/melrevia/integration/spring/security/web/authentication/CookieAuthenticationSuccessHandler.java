/*
 * Runs after a successful login: it takes the authenticated principal as UserDetails, creates a
 * fresh random token, and passes the response, token, details and cookie lifetime to the injected
 * CookieAuthenticationHandler. It then calls an overridable hook with the token and details, and
 * finally uses the inherited target-URL handling to answer the request.
 */
package org.melrevia.integration.spring.security.web.authentication;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.AbstractAuthenticationTargetUrlRequestHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * Cookie based authentication success handler
 * If success, store the user details into cache, set the token cookie and redirect
 * to the target url
 *
 */
public class CookieAuthenticationSuccessHandler extends AbstractAuthenticationTargetUrlRequestHandler
        implements AuthenticationSuccessHandler {

    private static final Logger logger = LoggerFactory.getLogger(CookieAuthenticationSuccessHandler.class);

    /**
     * 3600 * 24 * 30 = 2,592,000 seconds, that is 30 days.
     */
    private static final int DEFAULT_COOKIE_EXPIRE_SECONDS = 3600 * 24 * 30;

    /**
     * The cookie handler receives this value on every success, and setCookieExpireSeconds replaces
     * it without any range check.
     */
    private int cookieExpireSeconds = DEFAULT_COOKIE_EXPIRE_SECONDS;

    private CookieAuthenticationHandler cookieAuthenticationHandler;

    public CookieAuthenticationSuccessHandler(CookieAuthenticationHandler cookieAuthenticationHandler) {
        this.cookieAuthenticationHandler = cookieAuthenticationHandler;
    }

    public void setCookieExpireSeconds(int cookieExpireSeconds) {
        this.cookieExpireSeconds = cookieExpireSeconds;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException, ServletException {

        // The cast throws ClassCastException if the provider put something other than UserDetails
        // here, such as a plain username String.
        UserDetails userDetails = (UserDetails)authentication.getPrincipal();

        String authenticationToken = newToken();
        cookieAuthenticationHandler.setAuthentication(response, authenticationToken, userDetails, cookieExpireSeconds);
        logger.info("Authentication success, set user details [{}]", userDetails);

        // The hook and the cookie work come before handle, because its redirect commits the
        // response.
        handleSuccessfulAuthentication(authenticationToken, userDetails);
        handle(request, response, authentication);
    }

    /**
     * Each call returns a new random UUID string, so each login gets its own token.
     */
    protected String newToken() {
        return UUID.randomUUID().toString();
    }

    /**
     * This default hook only logs, and subclasses can override it to act on the token.
     */
    protected void handleSuccessfulAuthentication(String authenticationToken, UserDetails userDetails) {
        logger.info("After successful authentication handle, user details: {}", userDetails);
    }
}
