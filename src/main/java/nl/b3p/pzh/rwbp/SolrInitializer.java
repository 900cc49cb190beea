/*
 * Starts an embedded Solr server when the servlet context starts and shuts it down when the
 * context is destroyed, keeping it in one static field that other code reads through
 * getServerInstance. The Solr home comes from the solr.home init parameter, or else from the web
 * application's WEB-INF/solr folder. An optional solr.data.dir init parameter is copied into a
 * system property before the cores load.
 */
package nl.b3p.pzh.rwbp;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;

/**
 * Opens the embedded Solr core "bouwplannen" when the web application starts
 * and closes it when the application stops.
 */
public class SolrInitializer implements ServletContextListener {
    private static final Log log = LogFactory.getLog(SolrInitializer.class);

    public static final String CORE_NAME = "bouwplannen";

    /**
     * Static and shared across the class loader: null before contextInitialized has run and again
     * after contextDestroyed.
     */
    private static SolrServer server;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext sc = sce.getServletContext();

        String home = sc.getInitParameter("solr.home");
        if (home == null || home.trim().isEmpty()) {
            // getRealPath can return null when the application is not deployed as an unpacked
            // folder.
            home = sc.getRealPath("/WEB-INF/solr");
        }
        String dataDir = sc.getInitParameter("solr.data.dir");
        if (dataDir != null && !dataDir.trim().isEmpty()) {
            // This is a JVM-wide property, set before cc.load() so that it is in place while the
            // cores are read.
            System.setProperty("solr.data.dir", dataDir.trim());
        }

        log.info("Solr starten, home: " + home + ", data: " + System.getProperty("solr.data.dir"));
        CoreContainer cc = new CoreContainer(home);
        cc.load();
        server = new EmbeddedSolrServer(cc, CORE_NAME);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (server != null) {
            log.info("Solr stoppen");
            server.shutdown();
            server = null;
        }
    }

    public static SolrServer getServerInstance() {
        return server;
    }
}
