package nl.b3p.pzh.rwbp.stripes;

import static org.junit.Assert.assertEquals;

import net.sourceforge.stripes.mock.MockRoundtrip;

import nl.b3p.pzh.rwbp.TestSupport;

import org.junit.Before;
import org.junit.Test;

public class EditActionBeanTest {

    @Before
    public void data() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void filterGemeentesIgnoresCase() throws Exception {
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("gemeente", "aMeR");
        trip.execute("filterGemeentes");
        assertEquals("[\"Amersfoort\"]", trip.getOutputString());

        trip = TestSupport.trip(EditActionBean.class, "gemeente");
        trip.setParameter("gemeente", "e");
        trip.execute("filterGemeentes");
        assertEquals("[\"Amersfoort\",\"Houten\",\"Zeist\"]", trip.getOutputString());
    }
}
