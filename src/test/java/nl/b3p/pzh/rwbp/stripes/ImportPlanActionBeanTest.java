/*
 * Uploads shapefile zips and XML files to ImportPlanActionBean as real multipart requests as
 * fixture users. It then checks the messages shown to the user, the stored rows through
 * EditActionBeanTest.sql and the names in the Solr index. The database is reset before each test,
 * so imported plans get ids from 7 upward. rightsAndClipping covers plans that are refused, or cut
 * back to the area the user may edit, depending on their gemeente and geometry.
 */
package nl.b3p.pzh.rwbp.stripes;

import static nl.b3p.pzh.rwbp.stripes.EditActionBeanTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import net.sourceforge.stripes.action.Message;
import net.sourceforge.stripes.controller.StripesConstants;
import net.sourceforge.stripes.mock.MockHttpServletRequest;
import net.sourceforge.stripes.mock.MockRoundtrip;
import net.sourceforge.stripes.validation.ValidationError;

import nl.b3p.pzh.rwbp.SolrInitializer;
import nl.b3p.pzh.rwbp.TestSupport;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocumentList;
import org.junit.Before;
import org.junit.Test;

public class ImportPlanActionBeanTest {

    @Before
    public void data() throws Exception {
        TestSupport.resetDatabase();
    }

