/*
 * Opens the search page through SearchActionBean as anonymous and fixture users. It checks the
 * gemeente and regio lists, the facets, the initial map extent, the handling of right and wrong
 * credentials, and which plan ids are found at a map coordinate. The database is reset only once
 * for the class, since no test here writes.
 */
package nl.b3p.pzh.rwbp.stripes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.stripes.mock.MockRoundtrip;

import nl.b3p.pzh.rwbp.TestSupport;
import nl.b3p.pzh.rwbp.entity.Gemeente;
import nl.b3p.pzh.rwbp.entity.Regio;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchActionBeanTest {

    @BeforeClass
    public static void data() throws Exception {
        TestSupport.resetDatabase();
    }

    /**
     * Keeps the bean's order, so comparing the list's string form also checks that the gemeenten
     * come sorted.
     */
    private static List<String> gemeenten(SearchActionBean bean) {
        List<String> names = new ArrayList<String>();
        for (Gemeente g : bean.getGemeentes()) {
            names.add(g.getNaam());
        }
        return names;
    }

    @Test
    public void anonymousSeesAllGemeentenAndRegios() throws Exception {
        MockRoundtrip trip = TestSupport.trip(SearchActionBean.class, null);
        trip.execute();
        SearchActionBean bean = trip.getActionBean(SearchActionBean.class);
        assertEquals("/WEB-INF/jsp/search.jsp", trip.getForwardUrl());
        assertNull(bean.getGebruiker());
        assertEquals("[Amersfoort, Houten, Zeist]", gemeenten(bean).toString());
        assertEquals(1, bean.getRegios().size());

        trip = TestSupport.trip(SearchActionBean.class, null);
        trip.setParameter("provincie", "Utrecht");
        trip.execute();
        assertEquals("[Amersfoort, Houten, Zeist]", gemeenten(trip.getActionBean(SearchActionBean.class)).toString());
    }

    @Test
    public void gemeenteUserGetsProvinceListsFacetsAndOwnExtent() throws Exception {
        MockRoundtrip trip = TestSupport.trip(SearchActionBean.class, "gemeente");
        trip.execute();
        SearchActionBean bean = trip.getActionBean(SearchActionBean.class);
        assertEquals("gemeente", bean.getGebruiker().getName());
        assertEquals(3, bean.getGemeentes().size());
        assertEquals("Regio Oost", ((Regio) bean.getRegios().get(0)).getNaam());
        assertEquals(2, bean.getFacets().split(",").length);
        JSONObject extent = new JSONObject(bean.getInitialExtent());
        com.vividsolutions.jts.geom.Envelope e = bean.getGebruiker().getGemeente().getTheGeom().getEnvelopeInternal();
        assertEquals(e.getMinX(), extent.getDouble("minx"), 0.001);
        assertEquals(e.getMaxY(), extent.getDouble("maxy"), 0.001);
    }

    @Test
    public void filterGemeenteGivesTheGemeentenOfTheRegios() throws Exception {
        MockRoundtrip trip = TestSupport.trip(SearchActionBean.class, null);
        trip.setParameter("regio", "Regio Oost,Geen regio");
        trip.execute("filterGemeente");
        assertEquals("[\"Amersfoort\",\"Zeist\"]", trip.getOutputString());

        trip = TestSupport.trip(SearchActionBean.class, null);
        trip.setParameter("regio", "Regio Oost");
        trip.setParameter("provincie", "Utrecht");
        trip.execute("filterGemeente");
        assertEquals("[\"Amersfoort\",\"Zeist\"]", trip.getOutputString());
    }

    @Test
    public void signIn() throws Exception {
        MockRoundtrip trip = TestSupport.trip(SearchActionBean.class, "provincie");
        trip.execute();
        assertEquals("provincie", trip.getActionBean(SearchActionBean.class).getGebruiker().getName());

        trip = TestSupport.trip(SearchActionBean.class, "gemeente", "fout");
        trip.execute();
        assertEquals(401, trip.getResponse().getStatus());

        trip = TestSupport.trip(AdminFieldsActionBean.class, null);
        trip.execute();
        assertEquals(401, trip.getResponse().getStatus());
        assertTrue(trip.getResponse().containsHeader("WWW-Authenticate"));
    }

    /**
     * Returns the raw JSON array of plan ids found at x, y for the given user.
     */
    private static String idsAt(String user, String x, String y) throws Exception {
        MockRoundtrip trip = TestSupport.trip(SearchActionBean.class, user);
        trip.setParameter("x", x);
        trip.setParameter("y", y);
        trip.execute("getBouwplanIdsByCoord");
        return trip.getOutputString();
    }

    @Test
    public void plansAtAPointFollowTheVisibilityRules() throws Exception {
        // plans 1 (Openbaar) and 2 (Alleen gemeente, Amersfoort) overlap here
        assertEquals("[1]", idsAt(null, "153500", "463500"));
        assertEquals("[1,2]", idsAt("gemeente", "153500", "463500"));
        // The provincie user does not get plan 2, which is for its gemeente only.
        assertEquals("[1]", idsAt("provincie", "153500", "463500"));
        // plan 3 has statusproject 13
        assertEquals("[]", idsAt("gemeente", "156500", "466500"));
    }
}
