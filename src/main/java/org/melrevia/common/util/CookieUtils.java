package org.melrevia.common.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie utilities
 *
 */
public final class CookieUtils {

    private CookieUtils() {
    }

    /**
     * Add the cookie to the response
     *
     * @param response HTTP servlet response
     * @param cookie Cookie
     */
    public static void setCookie(HttpServletResponse response, Cookie cookie) {
        response.addCookie(cookie);
    }

    /**
     * Expire the cookie with name on path "/"
     *
     * @param response HTTP servlet response
     * @param name Cookie name
     */
    public static void removeCookie(HttpServletResponse response, String name) {
        Cookie cookie = new Cookie(name, null);
        cookie.setPath("/");
        cookie.setMaxAge(0);
        setCookie(response, cookie);
    }

    /**
     * Get the value of the cookie with name
     *
     * @param request HTTP servlet request
     * @param name Cookie name
     * @return Cookie value, empty if the request has no such cookie
     */
    public static Optional<String> getValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (Objects.isNull(cookies)) {
            return Optional.empty();
        }
        return Arrays.stream(cookies).filter(cookie -> name.equals(cookie.getName())).findFirst().map(Cookie::getValue);
    }
}
