/*
 * Starts an embedded Jetty server that runs a Spring web application configured by this class,
 * with cookie-based sign-in, a Redis cache, Velocity views and a proxied controller. main builds
 * one annotation context and hands it to the listener, to the security filter delegate and to the
 * DispatcherServlet, so all three see the same beans. The RedisCache bean is shared by the cookie
 * sign-in handler and the template cache. Each request passes the Spring Security filter chain
 * first, then the DispatcherServlet, where the registered interceptor runs before the controller
 * and view names resolve to classpath Velocity templates.
 */
package org.melrevia.example;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.melrevia.common.spring.ApplicationContextHolder;
import org.melrevia.data.cache.redis.RedisCache;
import org.melrevia.integration.spring.security.web.authentication.CookieAuthenticationFilter;
import org.melrevia.integration.spring.security.web.authentication.CookieAuthenticationHandler;
import org.melrevia.integration.spring.security.web.authentication.CookieAuthenticationSuccessHandler;
import org.melrevia.integration.spring.security.web.authentication.VerificationCode;
import org.melrevia.integration.spring.security.web.authentication.logout.CookieLogoutHandler;
import org.melrevia.integration.spring.security.web.interceptor.AuthenticationHandlerInterceptor;
import org.melrevia.integration.spring.validation.BindingResultPreValidationMethodInterceptor;
import org.melrevia.integration.spring.view.velocity.VelocityConfig;
import org.melrevia.integration.spring.view.velocity.VelocityToolboxView;
import org.melrevia.integration.velocity.cache.RedisTemplateCache;
import org.melrevia.integration.velocity.cache.TemplateCache;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.NullSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.AbstractUrlBasedView;
import org.springframework.web.servlet.view.UrlBasedViewResolver;

import redis.clients.jedis.JedisPooled;

/**
 * Example web application wiring every part of the library, served by an embedded Jetty
 * Settings: system properties 'port' (default 8080) and 'redis.uri' (default redis://127.0.0.1:6379)
 *
 */
@Configuration
@EnableWebMvc
@EnableWebSecurity
public class ExampleApplication implements WebMvcConfigurer {

