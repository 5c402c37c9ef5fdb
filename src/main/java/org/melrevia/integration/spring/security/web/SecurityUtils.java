package org.melrevia.integration.spring.security.web;

import java.util.Objects;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Security utilities
 * Reads the authentication of the current security context
 *
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Check whether the current user is anonymous
     *
     * @return True if there is no authentication or it is an anonymous one
     */
    public static boolean isAnonymous() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return Objects.isNull(authentication) || authentication instanceof AnonymousAuthenticationToken;
    }

    /**
     * Get the current user's name
     *
     * @return User name, null if anonymous
     */
    public static String getUsername() {
        return isAnonymous() ? null : SecurityContextHolder.getContext().getAuthentication().getName();
    }
}
