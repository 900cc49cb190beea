/*
 * Backs the search page. After request binding, createLists fills the municipality and region
 * lists, the initial map extent and the search facet names. It narrows them to the logged-in
 * user's province, or to a province named in the request when no one is logged in. filterGemeente
 * and getBouwplanIdsByCoord write JSON arrays straight to the response. The first returns
 * municipality names for a comma-separated list of region names; the second returns the ids of
 * plans at a map point that the user is authorized to see.
 */
package nl.b3p.pzh.rwbp.stripes;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.stripes.action.After;
import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.ForwardResolution;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.StrictBinding;
import net.sourceforge.stripes.controller.LifecycleStage;
import net.sourceforge.stripes.validation.Validate;

import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.ConfigurableVariable;
import nl.b3p.pzh.rwbp.entity.Gemeente;
import nl.b3p.pzh.rwbp.entity.Provincie;
import nl.b3p.pzh.rwbp.entity.Regio;
import nl.b3p.pzh.rwbp.entity.VariableType;
import nl.b3p.pzh.rwbp.parse.Parser;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernatespatial.criterion.SpatialRestrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.stripesstuff.stripersist.Stripersist;

@StrictBinding
public class SearchActionBean extends ViewerActionBean {

    private static final Log log = LogFactory.getLog(SearchActionBean.class);
    @Validate
    private String provincie;
    @Validate
    private String regio;
    @Validate
    private String geom;
    @Validate
    private String x;
    @Validate
    private String y;
    /**
     * Points built by this factory carry Parser.SRID as their SRID.
     */
    private GeometryFactory geoFact = new GeometryFactory(new PrecisionModel(), Parser.SRID);
    private List<Regio> regios = new ArrayList();
    private List<Gemeente> gemeentes = new ArrayList();
    /**
     * Comma-joined facet names; stays empty for anonymous visitors.
     */
    private String facets = "";
    /**
     * JSON text with minx, miny, maxx and maxy, or null when no bounding box was found.
     */
    private String initialExtent;

    @DefaultHandler
    public Resolution searchdefault() {
        return new ForwardResolution("/WEB-INF/jsp/search.jsp");
    }

    /**
     * Runs after binding for every event, so the JSON handlers see its results too. For a
     * logged-in user it replaces the bound provincie and regio with the user's own values before
     * any handler runs.
     */
    @After(stages = LifecycleStage.BindingAndValidation)
    public void createLists() throws JSONException {
        EntityManager em = Stripersist.getEntityManager();
        if (gebruiker != null) {
            this.facets = getFacetsForUser();
            Provincie p = gebruiker.resolveProvincie();

            // The most specific area wins because each later branch overwrites bbox: province,
            // then region, then municipality.
            Envelope bbox = null;
            if (gebruiker.getProvincie() != null) {
                bbox = gebruiker.getProvincie().getTheGeom().getEnvelopeInternal();
                this.provincie = p.getNaam();
            }
            if (gebruiker.getRegio() != null) {
                this.regio = gebruiker.getRegio().getNaam();
                bbox = gebruiker.getRegio().getTheGeom().getEnvelopeInternal();
            }
            if (gebruiker.getGemeente() != null) {
                bbox = gebruiker.getGemeente().getGemeenteGeom().getTheGeom().getEnvelopeInternal();
            }
            if (bbox != null) {
                this.initialExtent = getExtent(bbox).toString();
            }

            // Lists use resolveProvincie, so users tied only to a region or municipality still get
            // their province's municipalities and regions.
            this.gemeentes = em.createQuery("FROM Gemeente where provincie = :provincie order by naam")
                    .setParameter("provincie", p).getResultList();

            this.regios = em.createQuery("select r from Regio r join r.provincie p where p = :provincie order by r.naam")
                    .setParameter("provincie", p).getResultList();
        } else {

            if (this.provincie != null) {
                try {
                    // A province name that does not give exactly one result is silently ignored,
                    // and the code falls through to the full lists below.
                    Provincie p = em.createQuery("FROM Provincie where naam = :name", Provincie.class)
                            .setParameter("name", this.provincie).getSingleResult();
                    gemeentes = em.createQuery("FROM Gemeente where provincie = :provincie order by naam")
                            .setParameter("provincie", p).getResultList();

                    regios = em.createQuery("select r from Regio r join r.provincie p where p = :provincie order by r.naam")
                            .setParameter("provincie", p).getResultList();
                } catch (Exception e) {
                    /* do nothing */
                }
            }
            // Also taken when the named province exists but has no municipalities, so the page
            // never gets an empty municipality list from this branch.
            if (gemeentes.isEmpty()) {
                gemeentes = em.createQuery("FROM Gemeente order by naam")
                        .getResultList();

                regios = em.createQuery("from Regio order by naam")
                        .getResultList();
            }
        }
    }

