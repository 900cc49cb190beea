/*
 * Holds the export settings in static fields that start with built-in defaults and are overwritten
 * once in init from the servlet's init-params; other classes read them through the static getters.
 * Until this servlet has been initialised the defaults apply. uniqueName builds names from the
 * clock and a shared counter, optionally under the working directory, which init also creates.
 */
package nl.b3p.pzh.rwbp.export;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Load-on-startup servlet that holds the export settings from its init-params: the source
 * database, the feature id property, the output extension, the download servlet, the mail host,
 * the sender, the explanation file and the working directory.
 */
public class ExportConfigServlet extends HttpServlet {

    private static final Log log = LogFactory.getLog(ExportConfigServlet.class);
    /**
     * Shared by all threads; incrementAndGet gives each call its own number, so two calls in the
     * same millisecond still get different names within one run.
     */
    private static final AtomicLong counter = new AtomicLong();

    private static String host = "localhost";
    private static String port = "5432";
    private static String db = "rwbp";
    private static String schema = "public";
    private static String username = "rwbp";
    private static String pass = "password";
    private static String featureTypeIdProperty = "id";
    private static String outputExtension = ".shp";
    private static String downloadservlet = "download";
    private static String mailhost = "localhost";
    private static String sendfrom = "bouwplannen@localhost";
    private static String explanationPath = null;
    /**
     * By default a rwbp folder inside the JVM's temporary directory.
     */
    private static String workingDir = System.getProperty("java.io.tmpdir") + File.separator + "rwbp";

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The settings are static, so they hold for the whole application, and the last instance
        // to initialise decides their values.
        super.init(config);
        host = param(config, "host", host);
        port = param(config, "port", port);
        db = param(config, "db", db);
        schema = param(config, "schema", schema);
        username = param(config, "username", username);
        pass = param(config, "pass", pass);
        featureTypeIdProperty = param(config, "featureTypeIdProperty", featureTypeIdProperty);
        outputExtension = param(config, "outputExtension", outputExtension);
        downloadservlet = param(config, "downloadservlet", downloadservlet);
        mailhost = param(config, "mailhost", mailhost);
        sendfrom = param(config, "sendfrom", sendfrom);
        explanationPath = param(config, "explanationPath", explanationPath);
        workingDir = param(config, "workingDir", workingDir);
        // Creates the directory with any missing parents; the boolean result is not checked, so an
        // existing directory passes.
        new File(workingDir).mkdirs();
        log.info("Export werkmap: " + workingDir);
    }

    /**
     * A missing or blank init-param keeps the default, anything else is trimmed. Example: " 5433 "
     * becomes 5433, while "  " keeps 5432.
     */
    private static String param(ServletConfig config, String name, String defaultValue) {
        String value = config.getInitParameter(name);
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
    }

    /**
     * A new unique name, e.g. "1702387200000_1" + extension; with includePath it is placed under
     * the working directory, separated by prefix.
     */
    public static String uniqueName(String prefix, String extension, boolean includePath) {
        // With includePath the prefix sits directly after workingDir, which by default has no
        // trailing separator, so the prefix must supply one. Example: workingDir /tmp/rwbp, prefix
        // /, extension .zip and counter 2 give /tmp/rwbp/<millis>_2.zip.
        String name = System.currentTimeMillis() + "_" + counter.incrementAndGet() + extension;
        return includePath ? workingDir + prefix + name : prefix + name;
    }

    public static String getHost() {
        return host;
    }

    public static String getPort() {
        return port;
    }

    public static String getDb() {
        return db;
    }

    public static String getSchema() {
        return schema;
    }

    public static String getUsername() {
        return username;
    }

    public static String getPass() {
        return pass;
    }

    public static String getFeatureTypeIdProperty() {
        return featureTypeIdProperty;
    }

    public static String getOutputExtension() {
        return outputExtension;
    }

    public static String getDownloadservlet() {
        return downloadservlet;
    }

    public static String getMailhost() {
        return mailhost;
    }

    public static String getSendfrom() {
        return sendfrom;
    }

    public static String getExplanationPath() {
        return explanationPath;
    }

    public static String getWorkingDir() {
        return workingDir;
    }
}