    /** A multipart POST with the file as "upload" and the event importPlan, as the upload form sends it. */
    private static MockRoundtrip upload(String user, String type, byte[] file) throws Exception {
        // The body uses boundary B and has two parts: the file under "upload" with the given
        // content type, and an empty "importPlan" field so the request carries the importPlan
        // event.
        MockRoundtrip trip = TestSupport.trip(ImportPlanActionBean.class, user);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--B\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"plannen\"\r\nContent-Type: "
                + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write("\r\n--B\r\nContent-Disposition: form-data; name=\"importPlan\"\r\n\r\n\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
        // Overrides only what a multipart parser reads: the content type with the boundary, the
        // length of the body and a stream over it. The context path and servlet path match the
        // roundtrip's own request.
        MockHttpServletRequest request = new MockHttpServletRequest("/rwbp", trip.getRequest().getServletPath()) {
            public String getContentType() {
                return "multipart/form-data; boundary=B";
            }

            public int getContentLength() {
                return body.size();
            }

            public ServletInputStream getInputStream() {
                return new ServletInputStream() {
                    public int read() {
                        // Returns the next byte, or -1 once the body is used up, as
                        // ByteArrayInputStream does.
                        return in.read();
                    }

                    public boolean isFinished() {
                        return in.available() == 0;
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setReadListener(ReadListener listener) {
                    }
                };
            }
        };
        // Carries over the Authorization header and the session from the roundtrip's request, so
        // the upload runs as the same user.
        request.addHeader("Authorization", trip.getRequest().getHeader("Authorization"));
        request.setSession(trip.getRequest().getSession());
        // MockRoundtrip has no multipart support: its request is swapped for this one
        Field field = MockRoundtrip.class.getDeclaredField("request");
        // getDeclaredField throws NoSuchFieldException if MockRoundtrip has no field named
        // "request".
        field.setAccessible(true);
        field.set(trip, request);
        trip.execute();
        // Every upload, accepted or refused, must land on importplan.jsp; the check is done here
        // once for all callers.
        assertEquals("/WEB-INF/jsp/importplan.jsp", trip.getForwardUrl());
        return trip;
    }

    /** The messages and then the global errors of the request, one a line. */
    private static String answer(MockRoundtrip trip) {
        StringBuilder s = new StringBuilder();
        // Expects the action to have set the Stripes messages attribute. Each message is rendered
        // in the default locale and ends with a newline, which is why the expected strings end in
        // "\n".
        for (Message m : (List<Message>) trip.getRequest().getAttribute(StripesConstants.REQ_ATTR_MESSAGES)) {
            s.append(m.getMessage(Locale.getDefault())).append('\n');
        }
        // Errors not tied to a field are stored under Stripes' global error key, which is absent
        // when there are none.
        if (trip.getValidationErrors().get("__stripes_global_error") != null) {
            for (ValidationError e : trip.getValidationErrors().get("__stripes_global_error")) {
                s.append(e.getMessage(Locale.getDefault())).append('\n');
            }
        }
        return s.toString();
    }

    /** The name in the index of plan id, so a document left by another test does not count. */
    private static Object indexed(String id) throws Exception {
        // Returns null when no document has that id.
        SolrDocumentList docs = SolrInitializer.getServerInstance().query(new SolrQuery("id:" + id)).getResults();
        return docs.isEmpty() ? null : docs.get(0).getFieldValue("naam");
    }

    /**
     * Arguments come in triples: name, gemeente (null leaves the element out) and WKT ring
     * coordinates. A count that is not a multiple of three throws ArrayIndexOutOfBoundsException.
     * Values are inserted without XML escaping.
     */
    private static byte[] xml(String... plans) {
        StringBuilder s = new StringBuilder("<bouwplannen>");
        for (int i = 0; i < plans.length; i += 3) {
            s.append("<bouwplan><naam>").append(plans[i]).append("</naam>")
                    .append(plans[i + 1] == null ? "" : "<gemeente>" + plans[i + 1] + "</gemeente>")
                    .append("<the_geom>POLYGON((").append(plans[i + 2]).append("))</the_geom></bouwplan>");
        }
        return s.append("</bouwplannen>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A square from x1 y1 to x2 y2 as WKT coordinates. */
    private static String square(int x1, int y1, int x2, int y2) {
        // Goes round the four corners and back to the first, closing the ring. Example: square(0,
        // 0, 2, 1) gives "0 0,2 0,2 1,0 1,0 0".
        return x1 + " " + y1 + "," + x2 + " " + y1 + "," + x2 + " " + y2 + "," + x1 + " " + y2 + "," + x1 + " " + y1;
    }

    @Test
    public void shapefileImportStoresAndIndexesEachPlan() throws Exception {
        // made with ogr2ogr: Shape Een (Amersfoort, sloop 4, rest 1, gep2025 10, gep2026 20), Shape Twee (no gemeente, gep2026 12)
        byte[] zip = getClass().getResourceAsStream("plannen.zip").readAllBytes();
        // Both plans must be reported in one success message.
        assertEquals("Met success 2 plan(nen) geimporteerd\n", answer(upload("gemeente", "application/zip", zip)));
        // Shape Een's total capacity 30 is 10 + 20 planned, its first delivery year is 2025, the
        // first planned year, and realised sloop 3 is sloop 4 minus rest 1. Shape Twee has only 12
        // planned in 2026 and realised sloop 0.
        assertEquals("7,Shape Een,1,1,2,2025,30,3;8,Shape Twee,1,2,1,2026,12,0", sql("select id, naam, gemeenteid, plantypeid,"
                + " statusprojectid, jaar_eerste_oplevering, totaalcapaciteit, gerealiseerdesloop from bouwplan where id > 6 order by id"));
        // Each imported plan gets 28 detail rows, and their gepland values add up to the plan's
        // total capacity.
        assertEquals("7,28,30;8,28,12", sql("select bouwplan, count(*), sum(gepland) from bouwplanvariable"
                + " where bouwplan > 6 group by bouwplan order by bouwplan"));
        assertEquals("Shape Een", indexed("7"));
        assertEquals("Shape Twee", indexed("8"));

        // the same plans without the sloop and rest_sloop columns: nothing realised to compute
        zip = getClass().getResourceAsStream("plannen_zonder_sloop.zip").readAllBytes();
        assertEquals("Met success 2 plan(nen) geimporteerd\n", answer(upload("gemeente", "application/zip", zip)));
        // The second upload gets ids 9 and 10 because plans 7 and 8 from the first upload are
        // still there. Without the sloop columns both sloop fields stay NULL, shown as "null".
        assertEquals("9,null,null;10,null,null", sql("select id, totaalsloop, gerealiseerdesloop from bouwplan where id > 8 order by id"));
    }

    @Test
    public void xmlImportStoresThePlan() throws Exception {
        byte[] file = ("<bouwplannen><bouwplan><naam>Nieuw plan</naam><gemeente>Amersfoort</gemeente><plantype>Nieuwbouw</plantype>"
                + "<statusproject>Idee</statusproject><jaar_eerste_oplevering>2026</jaar_eerste_oplevering><totaalcapaciteit>40"
                + "</totaalcapaciteit><the_geom>POLYGON((150100 460100, 150300 460100, 150300 460300, 150100 460300, 150100 460100))"
                + "</the_geom></bouwplan></bouwplannen>").getBytes(StandardCharsets.UTF_8);
        assertEquals("Met success 1 plan(nen) geimporteerd\n", answer(upload("gemeente", "text/xml", file)));
        // A 200 by 200 square gives the expected area of 40000.
        assertEquals("7,Nieuw plan,1,1,2,2026,40,40000", sql("select id, naam, gemeenteid, plantypeid, statusprojectid,"
                + " jaar_eerste_oplevering, totaalcapaciteit, st_area(the_geom) from bouwplan where id > 6"));
        assertEquals("Nieuw plan", indexed("7"));
        // A root element other than bouwplannen cannot be read. The message starts with a fixed
        // prefix and names the expected element.
        String answer = answer(upload("gemeente", "text/xml", "<plannen/>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(answer, answer.startsWith("XML-bestand kan niet worden gelezen: ") && answer.contains(" bouwplannen"));
    }

    @Test
    public void otherContentTypeIsRefused() throws Exception {
        // Any content type other than the zip and XML ones is refused with the type in the
        // message, and the check on ids above 6 shows nothing was stored.
        assertEquals("Bestandsformaat wordt niet ondersteund: text/plain\n", answer(upload("gemeente", "text/plain", new byte[] {'x'})));
        assertEquals("0", sql("select count(*) from bouwplan where id > 6"));
    }

    @Test
    public void noFileIsReported() throws Exception {
        // No multipart body at all: the event still runs and reports that no plan was found.
        MockRoundtrip trip = TestSupport.trip(ImportPlanActionBean.class, "gemeente");
        trip.execute("importPlan");
        assertEquals("/WEB-INF/jsp/importplan.jsp", trip.getForwardUrl());
        assertEquals("Geen plan gevonden\n", answer(trip));
    }

    @Test
    public void rightsAndClipping() throws Exception {
        // gemeente user (Amersfoort 150000-160000 / 460000-470000)
        String answer = answer(upload("gemeente", "text/xml", xml(
                "Zonder", null, square(151000, 461000, 152000, 462000),
                "Half", "Amersfoort", square(159000, 461000, 161000, 462000),
                "Buiten", "Amersfoort", square(170000, 461000, 171000, 462000),
                "Zeist", "Zeist", square(153000, 461000, 154000, 462000))));
        assertTrue(answer, answer.contains("Het plan met de naam 'Half' ligt niet (geheel) in het gebied waar u rechten op heeft."));
        assertTrue(answer, answer.contains("verkleind van ±2000000m² naar ±1000000m²"));
        assertTrue(answer, answer.contains("Met success 2 plan(nen) geimporteerd"));
        assertTrue(answer, answer.contains("Fout bij inladen van plan met de naam: Buiten: U heeft geen rechten om dit plan te importeren"));
        assertTrue(answer, answer.contains("Fout bij inladen van plan met de naam: Zeist: U heeft geen rechten om dit plan te importeren"));
        // Zonder lies inside Amersfoort and is stored as 1000 × 1000 = 1000000 m² under the user's
        // gemeente. Half spans 2000 × 1000 but only its western 1000 × 1000 falls within 160000,
        // so it is cut to 1000000 m² with a warning. Buiten and Zeist are refused.
        assertEquals("Zonder,1,1000000;Half,1,1000000", sql("select naam, gemeenteid, st_area(the_geom) from bouwplan where id > 6 order by id"));

        // provincie user: across Amersfoort (1000 x 1000) and Zeist (500 x 500), no gemeente given
        answer = answer(upload("provincie", "text/xml", xml("Grens", null, square(149500, 459500, 151000, 461000))));
        assertTrue(answer, answer.contains("In dit geval is dat de gemeente 'Amersfoort'. De oppervlakte van de geometrie is daarmee"
                + " verkleind van ±2250000m² naar ±1000000m²"));
        assertTrue(answer, answer.contains("Met success 1 plan(nen) geimporteerd"));
        assertEquals("1,1000000,3", sql("select gemeenteid, st_area(the_geom), gebruikerid from bouwplan where naam = 'Grens'"));
    }
}
