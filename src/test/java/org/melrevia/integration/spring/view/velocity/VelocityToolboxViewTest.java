/*
 * Renders page.vm through VelocityToolboxView with tools from classpath:tools.xml, checking the
 * model, the request-scoped tool output and the #cache directive backed by Redis. One static web
 * application context, built once before all tests, supplies the Velocity engine through a
 * VelocityConfig bean, the TemplateCache and ApplicationContextHolder. Each render builds a new
 * view, gives it that context, renders into a mock response and splits the output into lines.
 * Index 0 is the greeting, index 1 the request's who parameter and index 2 the cached section.
 */
package org.melrevia.integration.spring.view.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.melrevia.common.spring.ApplicationContextHolder;
import org.melrevia.data.cache.redis.RedisCache;
import org.melrevia.integration.velocity.cache.RedisTemplateCache;
import org.melrevia.integration.velocity.cache.TemplateCache;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

import redis.clients.jedis.JedisPooled;

/**
 * Toolbox view and #cache directive against the Redis server named by system property 'redis.uri'
 *
 */
class VelocityToolboxViewTest {

    private static final StaticWebApplicationContext context = new StaticWebApplicationContext();

    @BeforeAll
    static void wireApplication() {
        Properties properties = new Properties();
        // Templates and tools.xml are loaded from the classpath, and the userdirective property
        // registers the Cache class so templates can use #cache.
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("userdirective", "org.melrevia.integration.velocity.directive.Cache");
        VelocityEngine velocityEngine = new VelocityEngine(properties);
        RedisCache redisCache = new RedisCache(
                new JedisPooled(System.getProperty("redis.uri", "redis://127.0.0.1:6379")));

        MockServletContext servletContext = new MockServletContext();
        // Storing the context as the root attribute lets anything that looks it up through the
        // servlet context reach this same context.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        context.setServletContext(servletContext);
        // VelocityView.initApplicationContext looks up a VelocityConfig bean when no engine is
        // set, so this lambda is how each new view gets the shared engine.
        context.registerBean(VelocityConfig.class, () -> () -> velocityEngine);
        context.registerBean(TemplateCache.class, () -> new RedisTemplateCache(redisCache));
        // On refresh the context is handed to ApplicationContextHolder, so static getBean calls
        // made during rendering resolve against this context.
        context.registerBean(ApplicationContextHolder.class);
        context.refresh();
        // Empties this key in the TemplateCache before any test runs, because Redis keeps entries
        // between runs and a stale entry would be served in place of fresh output.
        context.getBean(TemplateCache.class).invalidate("test:velocity:cache");
    }

    @Test
    void rendersModelRequestAndToolboxTool() throws Exception {
        assertEquals("Hello alice from /page 3", render("alice", new MockHttpServletRequest("GET", "/page")).get(0));
    }

    @Test
    void cacheDirectiveServesFirstRenderingUntilFlushed() throws Exception {
        assertEquals("first", render("first", new MockHttpServletRequest()).get(2));
        // The second render gets a new model name but still shows the first output, because the
        // #cache block is served from Redis.
        assertEquals("first", render("second", new MockHttpServletRequest()).get(2));

        MockHttpServletRequest flush = new MockHttpServletRequest();
        flush.setParameter("flushCache", "true");
        // The flushCache parameter makes the block render again and replace the cached copy.
        assertEquals("third", render("third", flush).get(2));
    }

    @Test
    void requestToolServesOnlyItsOwnRequest() throws Exception {
        MockHttpServletRequest alice = new MockHttpServletRequest();
        alice.setParameter("who", "alice");
        assertEquals("alice", render("alice", alice).get(1));
        MockHttpServletRequest bob = new MockHttpServletRequest();
        bob.setParameter("who", "bob");
        // A separate request yields its own parameter, so the tool does not keep values from an
        // earlier render.
        assertEquals("bob", render("bob", bob).get(1));
    }

    private static List<String> render(String name, MockHttpServletRequest request) throws Exception {
        VelocityToolboxView view = new VelocityToolboxView();
        view.setUrl("page.vm");
        view.setToolboxConfigLocation("classpath:tools.xml");
        // setApplicationContext triggers initApplicationContext, which resolves the engine from
        // the VelocityConfig bean before render is called.
        view.setApplicationContext(context);
        Map<String, Object> model = new HashMap<>();
        model.put("name", name);
        MockHttpServletResponse response = new MockHttpServletResponse();
        view.render(model, request, response);
        return Arrays.asList(response.getContentAsString().split("\n"));
    }
}