    /**
     * Requires regio. The names are split on commas without trimming, so "A, B" looks for " B".
     * For logged-in users with a region, regio and provincie already hold the user's values by the
     * time this runs.
     */
    public Resolution filterGemeente() {

        EntityManager em = Stripersist.getEntityManager();

        Provincie p = null;

        List regioList = Arrays.asList(regio.split(","));
        List<Regio> rs;

        if (this.provincie != null) {
            p = em.createQuery("FROM Provincie where naam = :name", Provincie.class)
                    .setParameter("name", this.provincie).getSingleResult();
            rs = em.createQuery("select r from Regio r join r.provincie p where p = :provincie and r.naam in :regio order by r.naam", Regio.class)
                    .setParameter("provincie", p)
                    .setParameter("regio", regioList)
                    .getResultList();
        } else {
            rs = em.createQuery("select r from Regio r where r.naam in :regio order by r.naam", Regio.class)
                    .setParameter("regio", regioList)
                    .getResultList();
        }

        // When no region matched, no municipality query runs and an empty JSON array is returned.
        gemeentes = rs.isEmpty() ? new ArrayList<Gemeente>() : em.createQuery("FROM Gemeente where regio in :regio order by naam")
                .setParameter("regio", rs)
                .getResultList();

        final JSONArray ar = new JSONArray();
        for (Gemeente gemeente : gemeentes) {
            ar.put(gemeente.getNaam());
        }
        return new StreamingResolution("application/json") {
            public void stream(HttpServletResponse response) throws Exception {
                response.getWriter().print(ar.toString());
            }
        };
    }

    /**
     * Copies the envelope's corners into a JSON object; for example, an envelope from (1,2) to
     * (3,4) gives {"minx":1,"miny":2,"maxx":3,"maxy":4}.
     */
    private JSONObject getExtent(Envelope e) throws JSONException {
        JSONObject extent = new JSONObject();
        extent.put("minx", e.getMinX());
        extent.put("miny", e.getMinY());
        extent.put("maxx", e.getMaxX());
        extent.put("maxy", e.getMaxY());

        return extent;
    }

    public Resolution close() {
        return new ForwardResolution("/WEB-INF/jsp/search.jsp");
    }

    /**
     * Finds plans whose geometry contains or touches the point, leaving out rows with
     * statusprojectid 13, and keeps only those BouwplanUtils.isAuthorized allows for the current
     * user, which may be null. Only the ids are returned.
     */
    public Resolution getBouwplanIdsByCoord() {

        // These locals shadow the bound string fields. A missing or non-numeric value throws here,
        // before any query runs.
        final Double x = new Double(this.x);
        final Double y = new Double(this.y);

        Point point = geoFact.createPoint(new Coordinate(x, y));
        EntityManager em = Stripersist.getEntityManager();

        Session sess = (Session) em.getDelegate();

        Criteria criteria = sess.createCriteria(Bouwplan.class);
        criteria.add(Restrictions.isNotNull("the_geom"));
        criteria.add(SpatialRestrictions.intersects("the_geom", point));
        criteria.add(Restrictions.sqlRestriction("statusprojectid <> 13"));

        List<Bouwplan> geselecteerdePlannenAll = criteria.list();

        Iterator<Bouwplan> it = geselecteerdePlannenAll.iterator();
        final JSONArray validBouwplannen = new JSONArray();

        while (it.hasNext()) {
            Bouwplan b = it.next();
            if (BouwplanUtils.isAuthorized(b, gebruiker)) {
                validBouwplannen.put(b.getId());
            }
        }

        return new StreamingResolution("application/json") {
            public void stream(HttpServletResponse response) throws Exception {
                response.getWriter().print(validBouwplannen.toString());
            }
        };
    }

    /**
     * Takes every SEARCH-type configurable variable, then keeps the names of those linked to the
     * user's province through ProvincieVariable. The names are joined with commas, for example
     * ["a","b"] gives "a,b".
     */
    private String getFacetsForUser() {
        EntityManager em = Stripersist.getEntityManager();
        Provincie p = gebruiker.resolveProvincie();

        List<ConfigurableVariable> vars = em.createQuery("FROM ConfigurableVariable WHERE type = :type")
                .setParameter("type", VariableType.SEARCH)
                .getResultList();

        List<String> facetsList = em.createQuery(
                "select variable.name FROM ProvincieVariable WHERE variable in :vars and provincie = :provincie")
                .setParameter("vars", vars)
                .setParameter("provincie", p).getResultList();

        return StringUtils.join(facetsList, ",");
    }

    public String getProvincie() {
        return provincie;
    }

    public void setProvincie(String provincie) {
        this.provincie = provincie;
    }

    public String getGeom() {
        return geom;
    }

    public void setGeom(String geom) {
        this.geom = geom;
    }

    // <editor-fold defaultstate="collapsed" desc="Getters & Setters">  
    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    /**
     * Read by the page; createLists sets it only for logged-in users.
     */
    public String getFacets() {
        return facets;
    }

    public void setFacets(String facets) {
        this.facets = facets;
    }

    /**
     * @return the regios
     */
    public List<Regio> getRegios() {
        return regios;
    }

    /**
     * @param regios the regios to set
     */
    public void setRegios(List<Regio> regios) {
        this.regios = regios;
    }

    /**
     * @return the gemeentes
     */
    public List<Gemeente> getGemeentes() {
        return gemeentes;
    }

    /**
     * @param gemeentes the gemeentes to set
     */
    public void setGemeentes(List<Gemeente> gemeentes) {
        this.gemeentes = gemeentes;
    }

    /**
     * @return the regio
     */
    public String getRegio() {
        return regio;
    }

    /**
     * @param regio the regio to set
     */
    public void setRegio(String regio) {
        this.regio = regio;
    }

    /**
     * Built by createLists from the user's province, region or municipality; null for anonymous
     * visitors.
     */
    public String getInitialExtent() {
        return initialExtent;
    }

    public void setInitialExtent(String initialExtent) {
        this.initialExtent = initialExtent;
    }
    // </editor-fold>

}
