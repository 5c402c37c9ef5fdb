package org.melrevia.integration.spring.security.web.authentication;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.melrevia.integration.spring.security.web.authentication.context.CookieSecurityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Cookie authentication filter
 * Check authentication information for each request
 * If authenticated, set authentication information to thread local storage
 * Note this filter only stores authentication information in thread local within a request
 * scope and erases it when the request finished
 *
 */
public class CookieAuthenticationFilter extends GenericFilterBean {

    private static final Logger logger = LoggerFactory.getLogger(CookieAuthenticationFilter.class);

    private static final String FILTER_APPLIED = "__spring_security_filterCookieAuthentication_filterApplied";

    private CookieAuthenticationHandler cookieAuthenticationHandler;

    public CookieAuthenticationFilter(CookieAuthenticationHandler cookieAuthenticationHandler) {
        this.cookieAuthenticationHandler = cookieAuthenticationHandler;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse)response;

        // Check whether this filter has already run, then continue the chain processing
        if (Objects.nonNull(httpServletRequest.getAttribute(FILTER_APPLIED))) {
            chain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }

        httpServletRequest.setAttribute(FILTER_APPLIED, Boolean.TRUE);
        SecurityContext securityContextChainExecution = getSecurityContext(httpServletRequest);

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Filter request url is [{}]", httpServletRequest.getRequestURI());
            }

            SecurityContextHolder.setContext(securityContextChainExecution);
            chain.doFilter(httpServletRequest, httpServletResponse);
        } finally {
            SecurityContextHolder.clearContext();
            httpServletRequest.removeAttribute(FILTER_APPLIED);

            if (logger.isDebugEnabled()) {
                logger.debug("Clear the security context and remove attribute 'FILTER_APPLIED'");
            }
        }
    }

    /**
     * Get authentication user details from cache by the cookie value and load SecurityContext
     * @param request - request
     * @return user SecurityContext
     */
    private SecurityContext getSecurityContext(HttpServletRequest request) {
        UserDetails userDetails = cookieAuthenticationHandler.getAuthentication(request);
        if (logger.isDebugEnabled()) {
            logger.debug("Load user details [{}]", userDetails);
        }

        if (Objects.nonNull(userDetails)) {
            cookieAuthenticationHandler.renewAuthentication(request);
            return new CookieSecurityContext(userDetails);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Load user details failed, return empty context");
        }
        return SecurityContextHolder.createEmptyContext();
    }
}
