/*
 * Stand-in for the Stripersist library (JPA integration for Stripes): one EntityManager per
 * request or per thread, from the persistence unit in META-INF/persistence.xml, with a
 * transaction begun when the manager is handed out and rolled back if still open at the end.
 * Runs as a Stripes interceptor around each request.
 */
package org.stripesstuff.stripersist;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.controller.ExecutionContext;
import net.sourceforge.stripes.controller.Interceptor;
import net.sourceforge.stripes.controller.Intercepts;
import net.sourceforge.stripes.controller.LifecycleStage;

@Intercepts({LifecycleStage.RequestInit, LifecycleStage.RequestComplete})
public class Stripersist implements Interceptor {

    public static final String PERSISTENCE_UNIT = "rwbp";

    private static EntityManagerFactory emf;
    private static final ThreadLocal<EntityManager> current = new ThreadLocal<EntityManager>();

    public Resolution intercept(ExecutionContext ctx) throws Exception {
        if (ctx.getLifecycleStage() == LifecycleStage.RequestInit) {
            requestInit();
            return ctx.proceed();
        }
        try {
            return ctx.proceed();
        } finally {
            requestComplete();
        }
    }

    static synchronized EntityManagerFactory getEntityManagerFactory() {
        if (emf == null) {
            // javax.persistence.* system properties (e.g. the test database url) override persistence.xml
            Map<String, Object> overrides = new HashMap<String, Object>();
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("javax.persistence.")) {
                    overrides.put(name, System.getProperty(name));
                }
            }
            emf = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, overrides);
        }
        return emf;
    }

    public static void requestInit() {
        requestComplete();
    }

    public static EntityManager getEntityManager() {
        EntityManager em = current.get();
        if (em == null) {
            em = getEntityManagerFactory().createEntityManager();
            current.set(em);
        }
        if (!em.getTransaction().isActive()) {
            em.getTransaction().begin();
        }
        return em;
    }

    public static void requestComplete() {
        EntityManager em = current.get();
        current.remove();
        if (em != null) {
            try {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
            } finally {
                em.close();
            }
        }
    }
}
