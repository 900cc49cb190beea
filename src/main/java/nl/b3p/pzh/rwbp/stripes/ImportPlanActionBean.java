/*
 * Handles uploads of building plans. The upload's content type picks an XML or shape parser, and
 * each parsed plan is checked against the logged-in user's rights, given a municipality, clipped
 * to fit, and persisted. A plan that fails with a BouwplanException is reported and skipped, while
 * any other failure aborts the whole upload and rolls the transaction back. hasImportRights and
 * importPlan both find a plan's municipality the same way: by spatial intersection, keeping the
 * one with the largest overlap. correctGeometry does the clipping. Plans are indexed only after
 * the single commit.
 */
package nl.b3p.pzh.rwbp.stripes;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.xml.bind.JAXBException;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.DontValidate;
import net.sourceforge.stripes.action.FileBean;
import net.sourceforge.stripes.action.ForwardResolution;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.SimpleMessage;
import net.sourceforge.stripes.action.StrictBinding;
import net.sourceforge.stripes.validation.SimpleError;
import net.sourceforge.stripes.validation.Validate;

import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.BouwplanVariable;
import nl.b3p.pzh.rwbp.entity.Gebruiker;
import nl.b3p.pzh.rwbp.entity.Gemeente;
import nl.b3p.pzh.rwbp.parse.BouwplanException;
import nl.b3p.pzh.rwbp.parse.Parser;
import nl.b3p.pzh.rwbp.parse.ShapeParser;
import nl.b3p.pzh.rwbp.parse.XMLParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernatespatial.criterion.SpatialRestrictions;
import org.stripesstuff.stripersist.Stripersist;

@StrictBinding
public class ImportPlanActionBean extends ViewerActionBean {

    private static final Log log = LogFactory.getLog(ImportPlanActionBean.class);
    /**
     * Every handler, on success or failure, forwards back to this page.
     */
    private String JSP = "/WEB-INF/jsp/importplan.jsp";
    @Validate
    private FileBean upload;

