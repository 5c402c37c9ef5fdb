package org.melrevia.integration.spring.security.web.authentication;

import com.google.common.base.Preconditions;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.melrevia.common.util.CookieUtils;
import org.melrevia.data.cache.redis.RedisCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Authentication handler
 * Get, store/set and erase authentication information from cache
 *
 */
public class CookieAuthenticationHandler {

    private static final Logger logger = LoggerFactory.getLogger(CookieAuthenticationHandler.class);

    private static final String DEFAULT_COOKIE_NAME = "__spring_security_authentication";
    private static final String DEFAULT_USER_DETAILS_KEY_FORMAT = "spring:security:user:details:%s";
    protected static RedisCache redisCache = null;

    private static final int DEFAULT_TOKEN_EXPIRE_SECONDS = 3600 * 12;

    private int tokenExpireSeconds = DEFAULT_TOKEN_EXPIRE_SECONDS;
    private String cookieName = DEFAULT_COOKIE_NAME;
    private String userDetailsKey = DEFAULT_USER_DETAILS_KEY_FORMAT;

    public CookieAuthenticationHandler(RedisCache cacheProxy) {
        redisCache = cacheProxy;
    }

    public void setTokenExpireSeconds(int tokenExpireSeconds) {
        this.tokenExpireSeconds = tokenExpireSeconds;
    }

    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }

    public void setUserDetailsKey(String userDetailsKey) {
        this.userDetailsKey = userDetailsKey;
    }

    /**
     * Get the authentication user details from cache
     * @param request - HttpServlet request
     * @return Authentication user details
     */
    public UserDetails getAuthentication(HttpServletRequest request) {
        String key = getAuthenticationCacheKey(request);

        if (StringUtils.isNotBlank(key) && logger.isDebugEnabled()) {
            logger.debug("Get authentication user details with key [{}] from cache", key);
        }

        return (StringUtils.isNotBlank(key)) ? redisCache.get(key, UserDetails.class).orElse(null) : null;
    }

    /**
     * Set the user details into cache and add the token cookie to the response
     * @param response - HttpServlet response
     * @param authenticationToken - Authentication cookie token
     * @param userDetails - Authentication user details
     * @param cookieExpireSeconds - Cookie expire seconds
     */
    public void setAuthentication(HttpServletResponse response, String authenticationToken,
            UserDetails userDetails, int cookieExpireSeconds) {
        Preconditions.checkNotNull(authenticationToken);
        Preconditions.checkNotNull(userDetails);

        String key = getAuthenticationCacheKey(authenticationToken);
        Preconditions.checkNotNull(key);

        redisCache.set(key, userDetails, tokenExpireSeconds);

        if (logger.isDebugEnabled()) {
            logger.debug("Set authentication user details with key [{}] to cache", key);
        }

        Cookie cookie = new Cookie(cookieName, authenticationToken);
        cookie.setPath("/");
        cookie.setMaxAge(cookieExpireSeconds);
        CookieUtils.setCookie(response, cookie);
    }

    /**
     * Remove the user details from cache and erase the cookie
     * @param request - HttpServlet request
     * @param response - HttpServlet response
     */
    public void removeAuthentication(HttpServletRequest request, HttpServletResponse response) {
        String key = getAuthenticationCacheKey(request);

        if (StringUtils.isNotBlank(key) && redisCache.del(key)) {
            logger.info("Remove authentication user details with key [{}] from cache", key);
        }

        CookieUtils.removeCookie(response, cookieName);
    }

    public void renewAuthentication(HttpServletRequest request) {
        String key = getAuthenticationCacheKey(request);

        if (StringUtils.isNotBlank(key) && redisCache.expire(key, tokenExpireSeconds)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Renew authentication user details [{}]", key);
            }
        }
    }

    /**
     * Get authentication token from cookie
     * @param request  - HttpServlet request
     * @return Authentication token
     */
    public String getAuthenticationToken(HttpServletRequest request) {
        return CookieUtils.getValue(request, cookieName).orElse(null);
    }

    /**
     * Get cache key of authentication user details
     * @param token - Authentication token
     * @return User details cache key
     */
    protected String getAuthenticationCacheKey(String token) {
        return (StringUtils.isNotBlank(token)) ? String.format(userDetailsKey, token) : null;
    }

    /**
     * Get cache key of authentication user details
     * @param request - HttpServlet request
     * @return User details cache key
     */
    protected String getAuthenticationCacheKey(HttpServletRequest request) {
        return getAuthenticationCacheKey(getAuthenticationToken(request));
    }
}
