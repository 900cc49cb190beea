/*
 * Shared base for the Stripes action beans. It keeps the context that Stripes hands in, looks up
 * the signed-in user as a persistent entity and reads map settings from servlet context init
 * parameters. setContext has to run before any of the getters here, because each of them reads
 * through the context. getSldMap keeps one map per servlet context as an application attribute and
 * creates it on first use.
 */
package nl.b3p.pzh.rwbp.stripes;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.action.ActionBeanContext;

import nl.b3p.pzh.rwbp.SldMapEntry;
import nl.b3p.pzh.rwbp.entity.Gebruiker;

import org.stripesstuff.stripersist.Stripersist;

/**
 * Base of the action beans: holds the context, the signed-in Gebruiker (null for anonymous
 * requests) and the map settings from the web.xml context-params.
 */
public abstract class ViewerActionBean implements ActionBean {

    public static final String SLD_MAP = "sldMap";

    protected ActionBeanContext context;
    protected Gebruiker gebruiker;
    private String layers;

    public ActionBeanContext getContext() {
        return context;
    }

    public void setContext(ActionBeanContext context) {
        this.context = context;
        // Only a principal that is itself a Gebruiker counts; it is looked up again by id through
        // the request's Stripersist EntityManager, so the bean holds a managed instance rather
        // than the principal object.
        Principal principal = context.getRequest().getUserPrincipal();
        if (principal instanceof Gebruiker) {
            gebruiker = Stripersist.getEntityManager().find(Gebruiker.class, ((Gebruiker) principal).getId());
        }
    }

    public Gebruiker getGebruiker() {
        return gebruiker;
    }

    public String getMapserverUrl() {
        return context.getServletContext().getInitParameter("mapserverUrl");
    }

    public String getTmsUrl() {
        return context.getServletContext().getInitParameter("tmsUrl");
    }

    public String getLayers() {
        // initLayers rereads the init parameter on every call, so the returned value always
        // matches the context-param at that moment.
        initLayers();
        return layers;
    }

    public String getHttpRequestParams() {
        return context.getServletContext().getInitParameter("httpRequestParams");
    }

    public void initLayers() {
        layers = context.getServletContext().getInitParameter("layers");
    }

    public static Map<String, SldMapEntry> getSldMap(ServletContext sc) {
        // Locking on the servlet context makes the lookup and lazy creation one step, so
        // concurrent first callers all receive the same map; the lock covers only this step.
        synchronized (sc) {
            Map<String, SldMapEntry> sldMap = (Map<String, SldMapEntry>) sc.getAttribute(SLD_MAP);
            if (sldMap == null) {
                sldMap = new HashMap<String, SldMapEntry>();
                sc.setAttribute(SLD_MAP, sldMap);
            }
            return sldMap;
        }
    }
}