    /**
     * Validation is skipped for this event, so a request without a file reaches the null check and
     * ends with the "Geen plan gevonden" message.
     */
    @DontValidate
    public Resolution importPlan() throws IOException, JAXBException, Exception {
        if (upload != null) {
            // Counts only plans that passed every check and were persisted; it is reported after
            // the commit.
            Integer stored = 0;
            Parser parser = null;
            EntityManager em = Stripersist.getEntityManager();
            String contentType = upload.getContentType();
            // The content type alone picks the parser: plain XML goes to XMLParser, and zip types
            // as well as generic application/octet-stream go to ShapeParser. Any other type
            // returns before parsing starts or the transaction is used.
            if (contentType.equalsIgnoreCase("text/xml")) {
                parser = new XMLParser();
            } else if (contentType.equalsIgnoreCase("application/zip")
                    || contentType.equalsIgnoreCase("application/x-zip-compressed")
                    || contentType.equalsIgnoreCase("application/octet-stream")) {
                parser = new ShapeParser();
            } else {
                getContext().getMessages().add(new SimpleError("Bestandsformaat wordt niet ondersteund: " + contentType));
                log.error("Error tijdens importeren plannen Bestandsformaat wordt niet ondersteund: " + contentType);
                return new ForwardResolution(JSP);
            }
            try {
                // gebruiker is the logged-in user inherited from the base class; it is passed to
                // the parser and later becomes the owner of each plan.
                List<Bouwplan> bouwplan = parser.parse(upload.getInputStream(), gebruiker);
                List<Bouwplan> geimporteerd = new ArrayList();
                for (Bouwplan b : bouwplan) {
                    // This per-plan try lets a BouwplanException reject one plan while the loop
                    // goes on with the next.
                    try {

                        if (!hasImportRights(b, gebruiker)) {
                            throw new BouwplanException("U heeft geen rechten om dit plan te importeren");
                        }
                        // The area the user may import into: province users get their province
                        // geometry, and municipality users get their municipality's geometry.
                        // Municipality users are also rejected when the plan names a different
                        // municipality.
                        Geometry gebruikerGeom;
                        if (gebruiker.getProvincie() != null) {
                            gebruikerGeom = gebruiker.getProvincie().getTheGeom();
                        } else if (gebruiker.getGemeente() != null && b.getGemeente() != null
                                && !b.getGemeente().getId().equals(gebruiker.getGemeente().getId())) {
                            throw new BouwplanException("U heeft geen rechten om dit plan te importeren");
                        } else if (gebruiker.getGemeente() == null) {
                            throw new BouwplanException("U moet een ingelogd zijn als gemeente om dit plan in te lezen");
                        } else {
                            gebruikerGeom = gebruiker.getGemeente().getTheGeom();
                        }

                        b.setGebruiker(gebruiker);
                        // A municipality user's own municipality fills a missing one. Otherwise a
                        // plan with geometry but no municipality gets one from a spatial query on
                        // the joined gemeenteGeom geometry.
                        if (gebruiker.getGemeente() != null && b.getGemeente() == null) {
                            b.setGemeente(gebruiker.getGemeente());
                        } else if (b.getGemeente() == null && b.getThe_geom() != null) {
                            Session sess = (Session) em.getDelegate();

                            Criteria criteria = sess.createCriteria(Gemeente.class);
                            criteria.createCriteria("gemeenteGeom")
                                    .add(Restrictions.isNotNull("theGeom"))
                                    .add(SpatialRestrictions.intersects("theGeom", b.getThe_geom()));
                            List<Gemeente> intersectingGemeente = criteria.list();

                            // With several candidates, the one with the largest intersection area
                            // wins, and ties keep the earlier one because the test is strictly
                            // greater. For example, overlaps of 50 and 200 pick the second, and
                            // the plan is then clipped to it.
                            if (intersectingGemeente.size() > 1) {
                                Gemeente gemeente = null;
                                for (Gemeente g : intersectingGemeente) {
                                    if (gemeente == null) {
                                        gemeente = g;
                                    } else {
                                        double gemeenteOverlap = gemeente.getTheGeom().intersection(b.getThe_geom()).getArea();
                                        double gOverlap = g.getTheGeom().intersection(b.getThe_geom()).getArea();
                                        if (gOverlap > gemeenteOverlap) {
                                            gemeente = g;
                                        }
                                    }
                                }

                                // Areas are rounded only for the message, before and after
                                // clipping, in the units of the plan's coordinate system.
                                long originalArea = Math.round(b.getThe_geom().getArea());
                                b.setGemeente(gemeente);
                                Polygon newGeom = correctGeometry(b.getThe_geom(), gemeente.getTheGeom());
                                b.setThe_geom(newGeom);
                                long newArea = Math.round(b.getThe_geom().getArea());

                                getContext().getMessages().add(new SimpleMessage("Het plan met de naam '" + b.getNaam() + "' valt over "
                                        + "meer dan 1 gemeente. Dit kan komen door teken onnauwkeurigheid. De geometrie van het plan wordt daarom "
                                        + "bijgesneden zodat het past binnen de grenzen van de gemeente waarmee de meeste overlap is. "
                                        + " In dit geval is dat de gemeente '" + gemeente.getNaam() + "'. De oppervlakte van de geometrie is "
                                        + "daarmee verkleind van ±" + originalArea + "m² naar "
                                        + "±" + newArea + "m²"));
                            } else if (intersectingGemeente.size() == 0) {
                                throw new BouwplanException("Het plan valt niet binnen een gemeenten en kan daarom niet ingelezen worden");
                            } else {
                                // Exactly one intersecting municipality is taken as is, with no
                                // clipping at this step.
                                b.setGemeente(intersectingGemeente.get(0));
                            }
                        }
                        // This check runs after any municipality clip, so a plan can be clipped
                        // twice. It is clipped when it only overlaps the user's area and rejected
                        // when it lies wholly outside. Plans without geometry skip the check.
                        if (b.getThe_geom() != null && !gebruikerGeom.contains(b.getThe_geom())) {
                            if (gebruikerGeom.intersects(b.getThe_geom())) {
                                long originalArea = Math.round(b.getThe_geom().getArea());
                                Polygon newGeom = correctGeometry(b.getThe_geom(), gebruikerGeom);
                                b.setThe_geom(newGeom);
                                long newArea = Math.round(b.getThe_geom().getArea());
                                getContext().getMessages().add(new SimpleMessage("Het plan met de naam '" + b.getNaam() + "' ligt niet (geheel) in het gebied waar u rechten op heeft. "
                                        + "De geometrie van het plan wordt daarom bijgesneden zodat het past binnen de grenzen van het gebied waar u rechten op heeft. "
                                        + "Dit kan komen door teken onnauwkeurigheid. De oppervlakte van de geometrie is daarmee verkleind van ±" + originalArea + "m² naar "
                                        + "±" + newArea + "m²"));
                            } else {
                                throw new BouwplanException("Het in te lezen plan ligt geheel buiten "
                                        + " het gebied waar u rechten op heeft en kan daarom niet worden ingelezen");
                            }
                        }
                        // Last guard: any plan that still has no municipality is rejected rather
                        // than persisted.
                        if (b.getGemeente() == null) {
                            throw new BouwplanException("Er is geen gemeente voor het plan gevonden");
                        }

                        // Earlier plans' changes are flushed inside this plan's try. A database
                        // error from that flush is not a BouwplanException, so it aborts the whole
                        // upload.
                        em.flush();
                        em.persist(b);

                        // Each plan variable is persisted on its own after its plan.
                        for (BouwplanVariable bouwplanVariable : b.getBouwplanVariables()) {
                            em.persist(bouwplanVariable);
                        }

                        // The plan is indexed once the transaction has committed.
                        geimporteerd.add(b);

                        stored++;
                    } catch (Exception e) {
                        if (e instanceof BouwplanException) {
                            this.getContext().getValidationErrors().addGlobalError(new SimpleError("Fout bij inladen van plan met de naam: "
                                    + b.getNaam() + ": " + e.getMessage()));
                        } else {
                            throw new Exception("Fout bij inladen van plan met de naam: "
                                    + b.getNaam() + ": " + e.getMessage(), e);
                        }
                    }
                }
                // One commit covers every accepted plan. Nothing is committed if any plan raised a
                // non-BouwplanException.
                em.flush();
                em.getTransaction().commit();
                // Only plans collected in geimporteerd, which passed every check, are sent to the
                // search index. This happens one at a time, outside the transaction.
                for (Bouwplan b : geimporteerd) {
                    SolrActionBean.addSingleBouwplan(b);
                }
                getContext().getMessages().add(new SimpleMessage("Met success "
                        + stored
                        + " plan(nen) geimporteerd"));
            } catch (Exception e) {
                // Parse errors, wrapped per-plan errors and index errors all end here: the message
                // is shown, the error is logged, and the rollback drops every plan of this upload.
                getContext().getMessages().add(new SimpleError(e.getMessage()));
                log.error("Error tijdens importeren plannen", e);
                em.getTransaction().rollback();
            }
        } else {
            getContext().getMessages().add(new SimpleError("Geen plan gevonden"));
        }
        return new ForwardResolution(JSP);
    }

