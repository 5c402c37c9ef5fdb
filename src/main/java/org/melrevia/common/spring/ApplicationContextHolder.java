package org.melrevia.common.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Application context holder
 * Declared as a bean, keeps the application context it is given for static bean look-ups
 *
 */
public class ApplicationContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * Get the bean of the type from the application context
     *
     * @param type Bean type
     * @param <T> Bean type
     * @return Bean
     */
    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