    public static void main(String[] args) throws Exception {
        // The context is not refreshed here; ContextLoaderListener refreshes it when Jetty starts
        // the servlet context, so every bean is created during server.start().
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(ExampleApplication.class);

        // SESSIONS gives the handler a session manager, although the security context itself is
        // not stored between requests.
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addEventListener(new ContextLoaderListener(context));
        // DelegatingFilterProxy looks up the bean named springSecurityFilterChain, which
        // @EnableWebSecurity registers; limiting it to REQUEST dispatches keeps forwards and error
        // dispatches from running the chain a second time.
        handler.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain", context)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        // Mapped to "/" as the default servlet, so every path not served elsewhere reaches Spring
        // MVC.
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");

        // Binding to localhost accepts loopback connections only; Integer.getInteger falls back to
        // 8080 when the port property is unset or not a number, e.g. -Dport=9090 listens on 9090.
        Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 8080)));
        server.setHandler(handler);
        server.start();
        // join blocks the main thread until the server stops, keeping the process alive.
        server.join();
    }

    @Bean
    public RedisCache redisCache() {
        // The redis.uri property overrides the local default; one pooled client serves every user
        // of this bean.
        return new RedisCache(new JedisPooled(System.getProperty("redis.uri", "redis://127.0.0.1:6379")));
    }

    @Bean
    public CookieAuthenticationHandler cookieAuthenticationHandler(RedisCache redisCache) {
        // Spring injects the singleton RedisCache from redisCache(), so sign-in data and cached
        // templates go through the same pool.
        return new CookieAuthenticationHandler(redisCache);
    }

    @Bean
    public UserDetailsService userDetailsService() {
        // The {noop} prefix tells Spring Security's delegating password encoder that the stored
        // passwords are compared as written.
        return new InMemoryUserDetailsManager(
                User.withUsername("user").password("{noop}user-password").roles("USER").build(),
                User.withUsername("admin").password("{noop}admin-password").roles("ADMIN").build());
    }

    /**
     * Form sign-in at POST /login and sign-out at /logout, the sign-in kept by the cookie alone
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, CookieAuthenticationHandler handler)
            throws Exception {
        // NullSecurityContextRepository saves nothing between requests, so the cookie filter
        // placed right after SecurityContextPersistenceFilter must rebuild the authentication on
        // every request; only "/" requires it, leaving /login, /captcha and /form open.
        http.csrf().disable()
                .securityContext().securityContextRepository(new NullSecurityContextRepository()).and()
                .addFilterAfter(new CookieAuthenticationFilter(handler), SecurityContextPersistenceFilter.class)
                .authorizeRequests().antMatchers("/").authenticated().anyRequest().permitAll().and()
                .formLogin().successHandler(new CookieAuthenticationSuccessHandler(handler)).and()
                .logout().addLogoutHandler(new CookieLogoutHandler(handler));
        return http.build();
    }

    @Bean
    public VelocityConfig velocityConfig() {
        Properties properties = new Properties();
        // The class loader resolves template names against the classpath root, so view "page"
        // loads page.vm from the classpath.
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("userdirective", "org.melrevia.integration.velocity.directive.Cache");
        VelocityEngine velocityEngine = new VelocityEngine(properties);
        // VelocityConfig is implemented as a lambda returning the one engine built above, so every
        // view that looks up this bean shares that engine.
        return () -> velocityEngine;
    }

    @Bean
    public TemplateCache templateCache(RedisCache redisCache) {
        return new RedisTemplateCache(redisCache);
    }

    @Bean
    public ApplicationContextHolder applicationContextHolder() {
        // Spring calls setApplicationContext when creating this bean, and static getBean calls
        // work only after that.
        return new ApplicationContextHolder();
    }

    /**
     * The controller, its bound-form method pre-validated
     */
    @Bean
    public ExampleController exampleController() {
        ProxyFactory proxyFactory = new ProxyFactory(new ExampleController());
        // A class-based proxy subclasses ExampleController, so the cast below succeeds and MVC
        // finds the mapping annotations on the proxy's type.
        proxyFactory.setProxyTargetClass(true);
        // The advice wraps every method called through the proxy, including the handler methods
        // MVC invokes.
        proxyFactory.addAdvice(new BindingResultPreValidationMethodInterceptor());
        return (ExampleController) proxyFactory.getProxy();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // With no path patterns the interceptor runs for every handler.
        registry.addInterceptor(new AuthenticationHandlerInterceptor());
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // buildView runs once per view name, since the resolver caches views by default, and sets
        // the toolbox location on each new view; the cast holds because the view class is set
        // below.
        UrlBasedViewResolver viewResolver = new UrlBasedViewResolver() {
            @Override
            protected AbstractUrlBasedView buildView(String viewName) throws Exception {
                VelocityToolboxView view = (VelocityToolboxView) super.buildView(viewName);
                view.setToolboxConfigLocation("classpath:tools.xml");
                return view;
            }
        };
        viewResolver.setViewClass(VelocityToolboxView.class);
        // With no prefix, view "page" becomes url "page.vm".
        viewResolver.setSuffix(".vm");
        viewResolver.setContentType("text/html;charset=UTF-8");
        registry.viewResolver(viewResolver);
    }

    /**
     * Routes of the page, the captcha and the form
     * Marked by @RequestMapping, not @Controller, so that only the proxied bean above serves them
     */
    @RequestMapping
    public static class ExampleController {

        @GetMapping("/")
        public String page() {
            return "page";
        }

        @GetMapping("/captcha")
        public void captcha(HttpServletRequest request, HttpServletResponse response) {
            // Writes straight to the response, so no view is resolved.
            VerificationCode.draw(request, response, 160, 50, 5);
        }

        @GetMapping("/captcha/token")
        @ResponseBody
        public VerificationCode.Token captchaToken() {
            // The token is written as the response body by a message converter instead of being
            // rendered as a view.
            return VerificationCode.draw(160, 50, 5);
        }

        @PostMapping("/captcha")
        @ResponseBody
        public boolean checkCaptcha(HttpServletRequest request,
                @RequestParam(name = "code", defaultValue = "") String code) {
            return VerificationCode.validate(request, code);
        }

        @PostMapping("/form")
        @ResponseBody
        public Object submit(Form form, BindingResult bindingResult) {
            return Collections.singletonMap("age", form.getAge());
        }
    }

    /**
     * Bound form
     */
    public static class Form {

        /**
         * Stays 0 when the request has no age parameter or it fails to convert.
         */
        private int age;

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }
    }
}