    @DefaultHandler
    public Resolution defaultHandler() {
        return new ForwardResolution(JSP);
    }

    public FileBean getUpload() {
        return upload;
    }

    public void setUpload(FileBean upload) {
        this.upload = upload;
    }

    private String getUniqueKey(Bouwplan b) {
        if (b.getGemeente() != null && b.getGemeente().getNaam() != null && b.getPlanIdentificatie() != null) {
            return b.getGemeente().getNaam() + "_" + b.getPlanIdentificatie();
        } else if (b.getId() != null) {
            return b.getId() + "";
        }
        return null;
    }

    /**
     * Clips the plan to the given area. The result takes the plan's SRID. A MultiPolygon result is
     * cut down to its largest part, for example areas 10, 400 and 30 give the part with 400. Any
     * other geometry type throws a plain Exception, which importPlan treats as fatal for the whole
     * upload.
     */
    private static Polygon correctGeometry(Polygon bouwplanGeom, Geometry gebruikerGeom) throws Exception {
        Geometry g = gebruikerGeom.intersection(bouwplanGeom);
        g.setSRID(bouwplanGeom.getSRID());

        if (g instanceof Polygon) {
            return (Polygon) g;
        } else if (g instanceof MultiPolygon) {
            MultiPolygon mp = (MultiPolygon) g;
            int largestIndex = 0;
            for (int i = 1; i < mp.getNumGeometries(); i++) {
                // The current best part's area is read again on each pass, so the comparison is
                // always against the largest part found so far.
                Double largestArea = mp.getGeometryN(largestIndex).getArea();
                Double thisArea = mp.getGeometryN(i).getArea();
                if (thisArea > largestArea) {
                    largestIndex = i;
                }
            }
            return (Polygon) mp.getGeometryN(largestIndex);
        } else {
            throw new Exception("Geometry past niet binnen gemeente en kan niet worden verkleint. Intersectie met geometry van de gemeente grenzen levert geen (Multi)Polygon op.");
        }
    }

