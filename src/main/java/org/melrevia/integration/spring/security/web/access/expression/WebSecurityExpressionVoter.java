package org.melrevia.integration.spring.security.web.access.expression;

import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.expression.EvaluationContext;
import org.springframework.security.access.expression.ExpressionUtils;
import org.springframework.security.access.expression.SecurityExpressionHandler;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.expression.DefaultWebSecurityExpressionHandler;

/**
 * Web security expression voter
 *
 */
public final class WebSecurityExpressionVoter {

    /**
     * Abstain voting
     */
    private static final int ACCESS_ABSTAIN = 0;
    /**
     * Access granted
     */
    private static final int ACCESS_GRANTED = 1;
    /**
     * Access denied
     */
    private static final int ACCESS_DENIED = -1;

    /**
     * Expression handler
     */
    private static SecurityExpressionHandler<FilterInvocation> expressionHandler =
            new DefaultWebSecurityExpressionHandler();

    /**
     * Dummy chain
     */
    private static final FilterChain DUMMY_CHAIN = (request, response) -> {
        throw new UnsupportedOperationException();
    };

    /**
     * Evaluate authorize with permission expression
     *
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @param access Expression string
     * @return ACCESS_ABSTAIN if not authentication instance, Otherwise evaluate return ACCESS_GRANTED or ACCESS_DENIED
     */
    public static int authorizeUsingAccessExpression(HttpServletRequest request, HttpServletResponse response,
                                                     String access) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (Objects.isNull(authentication)) {
            return ACCESS_ABSTAIN;
        }
        FilterInvocation fi = new FilterInvocation(request, response, DUMMY_CHAIN);
        EvaluationContext ctx = expressionHandler.createEvaluationContext(authentication, fi);
        return ExpressionUtils.evaluateAsBoolean(expressionHandler.getExpressionParser().parseExpression(access), ctx) ?
                ACCESS_GRANTED : ACCESS_DENIED;
    }

}
