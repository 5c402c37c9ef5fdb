package org.melrevia.integration.spring.view.velocity;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.servlet.view.AbstractTemplateView;

/**
 * Velocity view
 * Renders the Velocity template at the view url with the model into the response
 *
 */
public class VelocityView extends AbstractTemplateView {

    /**
     * Velocity engine
     */
    private VelocityEngine velocityEngine;

    /**
     * Tool attributes, context name to tool class
     */
    private Map<String, Class<?>> toolAttributes = Collections.emptyMap();

    /**
     * Setter of velocity engine
     *
     * @param velocityEngine Velocity engine
     */
    public void setVelocityEngine(VelocityEngine velocityEngine) {
        this.velocityEngine = velocityEngine;
    }

    /**
     * Getting velocity engine
     *
     * @return Velocity engine
     */
    protected VelocityEngine getVelocityEngine() {
        return velocityEngine;
    }

    /**
     * Setter of tool attributes, each tool is created for every rendering and put into the context
     *
     * @param toolAttributes Context name to tool class
     */
    public void setToolAttributes(Map<String, Class<?>> toolAttributes) {
        this.toolAttributes = toolAttributes;
    }

    /**
     * Look up the engine of the application context's VelocityConfig bean if none is set
     */
    @Override
    protected void initApplicationContext() {
        super.initApplicationContext();
        if (Objects.isNull(velocityEngine)) {
            velocityEngine = BeanFactoryUtils.beanOfTypeIncludingAncestors(obtainApplicationContext(),
                    VelocityConfig.class, true, false).getVelocityEngine();
        }
    }

    /**
     * Render the template with the model and the tools into the response
     *
     * @param model Model data
     * @param request HTTP Servlet request
     * @param response HTTP Servlet response
     * @throws Exception Throw exception
     */
    @Override
    protected void renderMergedTemplateModel(Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Context velocityContext = createVelocityContext(model, request, response);
        for (Map.Entry<String, Class<?>> toolAttribute : toolAttributes.entrySet()) {
            Object tool = toolAttribute.getValue().getDeclaredConstructor().newInstance();
            initTool(tool, velocityContext);
            velocityContext.put(toolAttribute.getKey(), tool);
        }
        getVelocityEngine().getTemplate(getUrl()).merge(velocityContext, response.getWriter());
    }

    /**
     * Create Velocity context
     *
     * @param model Model data
     * @param request HTTP Servlet request
     * @param response HTTP Servlet response
     * @return Velocity context holding the model
     * @throws Exception Throw exception
     */
    protected Context createVelocityContext(Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new VelocityContext(model);
    }

    /**
     * Init tool, does nothing by default
     *
     * @param tool Tool object
     * @param velocityContext Velocity context
     * @throws Exception Throw exception
     */
    protected void initTool(Object tool, Context velocityContext) throws Exception {
    }
}
