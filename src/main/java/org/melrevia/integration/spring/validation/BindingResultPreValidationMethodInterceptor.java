/*
 * Short-circuits an intercepted method call when one of its arguments is a binding result holding
 * validation errors, returning a ValidationResult built from it instead of running the method.
 * Otherwise the call proceeds unchanged. Arguments are scanned in order, and the first matching
 * one with errors decides the result.
 */
package org.melrevia.integration.spring.validation;

import java.util.Objects;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;

/**
 * Pre validation method interceptor
 *
 */
public class BindingResultPreValidationMethodInterceptor implements MethodInterceptor {

    /**
     * Slf4j logger
     */
    private static Logger logger = LoggerFactory.getLogger(BindingResultPreValidationMethodInterceptor.class);

    /**
     * Override method of 'MethodInterceptor'
     *
     * @param methodInvocation Method invocation
     * @return Validation result if has errors, Otherwise execute normally
     * @throws Throwable Throw exception
     */
    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        String method = methodInvocation.getMethod().getName();
        if (logger.isDebugEnabled()) {
            logger.debug("Intercepted method [{}] with BindingResultPreValidationMethodInterceptor", method);
        }
        Object[] arguments = methodInvocation.getArguments();
        // A null argument array skips the scan, and the method proceeds.
        if (Objects.nonNull(arguments)) {
            for (Object argument : arguments) {
                // Matches only when the argument's runtime class is BeanPropertyBindingResult or a
                // superclass of it, so a subclass of BeanPropertyBindingResult is not matched.
                if (Objects.nonNull(argument)
                        && argument.getClass().isAssignableFrom(BeanPropertyBindingResult.class)) {
                    BindingResult bindingResult = (BindingResult) argument;
                    // A binding result without errors is passed over and scanning continues, so a
                    // later one can still stop the call.
                    if (bindingResult.hasErrors()) {
                        logger.info("Intercepted method [{}] validate has errors", method);
                        return new ValidationResult(bindingResult);
                    }
                }
            }
        }
        // Reached when no matching argument has errors, including methods with no arguments.
        return methodInvocation.proceed();
    }
}
