package org.melrevia.integration.spring.view.velocity;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.context.Context;
import org.apache.velocity.tools.Toolbox;
import org.apache.velocity.tools.ToolboxFactory;
import org.apache.velocity.tools.config.XmlFactoryConfiguration;
import org.apache.velocity.tools.view.ViewToolContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.support.ServletContextResource;

/**
 * Velocity view for toolbox
 *
 */
public class VelocityToolboxView extends VelocityView {

    /**
     * Classpath string
     */
    private static final String CLASSPATH = "classpath:";

    /**
     * Toolbox of application scope
     */
    private static volatile List<Toolbox> toolboxes;

    /**
     * Factory of the request and session toolboxes
     */
    private static ToolboxFactory toolboxFactory;

    /**
     * Config location of toolbox
     */
    private String toolboxConfigLocation;

    /**
     * Setter of toolbox config location
     *
     * @param toolboxConfigLocation Toolbox config location
     */
    public void setToolboxConfigLocation(String toolboxConfigLocation) {
        this.toolboxConfigLocation = toolboxConfigLocation;
    }

    /**
     * Getting toolbox config location
     *
     * @return Toolbox config location
     */
    protected String getToolboxConfigLocation() {
        return toolboxConfigLocation;
    }

    /**
     * Init Tool
     *
     * @param tool Tool object
     * @param velocityContext Velocity context
     * @throws Exception Throw exception
     */
    @Override
    protected void initTool(Object tool, Context velocityContext) throws Exception {
        // Only a public init(Object) is looked up; tools without one are used as created and get
        // no access to the context.
        Method initMethod = ClassUtils.getMethodIfAvailable(tool.getClass(), "init", Object.class);
        if (initMethod != null) {
            ReflectionUtils.invokeMethod(initMethod, tool, new Object[] {velocityContext});
        }
    }

    /**
     * Create Velocity context
     *
     * @param model Model data
     * @param request HTTP Servlet request
     * @param response HTTP Servlet response
     * @return Velocity context
     * @throws Exception Throw exception
     */
    @Override
    protected Context createVelocityContext(Map<String, Object> model, HttpServletRequest request, HttpServletResponse
            response) throws Exception {
        ViewToolContext velocityContext = new ViewToolContext(getVelocityEngine(), request, response,
                getServletContext());
        velocityContext.putAll(model);
        // These are put after the model, so model entries named "request" or "response" are
        // replaced. The cache directive reads "request" from here.
        velocityContext.put("request", request);
        velocityContext.put("response", response);
        // Without a config location, templates see only the model, request and response, and no
        // tools.
        if (Objects.nonNull(getToolboxConfigLocation())) {
            getToolboxes(request).stream().forEach(toolbox -> velocityContext.addToolbox(toolbox));
        }
        return velocityContext;
    }

    /**
     * Getting toolboxes
     *
     * @param request HTTP Servlet request
     * @return Toolboxes
     * @throws Exception Throw exception
     */
    private List<Toolbox> getToolboxes(HttpServletRequest request) throws Exception {
        // The list and factory are static, so every instance of this view shares them. The first
        // view to render decides which config is read, and later instances with another location
        // reuse it.
        if (Objects.isNull(toolboxes)) {
            synchronized (VelocityToolboxView.class) {
                if (Objects.isNull(toolboxes)) {
                    XmlFactoryConfiguration cfg = new XmlFactoryConfiguration();
                    if (getToolboxConfigLocation().startsWith(CLASSPATH)) {
                        // For example, "classpath:tools.xml" becomes "tools.xml", which is
                        // resolved against the class path.
                        String toolboxConfigLocation = getToolboxConfigLocation().replaceFirst(CLASSPATH, "");
                        cfg.read(new ClassPathResource(toolboxConfigLocation).getInputStream());
                    } else {
                        cfg.read(new ServletContextResource(getServletContext(), getToolboxConfigLocation()).getURL());
                    }
                    // The factory must be assigned before the volatile write of toolboxes. A
                    // thread that sees a non-null list then also sees the factory.
                    toolboxFactory = cfg.createFactory();
                    // Fill the list completely before publishing it to other threads
                    List<Toolbox> created = Lists.newArrayList();
                    created.add(toolboxFactory.createToolbox("application"));
                    toolboxes = created;
                }
            }
        }
        // Request and session tools hold the state of one request or one session, so they are never shared
        List<Toolbox> scoped = Lists.newArrayList(toolboxes);
        scoped.add(toolboxFactory.createToolbox("request"));
        if (toolboxFactory.hasTools("session")) {
            // This creates a session if none exists, but only when session tools are configured.
            HttpSession session = request.getSession();
            // Kept under Toolbox.KEY, so later requests in the same session reuse one session
            // toolbox.
            Toolbox sessionToolbox = (Toolbox) session.getAttribute(Toolbox.KEY);
            if (Objects.isNull(sessionToolbox)) {
                sessionToolbox = toolboxFactory.createToolbox("session");
                session.setAttribute(Toolbox.KEY, sessionToolbox);
            }
            scoped.add(sessionToolbox);
        }
        return scoped;
    }

}
