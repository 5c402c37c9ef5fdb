/*
 * Checks that BindingResultPreValidationMethodInterceptor, applied as AOP advice, returns a
 * ValidationResult in place of calling the method when the BindingResult argument has errors. When
 * the binding result has none, the call goes through to the real method.
 */
package org.melrevia.integration.spring.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;

class BindingResultPreValidationMethodInterceptorTest {

    /**
     * Controller whose method takes a bound form and its binding result
     */
    public static class FormController {
        public Object submit(Form form, BindingResult bindingResult) {
            return "saved " + form.getAge();
        }
    }

    /**
     * Bound form
     */
    public static class Form {
        private int age;

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }
    }

    @Test
    void returnsValidationResultInsteadOfCallingWhenBindingFailed() {
        // FormController implements no interface, so ProxyFactory builds a class-based CGLIB
        // proxy, and the class must stay non-final for that subclassing to work.
        ProxyFactory proxyFactory = new ProxyFactory(new FormController());
        proxyFactory.addAdvice(new BindingResultPreValidationMethodInterceptor());
        FormController controller = (FormController) proxyFactory.getProxy();

        Form form = new Form();
        BindingResult bindingResult = new BeanPropertyBindingResult(form, "form");
        // rejectValue records a FieldError for age, and its default message becomes the map value
        // in ValidationResult; with several errors on one field, only the first is kept.
        bindingResult.rejectValue("age", "typeMismatch", "age must be a number");
        ValidationResult result = (ValidationResult) controller.submit(form, bindingResult);
        assertEquals("age must be a number", result.getErrors().get("age"));

        form.setAge(30);
        // A fresh, empty binding result lets the call reach the real method, which reads the bound
        // age.
        assertEquals("saved 30", controller.submit(form, new BeanPropertyBindingResult(form, "form")));
    }
}
