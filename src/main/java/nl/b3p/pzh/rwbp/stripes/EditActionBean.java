/*
 * Stripes action bean for editing one Bouwplan entity through a form page and several JSON and
 * image endpoints. Before binding, createLists loads the choice lists and fetches the plan named
 * by the request's bouwplan.id, so the bound form values land on that managed entity. Save,
 * saveGeometry, saveDetailData and deletePlan first pass checkEditRights, then change the entity
 * and its child rows, commit the transaction from Stripersist.getEntityManager(), and update the
 * Solr index. After every event except bouwplanImage, and again from handleValidationErrors,
 * retrieveVariables fills the variable, label, canEdit and bbox data the page reads. A static map
 * shared across requests caches image settings: createCombineImageSettings adds entries and
 * bouwplanImage looks them up by key.
 */
package nl.b3p.pzh.rwbp.stripes;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.stripes.action.After;
import net.sourceforge.stripes.action.Before;
import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.DontValidate;
import net.sourceforge.stripes.action.ErrorResolution;
import net.sourceforge.stripes.action.ForwardResolution;
import net.sourceforge.stripes.action.RedirectResolution;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.StrictBinding;
import net.sourceforge.stripes.controller.LifecycleStage;
import net.sourceforge.stripes.tag.BeanFirstPopulationStrategy;
import net.sourceforge.stripes.validation.SimpleError;
import net.sourceforge.stripes.validation.Validate;
import net.sourceforge.stripes.validation.ValidateNestedProperties;
import net.sourceforge.stripes.validation.ValidationErrorHandler;
import net.sourceforge.stripes.validation.ValidationErrors;
import net.sourceforge.stripes.validation.ValidationMethod;

import nl.b3p.commons.stripes.CustomPopulationStrategy;
import nl.b3p.imagetool.Bbox;
import nl.b3p.imagetool.CombineImageSettings;
import nl.b3p.imagetool.CombineImagesHandler;
import nl.b3p.imagetool.CombineTMSUrl;
import nl.b3p.imagetool.CombineWmsUrl;
import nl.b3p.imagetool.ImageTool;
import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.BouwplanAdditionalVariable;
import nl.b3p.pzh.rwbp.entity.BouwplanVariable;
import nl.b3p.pzh.rwbp.entity.Gebruikgegevens;
import nl.b3p.pzh.rwbp.entity.Gemeente;
import nl.b3p.pzh.rwbp.entity.Ontwikkelaartype;
import nl.b3p.pzh.rwbp.entity.Plantype;
import nl.b3p.pzh.rwbp.entity.Provincie;
import nl.b3p.pzh.rwbp.entity.ProvincieAdditionalVariable;
import nl.b3p.pzh.rwbp.entity.ProvincieAdditionalVariableValue;
import nl.b3p.pzh.rwbp.entity.ProvincieVariable;
import nl.b3p.pzh.rwbp.entity.Regio;
import nl.b3p.pzh.rwbp.entity.Statusplanologisch;
import nl.b3p.pzh.rwbp.entity.Statusproject;
import nl.b3p.pzh.rwbp.entity.VariableType;
import nl.b3p.pzh.rwbp.entity.Woonmilieu;
import nl.b3p.pzh.rwbp.parse.Parser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.stripesstuff.stripersist.Stripersist;

/**
 * The bean to edit the bouwplans.
 */
@StrictBinding
@CustomPopulationStrategy(BeanFirstPopulationStrategy.class)
public class EditActionBean extends ViewerActionBean implements ValidationErrorHandler {

    private static final Log log = LogFactory.getLog(EditActionBean.class);
    /**
     * The nested rules apply only to the save event, so the JSON and image handlers bind without
     * the required-field checks. createLists assigns this field from the database before binding
     * runs, so bouwplan.* parameters overwrite properties of the managed entity and commit writes
     * them without a merge.
     */
    @Validate
    @ValidateNestedProperties(value = {
        @Validate(field = "id", on = {"save"}),
        @Validate(field = "naam", required = true, maxlength = 255, on = {"save"}),
        @Validate(field = "referentienummer", maxlength = 255, on = {"save"}),
        @Validate(field = "masterplan", maxlength = 255, on = {"save"}),
        @Validate(field = "bestemmingsplannaam", maxlength = 255, on = {"save"}),
        @Validate(field = "plantype", maxlength = 255, required = true, on = {"save"}),
        @Validate(field = "imronummer", maxlength = 255, on = {"save"}),
        @Validate(field = "ontwikkelaartype", on = {"save"}),
        @Validate(field = "statusproject", required = true, on = {"save"}),
        @Validate(field = "woonmilieu", on = {"save"}),
        @Validate(field = "woonmilieuabf14", on = {"save"}),
        @Validate(field = "statusplanologisch", required = true, on = {"save"}),
        @Validate(field = "gebruikgegevens", required = true, on = {"save"}),
        @Validate(field = "ontwikkelaar_namelijk", on = {"save"}),
        @Validate(field = "jaar_eerste_oplevering", required = true, on = {"save"}),
        @Validate(field = "jaar_laatste_oplevering", required = true, on = {"save"}),
        @Validate(field = "restcapaciteit", required = true, on = {"save"}),
        @Validate(field = "totaalcapaciteit", required = true, on = {"save"}),
        @Validate(field = "gerealiseerdecapaciteit", required = true, on = {"save"}),
        @Validate(field = "resterendesloop", on = {"save"}),
        @Validate(field = "totaalsloop", required = true, on = {"save"}),
        @Validate(field = "gerealiseerdesloop", required = true, on = {"save"}),
        @Validate(field = "koop1", on = {"save"}),
        @Validate(field = "koop2", on = {"save"}),
        @Validate(field = "koop3", on = {"save"}),
        @Validate(field = "koop4", on = {"save"}),
        @Validate(field = "koopprijsonbekend", on = {"save"}),
        @Validate(field = "kooptotaal", on = {"save"}),
        @Validate(field = "huur1", on = {"save"}),
        @Validate(field = "huur2", on = {"save"}),
        @Validate(field = "huur3", on = {"save"}),
        @Validate(field = "huur4", on = {"save"}),
        @Validate(field = "huurprijsonbekend", on = {"save"}),
        @Validate(field = "huurtotaal", on = {"save"}),
        @Validate(field = "eensgezins", on = {"save"}),
        @Validate(field = "meergezins", on = {"save"}),
        @Validate(field = "woningtypeonbekend", on = {"save"}),
        @Validate(field = "knelpunten", on = {"save"}),
        @Validate(field = "opmerkingen", on = {"save"}),
        @Validate(field = "opmerkingenprive", on = {"save"}),
        @Validate(field = "opmerkingenprovincie", on = {"save"}),
        @Validate(field = "plaatsnaam", on = {"save"}),
        @Validate(field = "detailType", on = {"save"}),
        @Validate(field = "detailTypeSloop", on = {"save"}),
        @Validate(field = "onbekendonbekend", on = {"save"})
    })
    private Bouwplan bouwplan;

