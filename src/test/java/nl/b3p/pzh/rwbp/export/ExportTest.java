/*
 * Runs the whole export end to end. The steps are a signed-in request to the export action, the
 * background export, the mail carrying the download link, the files written under a working
 * directory, and the download servlet that zips them and removes them. Each test starts with
 * freshly loaded data, an emptied working directory and a GreenMail SMTP server on a free port,
 * and configures the export through its config servlet. Helpers pull the link out of the mail body
 * and map its filename parameter back to the export directory, so the tests can inspect the
 * shapefiles and CSV files directly.
 */
package nl.b3p.pzh.rwbp.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import net.sourceforge.stripes.mock.MockHttpServletRequest;
import net.sourceforge.stripes.mock.MockHttpServletResponse;
import net.sourceforge.stripes.mock.MockRoundtrip;
import net.sourceforge.stripes.mock.MockServletConfig;
import net.sourceforge.stripes.mock.MockServletContext;

import nl.b3p.pzh.rwbp.TestSupport;
import nl.b3p.pzh.rwbp.parse.ShapeParser;
import nl.b3p.pzh.rwbp.stripes.ExportActionBean;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureIterator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import signin.BasicSignInFilter;

public class ExportTest {

    private static final File WORK = new File("target/export-test");
    /**
     * The database name is the last path segment of the JDBC URL; the default URL gives rwbp_test.
     */
    private static final String DB = TestSupport.DB_URL.substring(TestSupport.DB_URL.lastIndexOf('/') + 1);

    private GreenMail mail;

    @Before
    public void start() throws Exception {
        TestSupport.resetDatabase();
        ShapeParser.deleteDir(WORK);
        int port;
        // Binding port 0 lets the system pick a free port; that socket is closed again before
        // GreenMail binds the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
        // the export only sets the mail host (port 25); JavaMail connects through a socket
        // factory to the port given here instead
        System.setProperty("mail.smtp.socketFactory.class", "javax.net.SocketFactory");
        System.setProperty("mail.smtp.socketFactory.port", "" + port);
        // Configuration comes last, once the mail server is listening; tests that need another
        // database or an explanation file call config again with their own values.
        config(DB, null);
    }

    @After
    public void stop() {
        mail.stop();
        // These are JVM-wide system properties, so they are cleared to keep later tests from
        // connecting to the stopped server.
        System.clearProperty("mail.smtp.socketFactory.class");
        System.clearProperty("mail.smtp.socketFactory.port");
    }

    private static void config(String db, String explanationPath) throws Exception {
        MockServletConfig config = new MockServletConfig();
        config.addInitParameter("db", db);
        config.addInitParameter("mailhost", "127.0.0.1");
        config.addInitParameter("workingDir", WORK.getPath());
        if (explanationPath != null) {
            config.addInitParameter("explanationPath", explanationPath);
        }
        new ExportConfigServlet().init(config);
    }

    /** Starts the export of plans 1 and 2 as gemeente and returns the mail that follows. */
    private MimeMessage export(String... types) throws Exception {
        // Each named type is sent as a parameter set to true, and any flag not named stays false.
        MockRoundtrip trip = TestSupport.trip(ExportActionBean.class, "gemeente");
        trip.setParameter("plannen", "1", "2");
        for (String type : types) {
            trip.setParameter(type, "true");
        }
        trip.execute();
        JSONObject json = new JSONObject(trip.getOutputString());
        // success only means that the thread started; the real outcome, failures included, is the
        // mail, which is awaited for up to 30 seconds.
        assertTrue(json.toString(), json.getBoolean("success"));
        assertTrue(mail.waitForIncomingEmail(30000, 1));
        return mail.getReceivedMessages()[0];
    }

    private static String text(Part part) throws Exception {
        Object content = part.getContent();
        // Flattens a message recursively: a part that is not multipart yields its content's
        // toString, and a multipart yields its body parts concatenated in order, so nested
        // alternatives are all included.
        String text = content instanceof Multipart ? "" : content.toString();
        for (int i = 0; content instanceof Multipart && i < ((Multipart) content).getCount(); i++) {
            text += text(((Multipart) content).getBodyPart(i));
        }
        return text;
    }

    private static String link(MimeMessage message) throws Exception {
        // Takes the first href attribute in the flattened text; the text itself is the assertion
        // message, so a failure shows what was mailed.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(text(message));
        assertTrue(text(message), href.find());
        return href.group(1);
    }

    /** The working directory the mailed link points at. */
    private static File dir(MimeMessage message) throws Exception {
        // The filename value runs up to the next ampersand; a link ending in
        // filename=123_45&toelichting=false, for example, gives the directory 123_45 under WORK.
        Matcher name = Pattern.compile("filename=([^&]+)").matcher(link(message));
        assertTrue(name.find());
        return new File(WORK, name.group(1));
    }

