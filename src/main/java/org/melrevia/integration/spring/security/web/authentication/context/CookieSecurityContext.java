/*
 * Wraps a UserDetails in a fixed SecurityContext whose Authentication is built once in the
 * constructor and reads each value straight from that UserDetails. The nested authentication
 * always reports itself as authenticated, and both setters only log a warning, so neither the
 * context nor its authentication can be changed after construction.
 */
package org.melrevia.integration.spring.security.web.authentication.context;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;

public class CookieSecurityContext implements SecurityContext {

	private static final Logger logger = LoggerFactory.getLogger(CookieSecurityContext.class);

	private static final long serialVersionUID = 2401046902144661649L;

	private Authentication authentication;

	/**
	 * The UserDetails is kept by reference, so later changes to it show through the getters of the
	 * wrapped authentication.
	 */
	public CookieSecurityContext(UserDetails userDetails) {
		this.authentication = new CookieAuthentication(userDetails);
	}

	public Authentication getAuthentication() {
		return authentication;
	}

	/**
	 * Only logs; the argument is discarded and getAuthentication keeps returning the wrapper built
	 * in the constructor.
	 */
	public void setAuthentication(Authentication authentication) {
		logger.warn("Should not be called by the code path! argument: [{}]", authentication);
	}

	private static class CookieAuthentication implements Authentication {

		private static final long serialVersionUID = 5756257559559084104L;

		private final UserDetails userDetails;

		public CookieAuthentication(UserDetails userDetails) {
			this.userDetails = userDetails;
		}

		public String getName() {
			return userDetails.getUsername();
		}

		public Collection<? extends GrantedAuthority> getAuthorities() {
			return userDetails.getAuthorities();
		}

		public Object getCredentials() {
			return userDetails.getPassword();
		}

		public Object getDetails() {
			return userDetails;
		}

		/**
		 * The principal is the username string, the same value as getName, while getDetails
		 * returns the whole UserDetails.
		 */
		public Object getPrincipal() {
			return userDetails.getUsername();
		}

		public boolean isAuthenticated() {
			return true;
		}

		public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
			logger.warn("Should not be invoked from any code downstream! argument: [{}]", isAuthenticated);
		}

	}

}