    /**
     * Shape drawn by the user, as WKT text. When it is null, no new shape is parsed and any stored
     * the_geom stays in place.
     */
    @Validate
    private String geometry;

    /**
     * Choice lists for the form, replaced by query results in createLists on every request.
     */
    private List<Plantype> plantypes = new ArrayList<>();
    private List<Woonmilieu> woonmilieus = new ArrayList<>();
    private List<Ontwikkelaartype> ontwikkelaartypes = new ArrayList<>();
    private List<Statusplanologisch> statusplanologisch = new ArrayList<>();
    private List<Statusproject> statusprojecten = new ArrayList<>();
    private List<Gebruikgegevens> gebruikgegevens = new ArrayList<>();
    /**
     * Map extent for the page, set in retrieveVariables from the plan's geometry or else from the
     * user.
     */
    private String bbox;

    /**
     * JSON array of per-year BouwplanVariable objects. When it is null, saveDetailData leaves the
     * stored rows alone.
     */
    @Validate(on = {"saveDetailData", "save"})
    private String detailData;

    /**
     * JSON object whose values each carry an "id" of a ProvincieAdditionalVariable and a "value".
     * The keys themselves are not read when saving.
     */
    @Validate
    private String additionalVariables;

    /**
     * Output for the page: stored values as a JSON object keyed by variable id, or "[]" for a plan
     * being added.
     */
    private String variableValues;

    /**
     * Output for the page: JSON array of the additional variables that apply to the municipality,
     * built in retrieveVariables.
     */
    private String variables;

    /**
     * Current calendar year minus two, computed in createLists.
     */
    private int beginYear;

    /**
     * Search text for filterGemeentes, matched case-insensitively anywhere in the name.
     */
    @Validate
    private String gemeente;

    /**
     * Province-configured variables. bpOptionalVariables maps each variable's name to TRUE so the
     * page can test for a name. labelMap holds the label texts and labelMapJSON is the same map as
     * JSON.
     */
    private List<ProvincieVariable> optionalVariables = new ArrayList<>();
    private Map<String, Boolean> bpOptionalVariables = new HashMap<>();
    private Map<String, String> labelMap = new HashMap<>();
    private String labelMapJSON;

    /**
     * Recomputed in retrieveVariables after each event. It only tells the page what to show;
     * checkEditRights enforces the rights on the save and delete events.
     */
    private boolean canEdit = false;

    /**
     * True while a new plan is being created. isAuthorized uses it to allow edit() without a plan,
     * and retrieveVariables uses it to skip loading stored values. save() resets it.
     */
    @Validate
    private boolean add = false;

    /**
     * Image size in pixels for bouwplanImage, 370 by 285 unless the request binds other values.
     */
    @Validate
    private int width = 370;

    @Validate
    private int height = 285;

    /**
     * Lookup key into imageSettings: the decimal hashCode string under which
     * createCombineImageSettings stored an entry.
     */
    @Validate
    private String key;