    private static int features(File shp) throws Exception {
        // The feature type name is the file name without .shp, for example basis_shape for
        // basis_shape.shp.
        FeatureIterator<?> it = new ShapefileDataStore(shp.toURI().toURL())
                .getFeatureSource(shp.getName().replace(".shp", "")).getFeatures().features();
        int count = 0;
        // Counts by stepping through the features without reading their attributes.
        for (; it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void startAnswersAtOnceAndMailsTheLink() throws Exception {
        MimeMessage message = export("exporteenvoudig");
        assertEquals("gemeente@example.org", message.getAllRecipients()[0].toString());
        assertTrue(message.getSubject().startsWith("Export bouwplannen "));
        assertTrue(text(message).contains("U kunt nu met de onder staande link de export downloaden."));
        assertTrue(link(message), link(message).matches("https?://[^/]+/rwbp/download\\?filename=[0-9_]+&toelichting=false"));
        assertTrue(dir(message).isDirectory());
    }

    @Test
    public void volledigContent() throws Exception {
        // Asking only for the full export must give a volledig directory and no eenvoudig one.
        File dir = dir(export("exportvolledig"));
        String[] files = new File(dir, "volledig").list();
        Arrays.sort(files);
        assertEquals("[basis_shape.cpg, basis_shape.dbf, basis_shape.prj, basis_shape.shp, basis_shape.shx, labels.csv, "
                + "volledig_detailplanning.csv, volledig_hoofdscherm.csv, volledig_overzicht_additional_variables.csv]",
                Arrays.toString(files));
        assertFalse(new File(dir, "eenvoudig").exists());
        // Two features, one for each requested plan.
        assertEquals(2, features(new File(dir, "volledig/basis_shape.shp")));
        assertTrue(lines(new File(dir, "volledig/basis_shape.prj")).get(0).contains("Amersfoort"));

        List<String> labels = lines(new File(dir, "volledig/labels.csv"));
        assertEquals("id;koop1;koop2;koop3;koop4;huur1;huur2;huur3;huur4", labels.get(0));
        // A header plus one row per plan makes three lines; the detail planning file has six
        // lines, a header and five rows.
        assertEquals(3, labels.size());
        List<String> hoofdscherm = lines(new File(dir, "volledig/volledig_hoofdscherm.csv"));
        assertTrue(hoofdscherm.get(0).startsWith("id;naam;gemeente;"));
        assertEquals(3, hoofdscherm.size());
        String rows = String.join("\n", hoofdscherm);
        // Joining with newlines lets the check anchor plan 1's row at the start of a line.
        assertTrue(rows.contains("\n1;Amersfoort Centrum;Amersfoort;Regio Oost;Utrecht;") && rows.contains(";2024-01-15 10:00:00"));
        assertEquals(6, lines(new File(dir, "volledig/volledig_detailplanning.csv")).size());
        List<String> extra = lines(new File(dir, "volledig/volledig_overzicht_additional_variables.csv"));
        assertEquals("id;naam;variabele;waarde", extra.get(0));
        assertEquals(3, extra.size());
    }

    @Test
    public void eenvoudigContent() throws Exception {
        File dir = dir(export("exporteenvoudig"));
        assertFalse(new File(dir, "volledig").exists());
        // Five files, the cpg, dbf, prj, shp and shx of one shapefile, as the download test also
        // lists them.
        assertEquals(5, new File(dir, "eenvoudig").list().length);
        assertEquals(2, features(new File(dir, "eenvoudig/eenvoudig_overzicht_shape_view.shp")));
    }

    @Test
    public void failedExportMailsTheError() throws Exception {
        // Pointing at a database that does not exist makes the background export fail; the action
        // still reports success, and the failure arrives as a mail that names the database.
        config("rwbp_bestaat_niet", null);
        String text = text(export("exportvolledig"));
        assertTrue(text, text.startsWith("De export is mislukt."));
        assertTrue(text, text.contains("rwbp_bestaat_niet"));
    }

    private static MockHttpServletResponse download(String filename, boolean toelichting) throws Exception {
        // A bare mock context holding only the sign-in filter and the download servlet, so
        // downloads need no Stripes set-up.
        MockServletContext ctx = new MockServletContext("rwbp");
        ctx.addFilter(BasicSignInFilter.class, "SignIn", Collections.singletonMap("protected", "/download"));
        ctx.setServlet(DownloadServlet.class, "Download", null);
        MockHttpServletRequest request = new MockHttpServletRequest("/rwbp", "/download");
        request.setMethod("GET");
        request.getParameterMap().put("filename", new String[] {filename});
        request.getParameterMap().put("toelichting", new String[] {"" + toelichting});
        // Signs in as gemeente, the same user that started the export.
        request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("gemeente:welkom".getBytes()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        ctx.acceptRequest(request, response);
        return response;
    }

    @Test
    public void downloadSendsZipAndRemovesTheExport() throws Exception {
        File explanation = new File("target/toelichting-test.txt");
        Files.write(explanation.toPath(), "Toelichting".getBytes());
        // An explanation file is configured before the export, so a download with toelichting=true
        // puts it in the zip next to the eenvoudig files.
        config(DB, explanation.getPath());
        File dir = dir(export("exporteenvoudig"));

        MockHttpServletResponse response = download(dir.getName(), true);
        // The status and error message serve as the assertion text when the response is not a zip.
        assertEquals(response.getStatus() + " " + response.getErrorMessage(), "application/zip", response.getContentType());
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getOutputBytes()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        Collections.sort(entries);
        assertEquals("[eenvoudig/eenvoudig_overzicht_shape_view.cpg, eenvoudig/eenvoudig_overzicht_shape_view.dbf, "
                + "eenvoudig/eenvoudig_overzicht_shape_view.prj, eenvoudig/eenvoudig_overzicht_shape_view.shp, "
                + "eenvoudig/eenvoudig_overzicht_shape_view.shx, toelichting-test.txt]", entries.toString());
        // Once sent, the export directory is gone, so asking for it again answers 404, just as a
        // name that never existed does.
        assertFalse(dir.exists());

        assertEquals(404, download(dir.getName(), false).getStatus());
        assertEquals(404, download("onbekend", false).getStatus());
    }
}
