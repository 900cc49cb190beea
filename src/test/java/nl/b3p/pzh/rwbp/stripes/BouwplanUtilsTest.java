/*
 * Checks which of the six fixture plans BouwplanUtils.isAuthorized lets each kind of user see. The
 * visible plan ids are turned into a digit string and compared per user. The database is reset
 * only once for the class, since the test only reads.
 */
package nl.b3p.pzh.rwbp.stripes;

import static org.junit.Assert.assertEquals;

import javax.persistence.EntityManager;

import nl.b3p.pzh.rwbp.TestSupport;
import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.Gebruiker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.stripesstuff.stripersist.Stripersist;

public class BouwplanUtilsTest {

    @BeforeClass
    public static void data() throws Exception {
        TestSupport.resetDatabase();
    }

    /**
     * Looks the user up by gebruikersnaam and passes null for an anonymous visitor;
     * getSingleResult throws unless exactly one row matches. Visible ids are joined without
     * separators, so "136" means plans 1, 3 and 6, which reads unambiguously only while ids stay
     * single digits.
     */
    private static String visible(EntityManager em, String user) {
        Gebruiker g = user == null ? null : em.createQuery("FROM Gebruiker WHERE gebruikersnaam = :n", Gebruiker.class)
                .setParameter("n", user).getSingleResult();
        StringBuilder ids = new StringBuilder();
        for (int id = 1; id <= 6; id++) {
            if (BouwplanUtils.isAuthorized(em.find(Bouwplan.class, id), g)) {
                ids.append(id);
            }
        }
        return ids.toString();
    }

    /**
     * Plans 1 and 6 Openbaar, 2 Alleen gemeente (Amersfoort), 3 Alle ingelogde gebruikers,
     * 4 Gemeente, eigen regio, eigen provincie (Zeist), 5 Gemeente, eigen regio (Zeist).
     */
    @Test
    public void visibilityByLevelAndRole() {
        try {
            EntityManager em = Stripersist.getEntityManager();
            assertEquals("16", visible(em, null));
            assertEquals("123456", visible(em, "gemeente"));
            assertEquals("13456", visible(em, "regio"));
            assertEquals("1346", visible(em, "provincie"));
            assertEquals("136", visible(em, "rijk"));
        } finally {
            // Ends the Stripersist request so the entity manager taken above is released even when
            // an assertion fails.
            Stripersist.requestComplete();
        }
    }
}