    /**
     * Static, so all requests and users share it. The insertion-ordered LinkedHashMap drops its
     * oldest entry once a put makes the size 1001, so it holds at most 1000 settings. The
     * synchronized wrapper serialises the individual map calls.
     */
    private static Map<String, CombineImageSettings> imageSettings = Collections.synchronizedMap(new LinkedHashMap<String, CombineImageSettings>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CombineImageSettings> eldest) {
            return size() > 1000;
        }
    });

    /**
     * Shows the edit page only to authorized users and otherwise redirects to the search bean's
     * close event. save() also returns through here, so authorization is checked again once the
     * plan exists.
     */
    @DefaultHandler
    public Resolution edit() {
        boolean authorized = isAuthorized();

        if (!authorized) {
            return new RedirectResolution(SearchActionBean.class, "close");
        }
        return new ForwardResolution("/WEB-INF/jsp/edit.jsp");
    }

    // haal bouwplan detail data op
    public Resolution retrieveDetailData() {
        // Answers with {"success": true, "bouwplanvariables": [...]} built from every stored row
        // of the bound plan. A JSONException instead yields an HTTP 500 error, not a JSON body.
        try {
            JSONObject json = new JSONObject();
            json.put("success", false);

            EntityManager em = Stripersist.getEntityManager();
            // Selects every per-year detail row that belongs to this plan.
            Query q = em.createQuery("FROM BouwplanVariable where bouwplan = :bouwplan", BouwplanVariable.class)
                    .setParameter("bouwplan", bouwplan);
            List<BouwplanVariable> bvs = q.getResultList();
            JSONArray bvArray = new JSONArray();
            for (BouwplanVariable bv : bvs) {
                bvArray.put(bv.toJSON());
            }
            json.put("bouwplanvariables", bvArray);
            json.put("success", true);
            // toString(4) pretty-prints the JSON with four-space indentation.
            return new StreamingResolution("application/json", new StringReader(json.toString(4)));
        } catch (JSONException ex) {
            log.error("Fout met ophalen detail data: ", ex);
            return new ErrorResolution(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Fout bij ophalen detail data");
        }
    }

    // save de geometry.
    public Resolution saveGeometry() {
        // Saves only the shape. parseGeometry fills "success" and "message" in the same JSON
        // object that is returned, so a rejected shape still gets a 200 response with success
        // false. A null geometry returns success false with no message.
        try {
            JSONObject json = new JSONObject();
            json.put("success", false);

            EntityManager em = Stripersist.getEntityManager();
            if (geometry != null) {
                Polygon p = parseGeometry(json);
                // parseGeometry can return an invalid polygon while success stays false, so both
                // conditions must hold before anything is stored.
                if(p != null && json.getBoolean("success")) {
                    bouwplan.setThe_geom(p);
                    // Commits the request's transaction; the change to the managed plan is flushed
                    // as part of the commit.
                    em.getTransaction().commit();
                    // Reindexes after the commit so Solr sees the stored state.
                    SolrActionBean.addSingleBouwplan(bouwplan);
                }
            }
            return new StreamingResolution("application/json", new StringReader(json.toString(4)));
        } catch (JSONException ex) {
            log.error("Fout met opslaan geometrie: ", ex);
            return new ErrorResolution(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Fout met opslaan geometrie");
        }
    }

    // save detail data
    public Resolution saveDetailData() {
        try {
            JSONObject json = new JSONObject();
            json.put("success", false);

            // A plan that is not loaded gets a JSON message with success false, not an HTTP error.
            if (bouwplan == null) {
                json.put("message", "Bouwplan nog niet opgeslagen.");
                return new StreamingResolution("application/json", new StringReader(json.toString(4)));
            }

            EntityManager em = Stripersist.getEntityManager();
            // Replaces all of the plan's detail rows when detailData is non-null. A null
            // detailData leaves them unchanged and still reports success.
            saveDetailData(bouwplan, detailData, em);
            em.getTransaction().commit();

            json.put("success", true);
            return new StreamingResolution("application/json", new StringReader(json.toString(4)));
        } catch (JSONException ex) {
            log.error("Fout met ophalen detail data: ", ex);
            return new ErrorResolution(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Fout bij opslaan detail data");
        }
    }

    public Resolution save() throws JSONException {
        EntityManager em = Stripersist.getEntityManager();
        // Stamps the modification date on every save, including a save that later fails geometry
        // checks and re-renders the page.
        bouwplan.setDatumlaatstewijziging(new Date());
        // Als nieuw plan: toevoegen aan gemeente van gebruiker
        if (bouwplan.getId() == null) {
            bouwplan.setGemeente(gebruiker.getGemeente());
        } else { // Edit plan
            String prevDetailType;
             // get previous detail type for existing bouwplan
            prevDetailType = (String) em.createNativeQuery("Select detail_type from bouwplan where id = :id").setParameter("id", bouwplan.getId()).getSingleResult();

            // When the detail type changed, each old row is removed. Unless sloop detail is "Geen
            // detailplanning voor sloop", a replacement row is first created that keeps only year,
            // sloop and gerealiseerdesloop. For example, a row {year, other fields, sloop 5}
            // becomes {year, sloop 5} with its other fields empty.
            if (!prevDetailType.equals(bouwplan.getDetailType())) { // mismatch 
                // haal alle bouwplan variables op, zet in sloop aparte variable. Verwijder oude bouwplanvariables
                Query q = em.createQuery("FROM BouwplanVariable where bouwplan = :bouwplan", BouwplanVariable.class)
                        .setParameter("bouwplan", bouwplan);
                List<BouwplanVariable> bvs = q.getResultList();
                for (BouwplanVariable bv : bvs) {
                    if(!bouwplan.getDetailTypeSloop().equals("Geen detailplanning voor sloop")) {
                        BouwplanVariable newBv = new BouwplanVariable();
                        newBv.setYear(bv.getYear());
                        newBv.setBouwplan(bouwplan);
                        newBv.setSloop(bv.getSloop());
                        newBv.setGerealiseerdesloop(bv.getGerealiseerdesloop());
                        em.persist(newBv);
                    }
                    em.remove(bv);
                }
            } else if(bouwplan.getDetailType().equals("Geen detailplanning") && bouwplan.getDetailTypeSloop().equals("Geen detailplanning voor sloop")) {
                removeDetailData(bouwplan, em);
            } else {
                // als er alleen nog geen detailplanning sloop.... nulstellen van de sloop waardes i plaats van verwijderen
                if(bouwplan.getDetailTypeSloop().equals("Geen detailplanning voor sloop")) {
                    // haal alle bouwplan variables op, zet sloop en gerealiseerdesloop op null
                    Query q = em.createQuery("FROM BouwplanVariable where bouwplan = :bouwplan", BouwplanVariable.class)
                            .setParameter("bouwplan", bouwplan);
                    List<BouwplanVariable> bvs = q.getResultList();
                    for (BouwplanVariable bv : bvs) {
                        bv.setSloop(null);
                        bv.setGerealiseerdesloop(null);
                        em.persist(bv);
                    }
                }
            }
        }
        // Haal the_geom uit de getekende geometrie
        if (geometry != null) {
            // This JSON object starts without a "success" key, which is why optBoolean (false when
            // the key is absent) is used below rather than getBoolean.
            JSONObject json = new JSONObject();
            Polygon p = parseGeometry(json);
            if (p != null && json.optBoolean("success")) {
                bouwplan.setThe_geom(p);
            } else {
                // Adds the parser's message as a form error and re-renders the page before
                // persist, additional-variable saving and commit run.
                getContext().getValidationErrors().add("Geometrie", new SimpleError(json.getString("message")));
                return edit();
            }
        }
        // Persists before the child rows are written so that a new plan is managed when the
        // additional-variable and detail rows reference it.
        em.persist(bouwplan);
        saveAdditionalVariables();
        saveDetailData(bouwplan, detailData, em);

        // Commits the plan, its additional variables and its detail rows together.
        em.getTransaction().commit();
        SolrActionBean.addSingleBouwplan(bouwplan);
        // Cleared so that retrieveVariables, which runs after this handler, loads the stored
        // values instead of an empty set.
        add = false;

        return edit();
    }

    /**
     * checkEditRights has already run for this event. The Solr entry is removed only after
     * removeBouwplan commits, and the user is sent to the search bean's default handler.
     */
    public Resolution deletePlan() {
        EntityManager em = Stripersist.getEntityManager();
        removeBouwplan(bouwplan, em);

        SolrActionBean.removeSingleBouwplan(bouwplan);
        return new RedirectResolution(SearchActionBean.class);
    }

    /**
     * Removes and commits in one call, so any other pending changes in the same transaction are
     * committed with it.
     */
    public void removeBouwplan(Bouwplan bp, EntityManager em) {
        em.remove(bp);
        em.getTransaction().commit();
    }

    /**
     * Streams a map picture of the plan. A plan with geometry gets a combined TMS and WMS image.
     * Without a plan or geometry, a plain white PNG of width by height is returned.
     */
    public Resolution bouwplanImage() throws Exception {
        if (bouwplan != null && bouwplan.getThe_geom() != null) {
            final CombineImageSettings cis;
            // afbeelding bewaard bij opslaan (geometry == null
            if(key != null && imageSettings.containsKey(key)) {
                cis = imageSettings.get(key);
                cis.setWidth(width);
                cis.setHeight(height);
            } else { // overzicht (nog) niet bewaarde geometrieën tonen
                // Builds fresh settings from the viewer configuration; this call also adds them to
                // imageSettings.
                cis = createCombineImageSettings(bouwplan, getMapserverUrl(), getLayers(), width, height, getHttpRequestParams(), getTmsUrl());
            }

            // The empty content type is passed to the constructor, and the overridden stream
            // writes the bytes straight to the response.
            return new StreamingResolution("") {

                @Override
                public void stream(HttpServletResponse response) throws IOException {
                    OutputStream out = response.getOutputStream();

                    try {
                        // Errors while combining are logged, not returned, and the output stream
                        // is closed either way. A failure therefore yields a truncated or empty
                        // body instead of an error status.
                        CombineImagesHandler.combineImage(out, cis, cis.getMimeType(), 10000);
                    } catch (Exception e) {
                        log.error("Fout maken image:", e);
                    } finally {
                        out.close();
                    }
                }
            };
        }
        // A freshly created image starts transparent, so it is filled white over its whole width
        // by height.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);

        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        return new StreamingResolution("") {

            @Override
            public void stream(HttpServletResponse response) throws IOException {
                OutputStream out = response.getOutputStream();

                try {
                    ImageTool.writeImage(img, "image/png", out);
                } catch (Exception e) {
                    log.error("Fout maken image:", e);
                } finally {
                    out.close();
                }
            }
        };

    }

    /**
     * Create combined image settings with the various layers for a bouwplan.
     *
     * @param bouwplan the bouwplan.
     * @param mapUrl the map url.
     * @param layers the layers.
     * @param width the width for the image.
     * @param height the height of the image.
     * @param httpRequestParams the extra request parameters
     * @param tms the url of the background tiles (TMS)
     * @return the settings, or null when the bouwplan has no bounding box
     * @throws java.lang.Exception
     */
    public static CombineImageSettings createCombineImageSettings(Bouwplan bouwplan,
            String mapUrl, String layers, int width, int height, String httpRequestParams, String tms
    ) throws Exception {
        // The plan's extent as a bbox string. It is null when no extent can be made, and then the
        // method returns null without touching the cache.
        String bbox = BouwplanUtils.makeBboxBouwplan(bouwplan);
        if (bbox == null) {
            // no bounding box
            return null;
        }

        // Chooses the separator for the parameters appended next: "wms" becomes "wms?layers=…",
        // while "wms?map=x" becomes "wms?map=x&layers=…".
        if (mapUrl.contains("?")) {
            mapUrl = mapUrl + "&";
        } else {
            mapUrl = mapUrl + "?";
        }
        // A WMS 1.1.1 GetMap request in EPSG:28992 for exactly the image size and bbox, with
        // httpRequestParams appended last without further encoding.
        mapUrl = mapUrl + "layers=" + layers + "&version=1.1.1&format=image/png&srs=EPSG:28992&request=getmap&service=wms&width=" + width + "&height=" + height + "&bbox=" + bbox + "&" + httpRequestParams;


        CombineImageSettings cis = new CombineImageSettings();
        CombineTMSUrl ctu = new CombineTMSUrl();
        // Fixed tile grid: a service bbox, 256×256 PNG tiles and 16 resolutions, each half the
        // previous one, from 3440.64 down to 0.105.
        ctu.setServiceBbox(new Bbox("-285401.0,22598.0,595401.0,903401.0"));
        ctu.setTileWidth(256);
        ctu.setTileHeight(256);
        ctu.setExtension("png");
        String resolutions = "3440.64,1720.32,860.16,430.08,215.04,107.52,53.76,26.88,13.44,6.72,3.36,1.68,0.84,0.42,0.21,0.105";
        String[] tokens = resolutions.split(",");
        Double[] res = new Double[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            res[i] = new Double(tokens[i]);
        }
        ctu.setResolutions(res);
        ctu.setUrl(tms);
        // The TMS background is added to the settings' URL list before the WMS layer.
        cis.addUrl(ctu);

        CombineWmsUrl cmu = new CombineWmsUrl();
        cmu.setUrl(mapUrl);
        cis.addUrl(cmu);
        cis.setBbox(bbox);
        cis.setHeight(height);
        cis.setWidth(width);
        cis.setSrid(Parser.SRID);
        cis.setMimeType("image/png");

        // The decimal string of hashCode() becomes the key that the page can send back in
        // bouwplanImage's key parameter. An equal hash overwrites the earlier entry.
        imageSettings.put(""+cis.hashCode(), cis);
        return cis;
    }

    /**
     * Geometry should not be null. The contents of bouwplan are not validated
     * themselves.
     */
    @ValidationMethod(on = "save")
    public void handleGeometryValidation() {
        // Save fails only when neither a new WKT string nor a stored geometry exists. An edit that
        // keeps the stored shape passes with a null geometry.
        if (geometry == null && bouwplan.getThe_geom() == null) {
            getContext()
                    .getValidationErrors()
                    .add("Geometrie", new SimpleError("Geometrie mag niet leeg zijn. Teken een geometrie."));
        }

    }

    /**
     * Find the gemeentes. Case insensitive
     *
     * @return
     * @throws JSONException
     */
    public Resolution filterGemeentes() throws JSONException {
        // Uses the Hibernate session behind the JPA EntityManager. ilike with MatchMode.ANYWHERE
        // is a case-insensitive substring match, so "dam" matches any name containing "Dam" or
        // "dam". The names are returned as a JSON array sorted by naam.
        EntityManager em = Stripersist.getEntityManager();
        Session sess = (Session) em.getDelegate();
        Criteria criteria = sess.createCriteria(Gemeente.class);
        criteria.addOrder(Order.asc("naam"));
        criteria.add(Restrictions.ilike("naam", gemeente, MatchMode.ANYWHERE));
        List<Gemeente> gemeentes = criteria.list();
        JSONArray gems = new JSONArray();
        for (Gemeente gem : gemeentes) {
            gems.put(gem.getNaam());
        }
        return new StreamingResolution("application/json", new StringReader(gems.toString()));
    }

    // vul de keuzelijsten en laad het bouwplan uit de request parameter
    @Before(stages = LifecycleStage.BindingAndValidation)
    private void createLists() throws JSONException {
        // Runs before binding and validation on every event, so the lists and the plan are in
        // place before form values are applied.
        EntityManager em = Stripersist.getEntityManager();

        plantypes = em.createQuery("from Plantype order by id").getResultList();
        woonmilieus = em.createQuery("from Woonmilieu order by type").getResultList();
        ontwikkelaartypes = em.createQuery("from Ontwikkelaartype order by id").getResultList();
        statusplanologisch = em.createQuery("from Statusplanologisch order by id").getResultList();
        statusprojecten = em.createQuery("from Statusproject order by volgorde").getResultList();
        gebruikgegevens = em.createQuery("from Gebruikgegevens order by volgorde").getResultList();

        // Read from the raw request because binding has not run yet. A non-numeric value makes
        // Integer.parseInt throw.
        String id = context.getRequest().getParameter("bouwplan.id");
        if (id != null && !id.isEmpty()) {
            Integer idValue = Integer.parseInt(id);
            // find returns null when no row has this id, which leaves bouwplan null.
            bouwplan = em.find(Bouwplan.class, idValue);
        }

        Calendar c = Calendar.getInstance();
        beginYear = c.get(Calendar.YEAR) - 2;
    }

    @DontValidate
    @After(stages = LifecycleStage.EventHandling, on = {"!bouwplanImage"})
    private void retrieveVariables() throws JSONException {
        // Builds the page data: applicable variables, stored values, optional variables, labels,
        // canEdit and bbox. It runs after event handling for every event except bouwplanImage, and
        // handleValidationErrors calls it because Stripes skips the event, and this after-step,
        // when validation fails.
        EntityManager em = Stripersist.getEntityManager();
        // retrieve variables which are linked to municipality
        List<ProvincieAdditionalVariable> vars = null;
        Gemeente gemeente = null;
        // Als nieuw bouwplan, dan is bouwplan.getGemeente null
        if(bouwplan != null && bouwplan.getGemeente() != null) {
            // A new plan has no municipality yet, so the user's municipality is used instead.
            // Either way the municipality must be non-null, because its province is read next.
            gemeente = bouwplan.getGemeente();
        } else {
            gemeente = gebruiker.getGemeente();    
        }
        Provincie p = gemeente.getProvincie();

        // begeleidende gemeentes van regio op invoerformulier bouwplan toont alleen variabelen die voor de regio gelden,
        // als een gemeente lid is van een regio.
        
        if (gemeente.getRegio() != null) {
            // A municipality in a regio sees only non-label variables linked to that regio.
            vars = em.createQuery("select p FROM ProvincieAdditionalVariable p join p.regios r "
                    + "where p.label = false and r.id = :regio "
                    + "order by additional_variable", ProvincieAdditionalVariable.class)
                    .setParameter("regio", gemeente.getRegio().getId()).getResultList();

        } else {
            // gemeentes die geen lid zijn van een regio, toon al de variabelen die voor de provincie gelden.
            vars = em.createQuery("FROM ProvincieAdditionalVariable "
                    + "where label = false and provincie = :provincie and usedByMunicipalities = true "
                    + "order by additional_variable", ProvincieAdditionalVariable.class)
                    .setParameter("provincie", p).getResultList();
        }

        JSONArray ar = new JSONArray();
        for (ProvincieAdditionalVariable var : vars) {
            ar.put(var.toJSON(gemeente));
        }
        variables = ar.toString();

        // Stored values are keyed by the variable id as a string. Rows whose variable is null, for
        // instance saved with an unknown id, are skipped.
        if (bouwplan != null && !add) {
            List<BouwplanAdditionalVariable> values = em.createQuery("FROM BouwplanAdditionalVariable WHERE bouwplan = :bouwplan")
                    .setParameter("bouwplan", bouwplan).getResultList();
            JSONObject valuesObject = new JSONObject();
            for (BouwplanAdditionalVariable var : values) {
                if (var.getVariable() != null) {
                    valuesObject.put(var.getVariable().getId().toString(), var.toJSON());
                }
            }
            variableValues = valuesObject.toString();
        } else {
            // A plan being added, or no plan, gets "[]", an empty JSON array, not an empty object.
            variableValues = new JSONArray().toString();
        }

        // retrieve variables which are had configurable
        optionalVariables = em.createQuery("FROM ProvincieVariable WHERE provincie = :provincie", ProvincieVariable.class).setParameter("provincie", p).getResultList();
        for (ProvincieVariable provincieVariable : optionalVariables) {
            bpOptionalVariables.put(provincieVariable.getVariable().getName(), Boolean.TRUE);
        }

        // retrieve configured label variables
        List<String> optionalLabelVars = em.createQuery("SELECT label FROM ConfigurableVariable WHERE type = :type", String.class).setParameter("type", VariableType.LABEL).getResultList();
        List<ProvincieAdditionalVariable> labelVars = null;
        // Skips the query when no label names are configured, so an empty IN list is never sent to
        // the database.
        if (optionalLabelVars.size() > 0) {
            labelVars = em.createQuery("FROM ProvincieAdditionalVariable WHERE label = true and additional_variable in :vars and provincie = :provincie")
                    .setParameter("vars", optionalLabelVars).setParameter("provincie", p).getResultList();
        } else {
            labelVars = new ArrayList<>();
        }
        labelMap = new HashMap<>();

        // for each configured label, look if there is an label variable for this municipality
        Regio regio = gemeente.getRegio();
        // For each configured label name, the value comes from the province's label variable with
        // that name. Without a regio, a value flagged usedByMunicipalities applies; a value whose
        // regios contain the municipality's regio also applies. A later match overwrites an
        // earlier one.
        for (String optionalLabelVar : optionalLabelVars) {
            String value = null;
            for (ProvincieAdditionalVariable labelVar : labelVars) {
                if (labelVar.getAdditional_variable().equals(optionalLabelVar)) {
                    for (ProvincieAdditionalVariableValue pavv : labelVar.getValues()) {
                        if (regio == null && pavv.isUsedByMunicipalities()) {
                            value = pavv.getValue();
                        }
                        if (pavv.getRegios().contains(gemeente.getRegio())) {
                            value = pavv.getValue();
                        }
                    }
                }
            }
            // Falls back to the name itself, so a label "X" with no matching value maps X→X.
            labelMap.put(optionalLabelVar, value != null ? value : optionalLabelVar);
        }
        labelMapJSON = new JSONObject(labelMap).toString();

        // Without a plan, only a user with no province (and so a municipality user, if any) may
        // edit. With a plan, isEigenBouwplan decides.
        canEdit = gebruiker != null ? gebruiker.getProvincie() == null : false;

        if (bouwplan != null && gebruiker != null) {
            // TODO rekening houden met begeleidende gemeentes!
            canEdit = isEigenBouwplan();
        }

        //bbox.
        if (bouwplan != null && bouwplan.getThe_geom() != null) {
            bbox = BouwplanUtils.makeBboxBouwplan(bouwplan);
        } else if (gebruiker != null) {
            bbox = BouwplanUtils.makeBbox(gebruiker);
        }
    }

    // alleen de gemeente of provincie van het bouwplan mag het wijzigen; een nieuw plan alleen een gemeente
    @Before(stages = LifecycleStage.EventHandling, on = {"save", "saveGeometry", "saveDetailData", "deletePlan"})
    private Resolution checkEditRights() {
        // Returning a Resolution from this before-event step stops the handler, so a refusal
        // answers 403 before any change. A missing plan or id counts as a new plan and needs a
        // user with a municipality; an existing plan must belong to the user's municipality or
        // province.
        boolean allowed = gebruiker != null && (bouwplan == null || bouwplan.getId() == null ? gebruiker.getGemeente() != null : isEigenBouwplan());
        return allowed ? null : new ErrorResolution(HttpServletResponse.SC_FORBIDDEN, "Geen rechten om dit bouwplan te wijzigen");
    }

    // de gebruiker hoort bij de gemeente of de provincie van het bouwplan
    private boolean isEigenBouwplan() {
        // A match on the plan's municipality id or on the province id of that municipality
        // suffices. Both the user and the plan's municipality must be non-null.
        return (gebruiker.getGemeente() != null && gebruiker.getGemeente().getId().equals(bouwplan.getGemeente().getId()))
                || (gebruiker.getProvincie() != null && gebruiker.getProvincie().getId().equals(bouwplan.getGemeente().getProvincie().getId()));
    }

    /**
     * Authorizes an existing plan through BouwplanUtils, or a new plan (add) for users with a
     * municipality. Any other combination gives false, and edit() then redirects.
     */
    private boolean isAuthorized() {
        boolean authorized = false;
        if (bouwplan != null) {
            authorized = BouwplanUtils.isAuthorized(bouwplan, gebruiker);
        } else if (add) {
            authorized = gebruiker != null ? gebruiker.getGemeente() != null : false;
        }
        return authorized;
    }

    /**
     * Parses the geometry field and reports through json: on success it puts "success" true;
     * otherwise it puts a "message". The returned polygon may be non-null while success is false,
     * which is why callers check both.
     */
    private Polygon parseGeometry(JSONObject json) throws JSONException {
        Polygon p = null;

        WKTReader wktreader = new WKTReader(new GeometryFactory(new PrecisionModel(), Parser.SRID));
        Geometry geom = null;

        try {
            geom = wktreader.read(geometry);
            // userfeedback of mag een bouwplan gemaakt worden bij een punt.
            if (geom.getGeometryType().equalsIgnoreCase("Point")) {
                // A point becomes a polygon: buffer radius 50 in the coordinate units, 4 segments
                // per quadrant and end cap style 1, giving a 16-sided approximation of a circle.
                geom = geom.buffer(50, 4, 1);
            }

            Geometry gemeenteGeom = bouwplan.getGemeente().getTheGeom();
            // Checks containment against the plan's municipality geometry, so the plan's
            // municipality must be set before this call. A shape that crosses the boundary is
            // rejected and null is returned.
            if (!geom.within(gemeenteGeom)) {
                json.put("message", "Geometrie niet binnen gemeente");
                return p;
            }

            //hibernate accepteert geen multipolygons opslaan.
            if (geom.getGeometryType().equalsIgnoreCase("MultiPolygon")) {
                log.error("Geometry kan niet als multipolygon worden opgeslagen");
                json.put("message", "Geometry kan niet als multipolygon worden opgeslagen");
            } else if (geom.getGeometryType().equalsIgnoreCase("Polygon")) {
                p = (Polygon) geom;
                if (!p.isValid()) {
                    log.debug("Geometry is invalide. Maak valide");
                    // buffer(0) often repairs self-intersections. The result is used only if it is
                    // still a single Polygon; otherwise the original, invalid polygon is kept and
                    // fails the next check.
                    Geometry buffered = p.buffer(0);
                    p = buffered instanceof Polygon ? (Polygon) buffered : p;
                }
                // buffered polygon ook niet valide?
                if (!p.isValid()) {
                    // Still invalid: a message is put and success stays false, but the polygon is
                    // still returned.
                    json.put("message", "Geometry is invalide. Maak valide");
                } else {
                    json.put("success", true);
                }
            } else {
                log.error("Geometry moet of als polygon zijn getekend of als multipolygon.");
                json.put("message", "Geometry moet of als polygon zijn getekend of als multipolygon.");
            }
        } catch (ParseException e) {
            // Malformed WKT lands here and is reported only as a message; null is returned.
            log.error("Geometry kan niet worden opgeslagen");
            json.put("message", "Geometry kan niet worden opgeslagen");
        }
        return p;
    }

    // Save ook de additional variables.
    private void saveAdditionalVariables() {
        // Deletes all stored additional values of the plan with a bulk delete, then inserts one
        // row per entry in additionalVariables. A JSONException is logged and not rethrown, so
        // save goes on to commit whatever was done before it.
        try {

            EntityManager em = Stripersist.getEntityManager();
            JSONObject values = new JSONObject(additionalVariables);
            em.createQuery("DELETE BouwplanAdditionalVariable WHERE bouwplan = :bouwplan")
                    .setParameter("bouwplan", bouwplan)
                    .executeUpdate();
            Iterator<String> iterator = values.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject value = values.getJSONObject(key);

                // The value's "id" selects the variable. find returns null for an unknown id, and
                // the row is then stored with a null variable.
                ProvincieAdditionalVariable pav = em.find(ProvincieAdditionalVariable.class, value.getInt("id"));
                BouwplanAdditionalVariable bav = new BouwplanAdditionalVariable();
                bav.setBouwplan(bouwplan);
                bav.setVariable(pav);
                // Any JSON value is stored as its string form, so the number 12 is stored as "12".
                bav.setVariableValue(value.get("value").toString());
                em.persist(bav);
            }
        } catch (JSONException ex) {
            log.error("Cannot save additional variables", ex);
        }
    }

    /**
     * Loads and removes each row one by one, unlike the bulk delete in saveAdditionalVariables.
     */
    private void removeDetailData(Bouwplan bouwplan, EntityManager em) {
        // verwijder alle detail data van het bouwplan
        Query q = em.createQuery("FROM BouwplanVariable where bouwplan = :bouwplan", BouwplanVariable.class)
                .setParameter("bouwplan", bouwplan);
        List<BouwplanVariable> bvs = q.getResultList();
        for (BouwplanVariable bv : bvs) {
            em.remove(bv);
        }
    }

    /**
     * Replaces the rows only when detailData is non-null. An empty array "[]" deletes all rows and
     * adds none; each element becomes a new row through BouwplanVariable.fromJSON.
     */
    private void saveDetailData(Bouwplan bouwplan, String detailData, EntityManager em) throws JSONException {
        if (detailData != null) {
            // eerst de bestaande detail data verwijderen.
            removeDetailData(bouwplan, em);
            JSONArray newDetailData = new JSONArray(detailData);
            for (int i = 0; i < newDetailData.length(); i++) {
                JSONObject bv = newDetailData.getJSONObject(i);
                BouwplanVariable bouwplanVariable = BouwplanVariable.fromJSON(bv);
                bouwplanVariable.setBouwplan(bouwplan);
                em.persist(bouwplanVariable);
            }
        }
    }

    /**
     * @param add the add to set
     */
    public void setAdd(boolean add) {
        this.add = add;
    }

    /**
     * @return the add
     */
    public boolean isAdd() {
        return add;
    }

    /**
     * @return the bouwplan
     */
    public Bouwplan getBouwplan() {
        return bouwplan;
    }

    /**
     * @param bouwplan the bouwplan to set
     */
    public void setBouwplan(Bouwplan bouwplan) {
        this.bouwplan = bouwplan;
    }

    /**
     * @return the plantypes
     */
    public List<Plantype> getPlantypes() {
        return plantypes;
    }

    /**
     * @param plantypes the plantypes to set
     */
    public void setPlantypes(List<Plantype> plantypes) {
        this.plantypes = plantypes;
    }

    /**
     * @return the ontwikkelaartypes
     */
    public List<Ontwikkelaartype> getOntwikkelaartypes() {
        return ontwikkelaartypes;
    }

    /**
     * @param ontwikkelaartypes the ontwikkelaartypes to set
     */
    public void setOntwikkelaartypes(List<Ontwikkelaartype> ontwikkelaartypes) {
        this.ontwikkelaartypes = ontwikkelaartypes;
    }

    /**
     * @return the statusplanologisch
     */
    public List<Statusplanologisch> getStatusplanologisch() {
        return statusplanologisch;
    }

    /**
     * @param statusplanologisch the statusplanologisch to set
     */
    public void setStatusplanologisch(List<Statusplanologisch> statusplanologisch) {
        this.statusplanologisch = statusplanologisch;
    }

    /**
     * @return the statusprojecten
     */
    public List<Statusproject> getStatusprojecten() {
        return statusprojecten;
    }

    /**
     * @param statusprojecten the statusprojecten to set
     */
    public void setStatusprojecten(List<Statusproject> statusprojecten) {
        this.statusprojecten = statusprojecten;
    }

    /**
     * @return the detailData
     */
    public String getDetailData() {
        return detailData;
    }

    /**
     * @param detailData the detailData to set
     */
    public void setDetailData(String detailData) {
        this.detailData = detailData;
    }

    /**
     * @return the woonmilieus
     */
    public List<Woonmilieu> getWoonmilieus() {
        return woonmilieus;
    }

    /**
     * @param woonmilieus the woonmilieus to set
     */
    public void setWoonmilieus(List<Woonmilieu> woonmilieus) {
        this.woonmilieus = woonmilieus;
    }

    /**
     * @return the bbox
     */
    public String getBbox() {
        return bbox;
    }

    /**
     * @param bbox the bbox to set
     */
    public void setBbox(String bbox) {
        this.bbox = bbox;
    }

    /**
     * @return the geometry
     */
    public String getGeometry() {
        return geometry;
    }

    /**
     * @param geometry the geometry to set
     */
    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    /**
     * @return the variables
     */
    public String getVariables() {
        return variables;
    }

    /**
     * @param variables the variables to set
     */
    public void setVariables(String variables) {
        this.variables = variables;
    }

    /**
     * @return the additionalVariables
     */
    public String getAdditionalVariables() {
        return additionalVariables;
    }

    /**
     * @param additionalVariables the additionalVariables to set
     */
    public void setAdditionalVariables(String additionalVariables) {
        this.additionalVariables = additionalVariables;
    }

    /**
     * @return the variableValues
     */
    public String getVariableValues() {
        return variableValues;
    }

    /**
     * @param variableValues the variableValues to set
     */
    public void setVariableValues(String variableValues) {
        this.variableValues = variableValues;
    }

    /**
     * @return the beginYear
     */
    public int getBeginYear() {
        return beginYear;
    }

    /**
     * @param beginYear the beginYear to set
     */
    public void setBeginYear(int beginYear) {
        this.beginYear = beginYear;
    }

    /**
     * @return the gebruikgegevens
     */
    public List<Gebruikgegevens> getGebruikgegevens() {
        return gebruikgegevens;
    }

    /**
     * @param gebruikgegevens the gebruikgegevens to set
     */
    public void setGebruikgegevens(List<Gebruikgegevens> gebruikgegevens) {
        this.gebruikgegevens = gebruikgegevens;
    }

    /**
     * @return the gemeente
     */
    public String getGemeente() {
        return gemeente;
    }

    /**
     * @param gemeente the gemeente to set
     */
    public void setGemeente(String gemeente) {
        this.gemeente = gemeente;
    }

    /**
     * @return the bpOptionalVariables
     */
    public Map<String, Boolean> getBpOptionalVariables() {
        return bpOptionalVariables;
    }

    /**
     * @param bpOptionalVariables the bpOptionalVariables to set
     */
    public void setBpOptionalVariables(Map<String, Boolean> bpOptionalVariables) {
        this.bpOptionalVariables = bpOptionalVariables;
    }

    /**
     * @return the labelMap
     */
    public Map<String, String> getLabelMap() {
        return labelMap;
    }

    /**
     * @param labelMap the labelMap to set
     */
    public void setLabelMap(Map<String, String> labelMap) {
        this.labelMap = labelMap;
    }

    /**
     * @return the canEdit
     */
    public boolean isCanEdit() {
        return canEdit;
    }

    /**
     * @param canEdit the canEdit to set
     */
    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return this.key;
    }

    /**
     * @param key the key hashcode for CombineImageSettings
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the labelMapJSON
     */
    public String getLabelMapJSON() {
        return labelMapJSON;
    }

    /**
     * @param labelMapJSON the labelMapJSON to set
     */
    public void setLabelMapJSON(String labelMapJSON) {
        this.labelMapJSON = labelMapJSON;
    }
    
    /**
     * Stripes calls this when validation fails. A new plan gets the user's municipality so the
     * page can show it, and retrieveVariables refills the page data that the skipped after-event
     * step would have produced. Returning null keeps Stripes' default handling, which returns to
     * the form with the errors.
     */
    @Override
    public Resolution handleValidationErrors(ValidationErrors ve) throws Exception {
        // Als nieuw bouwplan, dan is bouwplan.getGemeente null, zet gemeente van de gebruiker
        if(bouwplan != null && bouwplan.getGemeente() == null && gebruiker != null) {
            bouwplan.setGemeente(gebruiker.getGemeente());    
        }
        retrieveVariables();
        return null;
    }
}
