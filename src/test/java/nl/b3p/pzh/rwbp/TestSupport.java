/*
 * Builds, once per JVM, a Stripes mock servlet context set up like the deployed application, and
 * hands out mock requests against it for the tests. context() is lazily initialised under the
 * class lock. It creates a runtime subclass of MockServletContext whose getRealPath resolves into
 * the web app sources, sets the map and search init parameters and runs the search initialiser. It
 * then adds the sign-in filter, the Stripes filter and the dispatcher servlet. resetDatabase
 * reruns the SQL scripts over JDBC, and trip adds HTTP Basic credentials when a user name is
 * given.
 */
package nl.b3p.pzh.rwbp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javassist.util.proxy.ProxyFactory;

import javax.servlet.ServletContextEvent;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.controller.DispatcherServlet;
import net.sourceforge.stripes.controller.StripesFilter;
import net.sourceforge.stripes.mock.MockRoundtrip;
import net.sourceforge.stripes.mock.MockServletContext;

import signin.BasicSignInFilter;

/**
 * The application as web.xml joins it, in Stripes' mock container, against the test database.
 */
public class TestSupport {

    public static final String DB_URL = System.getProperty("javax.persistence.jdbc.url", "jdbc:postgresql://localhost:5432/rwbp_test");
    private static MockServletContext context;

    /**
     * The method is synchronized around the null check, so tests share one context and the
     * initialiser runs only once.
     */
    public static synchronized MockServletContext context() throws Exception {
        if (context == null) {
            // the mock answers no real paths; a runtime subclass maps them onto src/main/webapp
            ProxyFactory factory = new ProxyFactory();
            factory.setSuperclass(MockServletContext.class);
            // Only getRealPath is intercepted; every other method keeps the mock's own behaviour.
            factory.setFilter(m -> m.getName().equals("getRealPath"));
            MockServletContext ctx = (MockServletContext) factory.create(new Class[]{String.class}, new Object[]{"rwbp"},
                    (self, method, proceed, args) -> Paths.get("src/main/webapp" + args[0]).toAbsolutePath().toString());
            ctx.addInitParameter("solr.home", "src/main/webapp/WEB-INF/solr");
            ctx.addInitParameter("mapserverUrl", "http://localhost:8081/wms");
            ctx.addInitParameter("tmsUrl", "http://localhost:8081/tiles/");
            ctx.addInitParameter("layers", "bouwplan_openbaar");
            ctx.addInitParameter("httpRequestParams", "transparent=true");
            ctx.addInitParameter("solr.data.dir", "target/solr-test-data");
            // The initialiser is run against this context only after all of its init parameters
            // are in place.
            new SolrInitializer().contextInitialized(new ServletContextEvent(ctx));

            Map<String, String> signIn = new HashMap<String, String>();
            signIn.put("protected", "/AdminFields.action,/ImportPlan.action,/Export.action,/download");
            ctx.addFilter(BasicSignInFilter.class, "SignIn", signIn);
            Map<String, String> stripes = new HashMap<String, String>();
            // Stripes looks for action beans only in this package, and the Stripersist interceptor
            // provides the EntityManager that ViewerActionBean.setContext uses.
            stripes.put("ActionResolver.Packages", "nl.b3p.pzh.rwbp.stripes");
            stripes.put("Interceptor.Classes", "org.stripesstuff.stripersist.Stripersist");
            stripes.put("TypeConverterFactory.Class", "org.stripesstuff.stripersist.EntityTypeConverterFactory");
            stripes.put("FormatterFactory.Class", "org.stripesstuff.stripersist.EntityFormatterFactory");
            stripes.put("PopulationStrategy.Class", "nl.b3p.commons.stripes.AnnotatedPopulationStrategy");
            ctx.addFilter(StripesFilter.class, "StripesFilter", stripes);
            ctx.setServlet(DispatcherServlet.class, "StripesDispatcher", null);
            context = ctx;
        }
        return context;
    }

    /**
     * Reloads schema, reference and example data.
     */
    public static void resetDatabase() throws Exception {
        // Each script is sent as one multi-statement string in a single execute call, schema first
        // and then data; the connection closes when the block ends.
        try (Connection c = DriverManager.getConnection(DB_URL, "rwbp", "password"); Statement s = c.createStatement()) {
            s.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql")), StandardCharsets.UTF_8));
            s.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/data.sql")), StandardCharsets.UTF_8));
        }
    }

    /**
     * A request to the bean, signed in as user (password welkom) unless user is null.
     */
    public static MockRoundtrip trip(Class<? extends ActionBean> bean, String user) throws Exception {
        // Delegates with the default test password.
        return trip(bean, user, "welkom");
    }

    public static MockRoundtrip trip(Class<? extends ActionBean> bean, String user, String password) throws Exception {
        MockRoundtrip trip = new MockRoundtrip(context(), bean);
        if (user != null) {
            // Credentials go in a Basic Authorization header as user:password, UTF-8 encoded and
            // then Base64; user a with password b, for example, sends "Basic YTpi".
            trip.getRequest().addHeader("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return trip;
    }
}
