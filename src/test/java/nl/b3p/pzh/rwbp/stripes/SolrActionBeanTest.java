/*
 * Rebuilds the Solr index from the freshly reset database before every test by running
 * SolrActionBean's add event. Searches as different users then check which ids come back, totals,
 * facets, paging, the extent and the search echoed in the answer. Further tests cover repeating a
 * session's earlier search and removing documents. Finally they check the SLD that
 * SldFilterActionBean builds from the sldKey a search returns.
 */
package nl.b3p.pzh.rwbp.stripes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sourceforge.stripes.mock.MockHttpSession;
import net.sourceforge.stripes.mock.MockRoundtrip;

import nl.b3p.pzh.rwbp.TestSupport;
import nl.b3p.pzh.rwbp.stripes.sld.SldFilterActionBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SolrActionBeanTest {

    @Before
    public void index() throws Exception {
        TestSupport.resetDatabase();
        TestSupport.trip(SolrActionBean.class, null).execute("add");
    }

    /**
     * params are name and value pairs; an odd count throws ArrayIndexOutOfBoundsException. The
     * output string is parsed as JSON, so a non-JSON answer fails here.
     */
    private static JSONObject search(String user, String... params) throws Exception {
        MockRoundtrip trip = TestSupport.trip(SolrActionBean.class, user);
        for (int i = 0; i < params.length; i += 2) {
            trip.setParameter(params[i], params[i + 1]);
        }
        trip.execute();
        return new JSONObject(trip.getOutputString());
    }

    /**
     * Plan ids in result order, so comparisons against a list also check the sorting.
     */
    private static List<Integer> ids(JSONObject answer) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        JSONArray results = answer.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            ids.add(results.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    @Test
    public void whatAUserFindsFollowsTheRights() throws Exception {
        // Sorting by id makes the order fixed; the visible sets match those in BouwplanUtilsTest.
        assertEquals(Arrays.asList(1, 6), ids(search(null, "sortField", "id")));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), ids(search("gemeente", "sortField", "id")));
        assertEquals(Arrays.asList(1, 3, 4, 5, 6), ids(search("regio", "sortField", "id")));
        assertEquals(Arrays.asList(1, 3, 4, 6), ids(search("provincie", "sortField", "id")));
        assertEquals(Arrays.asList(1, 3, 6), ids(search("rijk", "sortField", "id")));
    }

    @Test
    public void searchWithTermFacetsAndPages() throws Exception {
        // Three plans match "amersfoort". With start 1 and numResults 1 under naam_sort, only the
        // second one, Soesterkwartier, is returned, while the total still reports 3. The
        // last-change date is formatted dd-mm-yyyy.
        JSONObject answer = search("gemeente", "term", "amersfoort", "facet", "gemeente_facet,plantype_facet",
                "facetQuery", "gemeente_facet:\"Amersfoort\"", "sortField", "naam_sort", "start", "1", "numResults", "1");
        assertTrue(answer.getBoolean("success"));
        assertEquals(3, answer.getInt("total"));
        assertEquals(1, answer.getJSONArray("results").length());
        JSONObject plan = answer.getJSONArray("results").getJSONObject(0);
        assertEquals("Soesterkwartier", plan.getString("naam"));
        assertTrue(plan.getString("datumlaatstewijziging").matches("\\d\\d-\\d\\d-\\d{4}"));
        JSONObject gemeenten = answer.getJSONArray("facets").getJSONObject(0);
        assertEquals("Gemeente", gemeenten.getString("label"));
        assertEquals("Amersfoort", gemeenten.getJSONArray("values").getJSONObject(0).getString("name"));
        assertEquals(3, gemeenten.getJSONArray("values").getJSONObject(0).getInt("count"));
        assertEquals(156000, answer.getJSONObject("extent").getDouble("minx"), 0.001);
        assertEquals("amersfoort", answer.getJSONObject("searchQuery").getString("term"));
        assertEquals(32, answer.getJSONObject("mapVariables").getString("sldKey").length());

        // a search without a term, in naam only
        assertEquals(Arrays.asList(4), ids(search("gemeente", "naam", "zeist noord")));
    }

    @Test
    public void reloadPreviousRepeatsTheSessionsSearch() throws Exception {
        MockHttpSession session = new MockHttpSession(TestSupport.context());
        // Both requests share one MockHttpSession. reloadPrevious makes the second request repeat
        // the stored search (term houten, numResults 5) instead of its own term zeist, which
        // yields plan 6 and numResults 5.
        MockRoundtrip trip = new MockRoundtrip(TestSupport.context(), SolrActionBean.class, session);
        trip.setParameter("term", "houten");
        trip.setParameter("numResults", "5");
        trip.execute();
        trip = new MockRoundtrip(TestSupport.context(), SolrActionBean.class, session);
        trip.setParameter("term", "zeist");
        trip.setParameter("reloadPrevious", "true");
        trip.execute();
        JSONObject answer = new JSONObject(trip.getOutputString());
        assertEquals(Arrays.asList(6), ids(answer));
        assertEquals(5, answer.getInt("numResults"));
    }

    @Test
    public void indexFollowsRemovals() throws Exception {
        // Plans 1 and 6 are the only ones anonymous users see, so after removing them an anonymous
        // search finds nothing.
        SolrActionBean.removeMultipleBouwplans(Arrays.asList("1", "6"));
        assertEquals(0, search(null).getInt("total"));
    }

    @Test
    public void sldForTheFoundPlans() throws Exception {
        // With numResults 2 and sorting by id, plans 1 and 2 are the shown results, while plan 6
        // is among the found plans but not shown.
        String key = search("gemeente", "sortField", "id", "numResults", "2").getJSONObject("mapVariables").getString("sldKey");
        MockRoundtrip trip = TestSupport.trip(SldFilterActionBean.class, null);
        trip.setParameter("sldkey", key);
        trip.execute();
        String sld = trip.getOutputString();
        assertTrue(sld, sld.contains("<Name>bouwplan_openbaar</Name>") && sld.contains("<Name>bouwplan_gemeente</Name>"));
        // shown plans get a rule with a label in their plan type's colour, the other found plans a plain one
        assertTrue(sld, sld.matches(".*<Literal>1</Literal>.*<CssParameter name=\"fill\">#FF0000<.*<TextSymbolizer>.*"));
        assertTrue(sld, sld.matches(".*<Literal>2</Literal>.*<CssParameter name=\"fill\">#0000FF<.*"));
        assertTrue(sld, sld.matches(".*<Literal>6</Literal>.*<CssParameter name=\"stroke\">#000000<.*"));

        // plan 3 (for all logged-in users) is not among the found Zeist plans, so it gets no rule
        key = search("gemeente", "term", "zeist", "numResults", "1").getJSONObject("mapVariables").getString("sldKey");
        trip = TestSupport.trip(SldFilterActionBean.class, null);
        trip.setParameter("sldkey", key);
        trip.execute();
        assertFalse(trip.getOutputString(), trip.getOutputString().contains("<Literal>3</Literal>"));

        trip = TestSupport.trip(SldFilterActionBean.class, null);
        trip.setParameter("sldkey", "onbekend");
        // An unknown key makes execute throw, with a cause whose message contains "Sld niet
        // gevonden"; reaching fail means no exception was thrown.
        try {
            trip.execute();
            fail("unknown key");
        } catch (Exception e) {
            assertTrue(e.getCause().getMessage().contains("Sld niet gevonden"));
        }
    }
}
