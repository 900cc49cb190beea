/*
 * Checks a province administrator's management of plan fields through AdminFieldsActionBean. It
 * covers listing, saving optional fields and labels, creating, updating and removing variables,
 * and how a gemeente's edit page then sees them. Each test reloads the example data and adds a
 * second province with a variable of its own, so the tests can check that requests from province 1
 * neither see nor change it. Requests run through the mock application signed in as provincie.
 * Results are checked in the returned JSON or bean state and, through EditActionBeanTest.sql,
 * directly in the database.
 */
package nl.b3p.pzh.rwbp.stripes;

import static nl.b3p.pzh.rwbp.stripes.EditActionBeanTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import net.sourceforge.stripes.controller.StripesConstants;
import net.sourceforge.stripes.mock.MockRoundtrip;

import nl.b3p.pzh.rwbp.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AdminFieldsActionBeanTest {

    @Before
    public void data() throws Exception {
        TestSupport.resetDatabase();
        // a variable of another province
        try (Connection c = DriverManager.getConnection(TestSupport.DB_URL, "rwbp", "password")) {
            // Both inserts go in one execute call; the province row comes first and the variable
            // then points to it with provincieid 2.
            c.createStatement().execute("insert into provincie (id, naam) values (2, 'Gelderland');"
                    + " insert into provincieadditionalvariable (id, provincieid, additional_variable, type, location, maincategory,"
                    + " additionfield, provincefield, label, usedbymunicipalities) values (99, 2, 'Vreemd', 'text', 'algemeen', 'none', false, false, false, true)");
        }
    }

    private static MockRoundtrip admin(String event, String... params) throws Exception {
        MockRoundtrip trip = TestSupport.trip(AdminFieldsActionBean.class, "provincie");
        // params holds name and value pairs in turn; ("variable", "99"), for example, sets
        // variable=99, and an odd count fails on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            trip.setParameter(params[i], params[i + 1]);
        }
        // The event name picks which handler method runs.
        trip.execute(event);
        return trip;
    }

    @Test
    public void viewListsTheProvincesFields() throws Exception {
        MockRoundtrip trip = admin("view");
        AdminFieldsActionBean bean = trip.getActionBean(AdminFieldsActionBean.class);
        assertEquals("/WEB-INF/jsp/admin/fields.jsp", trip.getForwardUrl());
        // The expected counts and ids come from the example data; Vreemd belongs to province 2 and
        // must not appear.
        assertEquals(3, bean.getOptionalVars().size());
        assertEquals(12, bean.getSavedOptVars()[0].intValue());
        assertEquals(8, bean.getOptionalLabelVars().size());
        assertTrue(bean.getVariables().contains("Duurzaamheid") && !bean.getVariables().contains("Vreemd"));
        assertTrue(bean.getLabels().contains("Sociale koop"));
        // The region list starts with an entry of id -1 labelled Gemeentes, the same id the
        // saveVariable tests send in regios.
        assertEquals("[{\"id\":-1,\"label\":\"Gemeentes\"},{\"id\":1,\"label\":\"Regio Oost\"}]", bean.getRegios());
    }

    @Test
    public void saveStoresOptionalFieldsAndLabels() throws Exception {
        MockRoundtrip trip = null;
        // saving twice replaces the labels of the first save
        for (int i = 0; i < 2; i++) {
            trip = TestSupport.trip(AdminFieldsActionBean.class, "provincie");
            // Both saves send optional fields 13 and 14 and a label for variable 1.
            trip.setParameter("savedOptVars", "13", "14");
            trip.setParameter("labelMap[1]", "Koop goedkoop");
            trip.execute("save");
        }
        assertEquals("Opslaan gelukt", ((java.util.List<net.sourceforge.stripes.action.Message>) trip.getRequest()
                .getAttribute(StripesConstants.REQ_ATTR_MESSAGES)).get(0).getMessage(null));
        // After the second save, province 1 has label 1 exactly once with its text, and rows 9,
        // 10, 13 and 14 with null values.
        assertEquals("1,Koop goedkoop;9,null;10,null;13,null;14,null", sql("select variableid, value from provincievariable where provincieid = 1 order by variableid"));
    }

    @Test
    public void saveVariableCreatesAndUpdates() throws Exception {
        // A text variable comes back with its region list exactly as sent, here just -1.
        JSONObject text = new JSONObject(admin("saveVariable", "variableJSON",
                "{\"name\":\"Parkeren\",\"type\":\"text\",\"location\":\"algemeen\",\"regios\":[-1]}").getOutputString());
        assertEquals("Parkeren", text.getString("name"));
        assertEquals("[-1]", text.getJSONArray("regios").toString());

        JSONObject dropdown = new JSONObject(admin("saveVariable", "variableJSON", "{\"name\":\"Energie\",\"type\":\"dropdown\","
                + "\"location\":\"algemeen\",\"values\":[{\"value\":\"A\",\"regios\":[1]},{\"value\":\"B\",\"regios\":[-1]}]}").getOutputString());
        // A dropdown keeps each value with its own regions, so the second value comes back with
        // [-1].
        assertEquals(2, dropdown.getJSONArray("values").length());
        assertEquals("[-1]", dropdown.getJSONArray("values").getJSONObject(1).getJSONArray("regios").toString());

        // value 3 (Gasloos) is dropped: plan 6's choice of it goes too
        JSONObject updated = new JSONObject(admin("saveVariable", "variableJSON", "{\"id\":1,\"name\":\"Duurzaamheid\",\"type\":\"dropdown\","
                + "\"location\":\"algemeen\",\"values\":[{\"id\":1,\"value\":\"BENG\",\"regios\":[1]},{\"id\":2,\"value\":\"NOM\",\"regios\":[1,-1]}]}").getOutputString());
        assertEquals("NOM", updated.getJSONArray("values").getJSONObject(1).getString("value"));
        // Only values 1 and 2 remain for variable 1, and no plan still holds value 3.
        assertEquals("1,2", sql("select string_agg(id::text, ',' order by id) from provincieadditionalvariablevalue where provincieadditionalvariableid = 1"));
        assertEquals("0", sql("select count(*) from bouwplanadditionalvariable where variablevalue = '3'"));

        // Variable 99 belongs to province 2, so updating it as provincie is answered with status
        // 403.
        assertEquals(403, admin("saveVariable", "variableJSON", "{\"id\":99,\"name\":\"X\",\"type\":\"text\",\"location\":\"a\",\"regios\":[-1]}")
                .getResponse().getStatus());
    }

    @Test
    public void saveLabelRecreatesTheLabel() throws Exception {
        // Saving a label under id 3 replaces that row: afterwards no row has id 3, and exactly one
        // row is named Koop1, so the new label received another id.
        JSONObject label = new JSONObject(admin("saveLabel", "variableJSON", "{\"id\":3,\"name\":\"Koop1\",\"type\":\"label\","
                + "\"location\":\"woningen\",\"label\":true,\"values\":[{\"value\":\"Betaalbare koop\",\"regios\":[1,-1]}]}").getOutputString());
        assertTrue(label.getBoolean("label"));
        assertEquals("Betaalbare koop", label.getJSONArray("values").getJSONObject(0).getString("value"));
        assertEquals("0,1", sql("select (select count(*) from provincieadditionalvariable where id = 3),"
                + " (select count(*) from provincieadditionalvariable where additional_variable = 'Koop1')"));
    }

    @Test
    public void removeVariableOnlyForTheOwnProvince() throws Exception {
        // Removing province 2's variable 99 fails with a message, while removing variable 1
        // succeeds and also deletes every plan value stored for it.
        assertEquals("Variable niet verwijderd", new JSONObject(admin("removeVariable", "variable", "99").getOutputString()).getString("message"));
        assertTrue(new JSONObject(admin("removeVariable", "variable", "1").getOutputString()).getBoolean("success"));
        assertEquals("0,0", sql("select (select count(*) from provincieadditionalvariable where id = 1),"
                + " (select count(*) from bouwplanadditionalvariable where variableid = 1)"));
    }

    @Test
    public void editPageOfAGemeenteWithoutRegioGetsTheProvincesFields() throws Exception {
        // Plan 6 is opened for editing as gemeente; its page must show the province's label text,
        // offer Gasloos but not BENG, and include the plan's stored value 3.
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("bouwplan.id", "6");
        trip.execute();
        EditActionBean bean = trip.getActionBean(EditActionBean.class);
        assertEquals("Goedkope koop", new JSONObject(bean.getLabelMapJSON()).getString("Koop1"));
        assertTrue(bean.getVariables().contains("Gasloos") && !bean.getVariables().contains("BENG"));
        assertTrue(bean.getVariableValues().contains("\"value\":\"3\""));
    }
}
