/*
 * Helpers for plans: isAuthorized decides in memory whether a user may see one plan, from the naam
 * of its Gebruikgegevens and the names of its gemeente, regio and provincie; the makeBbox methods
 * turn an envelope into a comma-separated box; getAllIdsFromQuery runs a SearchQuery on the Solr
 * server from SolrInitializer and collects plan ids. Visibility levels are matched as exact
 * strings.
 */
package nl.b3p.pzh.rwbp.stripes;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import nl.b3p.pzh.rwbp.SearchQuery;
import nl.b3p.pzh.rwbp.SolrInitializer;
import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.Gebruiker;
import nl.b3p.pzh.rwbp.entity.Gemeente;
import nl.b3p.pzh.rwbp.entity.Provincie;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;

public class BouwplanUtils {

    /**
     * These must equal the naam values of the Gebruikgegevens rows exactly; a plan with any other
     * naam is visible only to signed-in users with no role.
     */
    private static final String OPENBAAR = "Openbaar";
    private static final String EIGEN_NIVEAU = "Gemeente, eigen regio, eigen provincie";
    private static final String INGELOGD = "Alle ingelogde gebruikers";
    private static final String GEMEENTE = "Alleen gemeente";
    private static final String GEMEENTE_EIGENREGIO = "Gemeente, eigen regio";

    /**
     * The visibility rules of the search (SolrActionBean.getAuthorizedQuery) for one plan: by the
     * naam of its Gebruikgegevens and the role of the user.
     */
    public static boolean isAuthorized(Bouwplan b, Gebruiker g) {
        // A plan without Gebruikgegevens has a null level, which matches none of the constants.
        String niveau = b.getGebruikgegevens() != null ? b.getGebruikgegevens().getNaam() : null;
        if (OPENBAAR.equals(niveau)) {
            return true;
        }
        // Anonymous users only see public plans.
        if (g == null) {
            return false;
        }
        // Names are compared, not ids; a plan without a gemeente has null names and so never
        // passes an own-area rule.
        Gemeente gemeente = b.getGemeente();
        String planGemeente = gemeente != null ? gemeente.getNaam() : null;
        String planRegio = gemeente != null && gemeente.getRegio() != null ? gemeente.getRegio().getNaam() : null;
        String planProvincie = gemeente != null && gemeente.getProvincie() != null ? gemeente.getProvincie().getNaam() : null;
        boolean eigenNiveau = EIGEN_NIVEAU.equals(niveau);
        boolean eigenRegio = GEMEENTE_EIGENREGIO.equals(niveau);

        // The first role found decides, in the order provincie, regio, gemeente, rijk or
        // beheerder, so a user with both a provincie and a gemeente is judged as a provincie user.
        // Example: a provincie user sees an EIGEN_NIVEAU plan only if the plan's gemeente lies in
        // a provincie with the same naam.
        if (g.getProvincie() != null) {
            return INGELOGD.equals(niveau) || (eigenNiveau && g.getProvincie().getNaam().equals(planProvincie));
        } else if (g.getRegio() != null) {
            // A regio user sees EIGEN_NIVEAU and GEMEENTE_EIGENREGIO plans of gemeenten in a regio
            // with the same naam.
            return INGELOGD.equals(niveau) || ((eigenNiveau || eigenRegio) && g.getRegio().getNaam().equals(planRegio));
        } else if (g.getGemeente() != null) {
            // When resolveProvincie gives null, only the gemeente clause can grant access beyond
            // INGELOGD. Both EIGEN_NIVEAU and GEMEENTE_EIGENREGIO plans pass when the plan's
            // provincie has the same naam as the user's.
            Provincie p = g.resolveProvincie();
            return INGELOGD.equals(niveau)
                    || ((GEMEENTE.equals(niveau) || eigenRegio || eigenNiveau) && g.getGemeente().getNaam().equals(planGemeente))
                    || ((eigenNiveau || eigenRegio) && p != null && p.getNaam().equals(planProvincie));
        } else if (g.isRijk() || g.isBeheerder()) {
            // Rijk users and beheerders see, besides public plans, only those open to all
            // signed-in users.
            return INGELOGD.equals(niveau);
        }
        // no role: the search applies no filter either
        return true;
    }

    /**
     * "minx,miny,maxx,maxy" of the plan's geometry, or null without one.
     */
    public static String makeBboxBouwplan(Bouwplan b) {
        // The envelope is in the geometry's own coordinates; no reprojection happens.
        return b.getThe_geom() != null ? makeBbox(b.getThe_geom().getEnvelopeInternal()) : null;
    }

    /**
     * "minx,miny,maxx,maxy" of the user's own area: gemeente, else regio, else provincie.
     */
    public static String makeBbox(Gebruiker g) {
        // The smallest own area is chosen: gemeente before regio before provincie. If the chosen
        // area has no geometry the result is null; the next level is not tried, and a user with
        // none of the three also gets null.
        Geometry area = null;
        if (g.getGemeente() != null) {
            area = g.getGemeente().getTheGeom();
        } else if (g.getRegio() != null) {
            area = g.getRegio().getTheGeom();
        } else if (g.getProvincie() != null) {
            area = g.getProvincie().getTheGeom();
        }
        return area != null ? makeBbox(area.getEnvelopeInternal()) : null;
    }

    private static String makeBbox(Envelope e) {
        // Doubles are concatenated as Java prints them. Example: x from 80000 to 90000 and y from
        // 430000 to 440000 give 80000.0,430000.0,90000.0,440000.0.
        return e.getMinX() + "," + e.getMinY() + "," + e.getMaxX() + "," + e.getMaxY();
    }

    public static QueryResponse getResponse(SolrQuery query) throws SolrServerException {
        // Every query goes to the single server instance that SolrInitializer hands out.
        return SolrInitializer.getServerInstance().query(query);
    }

    /**
     * @return the ids of the first max plans the search finds, from the first result on
     */
    public static List<Integer> getAllIdsFromQuery(SearchQuery sq, int max) throws SolrServerException {
        // Whatever start, rows, fields or facets toQuery set are replaced: the first max results
        // are fetched with only the id field, which keeps the response small.
        SolrQuery query = sq.toQuery();
        query.setStart(0);
        query.setRows(max);
        query.setFields("id");
        query.setFacet(false);

        List<Integer> ids = new ArrayList<Integer>();
        for (SolrDocument doc : getResponse(query).getResults()) {
            // getFieldValue returns an Object whose text is parsed, so both a numeric and a string
            // id field work.
            ids.add(Integer.valueOf(doc.getFieldValue("id").toString()));
        }
        return ids;
    }
}
