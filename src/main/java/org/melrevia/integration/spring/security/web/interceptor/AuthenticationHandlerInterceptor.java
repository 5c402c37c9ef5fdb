/*
 * Spring MVC interceptor that stops AJAX requests from anonymous users with a configurable status
 * code. Otherwise it stores the current username in the PRINCIPAL request attribute for later
 * handlers.
 */
package org.melrevia.integration.spring.security.web.interceptor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.melrevia.integration.spring.security.web.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AuthenticationHandlerInterceptor extends HandlerInterceptorAdapter {

	private static Logger logger = LoggerFactory.getLogger(AuthenticationHandlerInterceptor.class);

	private static final int DEFAULT_EXPIRED_STATUS_CODE = 606;

	// 自定义的会话过期状态码
	private int expiredStatusCode = DEFAULT_EXPIRED_STATUS_CODE;

	public void setExpiredStatusCode(int expiredStatusCode) {
		this.expiredStatusCode = expiredStatusCode;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws IOException {
		String xRequestedWith = request.getHeader("X-Requested-With");
		// Both conditions must hold, so an anonymous non-AJAX request passes through and still
		// gets the attribute; StringUtils.contains returns false for a missing header.
		if (SecurityUtils.isAnonymous() && StringUtils.contains(xRequestedWith, "XMLHttpRequest")) { // 判断是匿名用户，设置response状态并返回
			logger.info("Currently user login status was expired");
			response.setStatus(expiredStatusCode);
			// Returning false stops the handler chain, so the controller is not invoked for this
			// request.
			return false;
		}

		String username = SecurityUtils.getUsername();
		request.setAttribute("PRINCIPAL", username);
		if (logger.isDebugEnabled()) {
			logger.debug("Set request attribute 'PRINCIPAL' value [{}]", username);
		}
		return true;
	}
}
