package org.melrevia.integration.spring.validation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

/**
 * Validation result
 * Returned in place of the method result when binding failed, carries the field errors
 *
 */
public class ValidationResult {

    /**
     * Field errors, field name to message
     */
    private final Map<String, String> errors = new LinkedHashMap<>();

    /**
     * Constructor
     *
     * @param bindingResult Binding result with errors
     */
    public ValidationResult(BindingResult bindingResult) {
        for (FieldError fieldError : bindingResult.getFieldErrors()) {
            errors.putIfAbsent(fieldError.getField(), fieldError.getDefaultMessage());
        }
    }

    /**
     * Getting field errors
     *
     * @return Field name to message
     */
    public Map<String, String> getErrors() {
        return errors;
    }
}
