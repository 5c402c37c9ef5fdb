/*
 * Logout handler for cookie-based authentication. It reads the token and user details from the
 * request through CookieAuthenticationHandler and passes them to an overridable hook. It then asks
 * the handler to remove the authentication and finally clears the thread's SecurityContext.
 */
package org.melrevia.integration.spring.security.web.authentication.logout;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.melrevia.integration.spring.security.web.authentication.CookieAuthenticationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class CookieLogoutHandler implements LogoutHandler {

	private static final Logger logger = LoggerFactory.getLogger(CookieLogoutHandler.class);

	private CookieAuthenticationHandler cookieAuthenticationHandler;

	public CookieLogoutHandler(CookieAuthenticationHandler cookieAuthenticationHandler) {
		this.cookieAuthenticationHandler = cookieAuthenticationHandler;
	}

	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
		// The token and user details are fetched before removeAuthentication, so the hook sees the
		// state as it was before removal.
		beforeHandleLogout(cookieAuthenticationHandler.getAuthenticationToken(request),
				cookieAuthenticationHandler.getAuthentication(request));
		cookieAuthenticationHandler.removeAuthentication(request, response);
		// The Authentication argument is used only for logging; when it is null the authentication
		// is still removed and the context still cleared.
		if (Objects.nonNull(authentication)) {
			logger.info("Logout success, remove cookie authentication principal for [{}]",
					authentication.getPrincipal());
		}
		SecurityContextHolder.clearContext();
	}

	/**
	 * By default this only logs the user details; subclasses can override it to act on the token
	 * before removal.
	 */
	protected void beforeHandleLogout(String authenticationToken, UserDetails userDetails) {
		logger.info("Before logout handle, user details: {}", userDetails);
	}

}
