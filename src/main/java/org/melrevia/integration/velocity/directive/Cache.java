package org.melrevia.integration.velocity.directive;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.TemplateInitException;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;
import org.melrevia.common.spring.ApplicationContextHolder;
import org.melrevia.integration.velocity.cache.TemplateCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache directive
 *
 */
public final class Cache extends Directive {

    /**
     * Slf4j logger
     */
    private static final Logger logger = LoggerFactory.getLogger(Cache.class);

    /**
     * Template cache instance
     */
    private static volatile TemplateCache templateCache;

    /**
     * Getting directive name
     *
     * @return Directive name
     */
    @Override
    public String getName() {
        return "cache";
    }

    /**
     * Getting directive type, use for block ('do end') or line ('#' instruction)
     *
     * @return Block type or line type
     */
    @Override
    public int getType() {
        return BLOCK;
    }

    /**
     * Override init directive
     *
     * @param rs Runtime service instance
     * @param context Internal context
     * @param node Node
     * @throws TemplateInitException Throw initialize template exception
     */
    @Override
    public void init(RuntimeServices rs, InternalContextAdapter context, Node node) throws TemplateInitException {
        super.init(rs, context, node);
    }

    /**
     * Override rendering template
     *
     * @param context Internal context
     * @param writer Writer stream
     * @param node Node
     * @return True if rendering successfully
     * @throws IOException Throw IOException
     * @throws ResourceNotFoundException Throw resource not found exception
     * @throws ParseErrorException Throw parse error exception
     * @throws MethodInvocationException Throw method invocation exception
     */
    @Override
    public boolean render(InternalContextAdapter context, Writer writer, Node node) throws IOException,
            ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        // Arguments are the key, then the expiry in seconds, with the block as the last child. For
        // example, #cache("home", 60) ... #end.
        String key = getKey(context, node);
        int expire = getExpire(context, node);
        if (logger.isDebugEnabled()) {
            logger.debug("Cached arguments key: {}, expire: {}", key, expire);
        }
        // flushCache=true in the request (any case) drops the entry first, so this same call
        // re-renders the block and stores it again.
        String flushCache = getParameter(context, "flushCache");
        if (StringUtils.isNotBlank(flushCache) && Boolean.valueOf(flushCache)) {
            getTemplateCache().invalidate(key);
            if (logger.isDebugEnabled()) {
                logger.debug("Cached directive invalidate with key: {}", key);
            }
        }
        // A blank cached value counts as a miss. A block that renders to only whitespace is
        // therefore rendered and stored again on every call.
        String cachedValue = (String) getTemplateCache().get(key);
        if (StringUtils.isBlank(cachedValue)) {
            StringWriter blockContentWriter = new StringWriter();
            // Rendering into a buffer lets the same text be stored and written. Nothing reaches
            // the writer until the block has fully rendered.
            getBlock(context, node).render(context, blockContentWriter);
            String renderContent = blockContentWriter.toString();
            getTemplateCache().set(key, renderContent, expire);
            if (logger.isDebugEnabled()) {
                logger.debug("Cached directive set cache with key: {}", key);
            }
            writer.write(renderContent);
        } else {
            writer.write(cachedValue);
            if (logger.isDebugEnabled()) {
                logger.debug("Cached directive get cache with key: {}", key);
            }
        }
        return true;
    }

    /**
     * Getting template cache instance
     *
     * @return TemplateCache
     */
    private static TemplateCache getTemplateCache() {
        // Looked up lazily, once, from the application context. A missing TemplateCache bean fails
        // with a NullPointerException on first use rather than at startup.
        if (Objects.isNull(templateCache)) {
            synchronized (Cache.class) {
                if (Objects.isNull(templateCache)) {
                    templateCache = ApplicationContextHolder.getBean(TemplateCache.class);
                    Preconditions.checkNotNull(templateCache, "Not found instance of 'TemplateCache'");
                }
            }
        }
        return templateCache;
    }

    /**
     * Getting HTTP servlet request
     *
     * @param context Internal context
     * @return HTTP servlet request
     */
    private HttpServletRequest getRequest(InternalContextAdapter context) {
        // This needs the "request" entry that VelocityToolboxView puts into the context.
        return (HttpServletRequest) context.getInternalUserContext().get("request");
    }

    /**
     * Getting parameter from HTTP servlet request
     *
     * @param context Internal context
     * @param name Parameter name
     * @return Value for the parameter
     */
    private String getParameter(InternalContextAdapter context, String name) {
        HttpServletRequest request = getRequest(context);
        return request.getParameter(name);
    }

    /**
     * Getting cache key
     *
     * @param context Internal context
     * @param node Node
     * @return Cache key
     */
    private String getKey(InternalContextAdapter context, Node node) {
        // Any value is turned into text, so a null argument gives the key "null".
        return String.valueOf(node.jjtGetChild(0).value(context));
    }

    /**
     * Getting expired second
     *
     * @param context Internal context
     * @param node Node
     * @return Expired second
     */
    private int getExpire(InternalContextAdapter context, Node node) {
        // The value is read through its text form, so 60 and "60" both give 60. A non-numeric
        // value throws NumberFormatException.
        return Integer.valueOf(String.valueOf(node.jjtGetChild(1).value(context)));
    }

    /**
     * Getting block node
     *
     * @param context Internal context
     * @param node Node
     * @return Block node
     */
    private Node getBlock(InternalContextAdapter context, Node node) {
        // The block is always the last child, whatever the number of arguments.
        return node.jjtGetChild(node.jjtGetNumChildren() - 1);
    }

}
