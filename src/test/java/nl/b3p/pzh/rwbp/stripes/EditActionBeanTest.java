/*
 * Drives EditActionBean through MockRoundtrip requests as different fixture users, then checks the
 * outcome with plain SQL on the database and with id queries on the Solr index. The database is
 * reset before every test because most tests write: a new plan gets id 7, and detail rows and
 * extra variables are replaced or deleted. The save helpers fill in a complete form, so each test
 * only overrides the parameter it is about. sql and indexed are package-visible and static, and
 * ImportPlanActionBeanTest reuses sql.
 */
package nl.b3p.pzh.rwbp.stripes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import net.sourceforge.stripes.mock.MockRoundtrip;

import nl.b3p.pzh.rwbp.SolrInitializer;
import nl.b3p.pzh.rwbp.TestSupport;

import org.apache.solr.client.solrj.SolrQuery;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class EditActionBeanTest {

    /**
     * A 500 by 500 square that the save tests accept as lying within the gemeente of user
     * gemeente. Geometry saves with it succeed, unlike the small square near the origin used for
     * the outside cases.
     */
    private static final String INSIDE = "POLYGON((151000 461000, 151500 461000, 151500 461500, 151000 461500, 151000 461000))";

    @Before
    public void data() throws Exception {
        TestSupport.resetDatabase();
    }

    /**
     * Opens its own JDBC connection with the test credentials, apart from the JPA session, and
     * closes it with the result set. Columns are joined with "," and rows with ";". A SQL NULL
     * comes back from getString as null and is appended as "null". Example: rows (2026,5) and
     * (2027,7) give "2026,5;2027,7", and an empty result gives "".
     */
    static String sql(String query) throws Exception {
        try (Connection c = DriverManager.getConnection(TestSupport.DB_URL, "rwbp", "password");
                ResultSet rs = c.createStatement().executeQuery(query)) {
            StringBuilder result = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // For the first column, a ";" goes in only when earlier rows already wrote
                    // something; every later column gets ",".
                    result.append(i > 1 ? "," : result.length() > 0 ? ";" : "").append(rs.getString(i));
                }
            }
            return result.toString();
        }
    }

    /**
     * Number of Solr documents whose id field equals the given plan id; these tests expect 0 or 1.
     */
    static long indexed(String id) throws Exception {
        return SolrInitializer.getServerInstance().query(new SolrQuery("id:" + id)).getResults().getNumFound();
    }

    private static MockRoundtrip save(String id, String detailType, String detailTypeSloop) throws Exception {
        return save("gemeente", id, detailType, detailTypeSloop);
    }

    /**
     * With an id the request edits that plan; with null it sets add=true for a new plan. Every
     * form field gets a value the save tests treat as valid, including a consistent 20 total = 10
     * realised + 10 rest. additionalVariables defaults to "{}". No geometry is set, so a new plan
     * fails unless the caller adds one. Callers override single fields afterwards with
     * setParameter, which replaces the earlier value.
     */
    private static MockRoundtrip save(String user, String id, String detailType, String detailTypeSloop) throws Exception {
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, user);
        if (id != null) {
            trip.setParameter("bouwplan.id", id);
        } else {
            trip.setParameter("add", "true");
        }
        trip.setParameter("additionalVariables", "{}");
        String[][] fields = {{"naam", "Nieuw"}, {"plantype", "1"}, {"statusproject", "2"}, {"statusplanologisch", "1"},
            {"gebruikgegevens", "3"}, {"jaar_eerste_oplevering", "2026"}, {"jaar_laatste_oplevering", "2028"},
            {"restcapaciteit", "10"}, {"totaalcapaciteit", "20"}, {"gerealiseerdecapaciteit", "10"},
            {"totaalsloop", "2"}, {"gerealiseerdesloop", "1"}, {"detailType", detailType}, {"detailTypeSloop", detailTypeSloop}};
        for (String[] f : fields) {
            trip.setParameter("bouwplan." + f[0], f[1]);
        }
        return trip;
    }

    @Test
    public void editPageForAllowedUsersOnly() throws Exception {
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("bouwplan.id", "1");
        trip.execute();
        EditActionBean bean = trip.getActionBean(EditActionBean.class);
        assertEquals("/WEB-INF/jsp/edit.jsp", trip.getForwardUrl());
        assertEquals("Amersfoort Centrum", bean.getBouwplan().getNaam());
        assertTrue(bean.isCanEdit());
        assertEquals("152000.0,462000.0,154000.0,464000.0", bean.getBbox());
        assertTrue(bean.getVariables().contains("Duurzaamheid"));
        assertEquals("Sociale koop", new JSONObject(bean.getLabelMapJSON()).getString("Koop1"));

        trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("add", "true");
        trip.execute();
        assertEquals("/WEB-INF/jsp/edit.jsp", trip.getForwardUrl());
        assertNull(trip.getActionBean(EditActionBean.class).getBouwplan());

        trip = TestSupport.trip(EditActionBean.class, "regio");
        trip.setParameter("bouwplan.id", "2");
        trip.execute();
        assertTrue(trip.getRedirectUrl().contains("Search.action?close"));
    }

    @Test
    public void saveStoresANewPlanWithItsDetailsAndIndexesIt() throws Exception {
        MockRoundtrip trip = save(null, "Per jaar", "Per jaar");
        trip.setParameter("geometry", INSIDE);
        trip.setParameter("detailData", "[{\"year\":2026,\"gepland\":5},{\"year\":2027,\"gepland\":7}]");
        trip.setParameter("additionalVariables", "{\"a\":{\"id\":2,\"value\":\"ja\"}}");
        trip.execute("save");
        assertEquals("/WEB-INF/jsp/edit.jsp", trip.getForwardUrl());
        assertEquals("7,Nieuw,1,Per jaar", sql("select id, naam, gemeenteid, detail_type from bouwplan where id = 7"));
        assertEquals("2026,5;2027,7", sql("select year, gepland from bouwplanvariable where bouwplan = 7 order by year"));
        assertEquals("ja", sql("select variablevalue from bouwplanadditionalvariable where bouwplanid = 7"));
        assertEquals(1, indexed("7"));
    }

    @Test
    public void saveRefusesMissingFieldsAndMissingGeometry() throws Exception {
        MockRoundtrip trip = save(null, "Per jaar", "Per jaar");
        trip.setParameter("bouwplan.naam", "");
        trip.setParameter("geometry", INSIDE);
        trip.execute("save");
        assertTrue(trip.getValidationErrors().containsKey("bouwplan.naam"));

        trip = save(null, "Per jaar", "Per jaar");
        trip.execute("save");
        assertEquals("Geometrie mag niet leeg zijn. Teken een geometrie.",
                trip.getValidationErrors().get("Geometrie").get(0).getMessage(java.util.Locale.getDefault()));

        trip = save(null, "Per jaar", "Per jaar");
        trip.setParameter("geometry", "POLYGON((100 100, 200 100, 200 200, 100 100))");
        trip.execute("save");
        assertEquals("Geometrie niet binnen gemeente",
                trip.getValidationErrors().get("Geometrie").get(0).getMessage(java.util.Locale.getDefault()));
        assertEquals("0", sql("select count(*) from bouwplan where id > 6"));

        // unreadable extra fields leave the stored ones in place
        trip = save("1", "Per jaar", "Per jaar");
        trip.setParameter("additionalVariables", "{kapot");
        trip.execute("save");
        // Plan 1's stored extra values 1 and 12 must survive the failed parse, listed in
        // variableid order.
        assertEquals("1,12", sql("select string_agg(variablevalue, ',' order by variableid) from bouwplanadditionalvariable where bouwplanid = 1"));
    }

    @Test
    public void saveHandlesTheDetailTypes() throws Exception {
        // plan 1 (Per jaar / Per jaar): type changed, rows become sloop-only rows
        save("1", "Geen detailplanning", "Per jaar").execute("save");
        assertEquals("3,0,3", sql("select count(*), count(gepland), count(year) from bouwplanvariable where bouwplan = 1"));
        // plan 2 (Per jaar / Geen detailplanning voor sloop): type changed, rows removed
        save("2", "Geen detailplanning", "Geen detailplanning voor sloop").execute("save");
        assertEquals("0", sql("select count(*) from bouwplanvariable where bouwplan = 2"));
        // plan 5 (Per jaar / Per jaar), by its province: same type, sloop switched off, sloop values emptied
        save("provincie", "5", "Per jaar", "Geen detailplanning voor sloop").execute("save");
        // "2,2,0" means both rows are kept with their gepland value, while every sloop value is
        // now null.
        assertEquals("2,2,0", sql("select count(*), count(gepland), count(sloop) from bouwplanvariable where bouwplan = 5"));
        // plan 1 again, now with both switched off: detail data removed
        save("1", "Geen detailplanning", "Geen detailplanning voor sloop").execute("save");
        assertEquals("0", sql("select count(*) from bouwplanvariable where bouwplan = 1"));
    }

    @Test
    public void saveGeometryChecksTheDrawing() throws Exception {
        String[][] cases = {
            {INSIDE, "{\"success\":true}"},
            {"POLYGON((100 100, 200 100, 200 200, 100 100))", "{\"success\":false,\"message\":\"Geometrie niet binnen gemeente\"}"},
            {"POLYGON((151000 461000, 152000 461000, 151500 461500, 152000 462000, 151000 462000, 151500 461500, 151000 461000))",
                "{\"success\":false,\"message\":\"Geometry is invalide. Maak valide\"}"},
            {"geen wkt", "Geometry kan niet worden opgeslagen"},
            {"POINT(151200 461200)", "{\"success\":true}"}};
        for (String[] c : cases) {
            MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "gemeente");
            trip.setParameter("bouwplan.id", "1");
            trip.setParameter("geometry", c[0]);
            trip.execute("saveGeometry");
            assertTrue(c[0], trip.getOutputString().replaceAll("\\s", "").contains(c[1].replaceAll("\\s", "")));
        }
        // the point became a 50 m buffer around it
        assertEquals("151200,461200,t", sql("select round(st_x(st_centroid(the_geom))), round(st_y(st_centroid(the_geom))),"
                + " st_area(the_geom) between 7000 and 7854 from bouwplan where id = 1"));
    }

    @Test
    public void onlyTheOwnGemeenteOrProvincieChangesAPlan() throws Exception {
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "regio");
        trip.setParameter("bouwplan.id", "1");
        trip.execute("deletePlan");
        assertEquals(403, trip.getResponse().getStatus());

        trip = save("4", "Per jaar", "Per jaar");
        trip.execute("save");
        assertEquals(403, trip.getResponse().getStatus());

        trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("bouwplan.id", "5");
        trip.setParameter("detailData", "[]");
        trip.execute("saveDetailData");
        assertEquals(403, trip.getResponse().getStatus());
        assertEquals("1,Zeist Noord,2", sql("select (select count(*) from bouwplan where id = 1), (select naam from bouwplan where id = 4),"
                + " (select count(*) from bouwplanvariable where bouwplan = 5)"));

        // the province edits a plan of one of its gemeenten, drawn within that gemeente
        trip = TestSupport.trip(EditActionBean.class, "provincie");
        trip.setParameter("bouwplan.id", "1");
        trip.setParameter("geometry", INSIDE);
        trip.execute("saveGeometry");
        assertTrue(new JSONObject(trip.getOutputString()).getBoolean("success"));
    }

    @Test
    public void detailDataIsReadAndReplaced() throws Exception {
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("bouwplan.id", "1");
        trip.execute("retrieveDetailData");
        JSONObject json = new JSONObject(trip.getOutputString());
        assertTrue(json.getBoolean("success"));
        assertEquals(3, json.getJSONArray("bouwplanvariables").length());

        trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("bouwplan.id", "1");
        trip.setParameter("detailData", "[{\"year\":2030,\"gepland\":9}]");
        trip.execute("saveDetailData");
        assertEquals("2030,9", sql("select year, gepland from bouwplanvariable where bouwplan = 1"));

        trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("detailData", "[]");
        trip.execute("saveDetailData");
        assertEquals("Bouwplan nog niet opgeslagen.", new JSONObject(trip.getOutputString()).getString("message"));
    }

    @Test
    public void deletePlanRemovesItEverywhere() throws Exception {
        TestSupport.trip(SolrActionBean.class, null).execute("add");
        assertEquals(1, indexed("1"));
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("bouwplan.id", "1");
        trip.execute("deletePlan");
        assertTrue(trip.getRedirectUrl().contains("Search.action"));
        assertEquals("0,0,0", sql("select (select count(*) from bouwplan where id = 1), (select count(*) from bouwplanvariable where bouwplan = 1),"
                + " (select count(*) from bouwplanadditionalvariable where bouwplanid = 1)"));
        assertEquals(0, indexed("1"));
    }

    @Test
    public void filterGemeentesIgnoresCase() throws Exception {
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("gemeente", "aMeR");
        trip.execute("filterGemeentes");
        assertEquals("[\"Amersfoort\"]", trip.getOutputString());

        trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("gemeente", "xyz");
        trip.execute("filterGemeentes");
        assertEquals("[]", trip.getOutputString());
    }
}