    /**
     * Finds the plan's municipality from its geometry when it has one, using the same
     * largest-overlap rule as importPlan, so the geometry wins over any municipality set on the
     * plan. Without geometry, the plan's own municipality is used. Returns false when the user has
     * neither province nor municipality, or when no municipality is found.
     */
    public static boolean hasImportRights(Bouwplan bouwplan, Gebruiker gebruiker) throws Exception {
        if (gebruiker.getProvincie() == null && gebruiker.getGemeente() == null) {
            return false;
        }
        Gemeente planGemeente = null;
        if (bouwplan.getThe_geom() != null) {
            EntityManager em = Stripersist.getEntityManager();
            Session sess = (Session) em.getDelegate();

            Criteria criteria = sess.createCriteria(Gemeente.class);
            criteria.createCriteria("gemeenteGeom")
                    .add(Restrictions.isNotNull("theGeom"))
                    .add(SpatialRestrictions.intersects("theGeom", bouwplan.getThe_geom()));
            List<Gemeente> intersectingGemeente = criteria.list();
            if (intersectingGemeente.size() > 1) {
                for (Gemeente g : intersectingGemeente) {
                    if (planGemeente == null) {
                        planGemeente = g;
                    } else {
                        double gemeenteOverlap = planGemeente.getTheGeom().intersection(
                                bouwplan.getThe_geom()).getArea();
                        double gOverlap = g.getTheGeom().intersection(bouwplan.getThe_geom()).getArea();
                        if (gOverlap > gemeenteOverlap) {
                            planGemeente = g;
                        }
                    }
                }
            } else if (intersectingGemeente.size() == 0) {
                planGemeente = null;
            } else {
                planGemeente = intersectingGemeente.get(0);
            }
        } else if (bouwplan.getGemeente() != null) {
            planGemeente = bouwplan.getGemeente();
        }

        if (planGemeente == null) {
            return false;
        }

        // A municipality user must match the plan's municipality. A province user must have the
        // municipality lie in their province.
        if (gebruiker.getGemeente() != null && gebruiker.getGemeente().getId() == planGemeente.getId()) {
            return true;
        } else if (gebruiker.getProvincie() != null
                && planGemeente.getProvincie().getId().equals(gebruiker.getProvincie().getId())) {
            return true;
        } else {
            return false;
        }
    }
}
