/*
 * Runs the bouwplan search as a Stripes action and keeps the Solr index in step with the Bouwplan
 * entities. search() first builds a role-based Solr filter, which also loads the logged-in
 * Gebruiker into the inherited gebruiker field. It then runs a SearchQuery that is kept in the
 * session for reuse, turns each hit into JSON, grows a combined bounding box and adds the facet
 * counts. Next it fetches every matching id and stores the visible ids, the other ids, their
 * numbering and the user's layers in a map on the ServletContext, under an MD5 key returned as
 * sldKey. add() and the static methods write documents built by createDocument to the Solr server.
 */
package nl.b3p.pzh.rwbp.stripes;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.servlet.ServletContext;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.StrictBinding;
import net.sourceforge.stripes.validation.Validate;

import nl.b3p.pzh.rwbp.MD5Hasher;
import nl.b3p.pzh.rwbp.SearchQuery;
import nl.b3p.pzh.rwbp.SldMapEntry;
import nl.b3p.pzh.rwbp.SolrInitializer;
import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.Gebruiker;
import nl.b3p.pzh.rwbp.entity.Provincie;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.stripesstuff.stripersist.Stripersist;

@StrictBinding
public class SolrActionBean extends ViewerActionBean {
    private static final Log log = LogFactory.getLog(SolrActionBean.class);
    /**
     * Session attribute key under which search() stores the last SearchQuery for a later
     * reloadPrevious request.
     */
    public static final String SEARCH_PROPERTIES="searchProperties";
    
    @Validate
    private String naam;

    @Validate
    private String term;

    @Validate
    private String extraFilter;

    @Validate()
    private String facetQuery;

    @Validate
    private String facet;

    @Validate
    private String sortField;

    @Validate
    private String sortOrder;

    @Validate
    private boolean reloadPrevious;

    /**
     * Offset of the first hit to return; makeKaartLijsten also uses it to number the visible plans
     * from start + 1.
     */
    @Validate
    private int start = 0;
    /**
     * Page size passed into the SearchQuery; defaults to 10 hits.
     */
    @Validate
    private int numResults = 10;

    @Validate
    private String searchFields;

    /**
     * Filled by initLayers just before createHashMapEntry stores it in the map entry.
     */
    private String layers;

    /**
     * Set by createHashMapEntry and copied into the mapVariables JSON; stays empty if the map step
     * never runs.
     */
    private String sldKey = "";

    /**
     * Formats datumlaatstewijziging as day-month-year, e.g. 03-11-2012, in solrDocumentToResult.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

    //<editor-fold defaultstate="collapsed" desc="search">
    @DefaultHandler
    public Resolution search() throws JSONException {

        // The response starts as success false, and success only becomes true after every step
        // before the map variables has worked. A Solr or JSON error is logged, and the JSON built
        // so far is still returned, pretty-printed with an indent of 4.
        JSONObject obj = new JSONObject();
        obj.put("success", false);

        try {
            // Called on every request, even when a stored query is reused, because it also fills
            // the gebruiker field that makeKaartLijsten and initLayers read later.
            String authQuery = getAuthorizedQuery();

            SearchQuery sq = null;
            // With reloadPrevious, the stored query keeps its own parameters and authorization
            // filter, so the bound fields are ignored; if the session holds no query, a fresh one
            // is built as usual.
            if(reloadPrevious){
               sq = (SearchQuery) context.getRequest().getSession().getAttribute(SEARCH_PROPERTIES);                             
            }            
            
            if(sq == null){            
                sq = new SearchQuery(
                    naam,
                    term,
                    extraFilter,
                    facetQuery,
                    facet,
                    sortField,
                    sortOrder,
                    searchFields,
                    authQuery,
                    start,
                    numResults);
                
                // The freshly built query replaces any earlier one, so the next reload repeats
                // this search.
                context.getRequest().getSession().setAttribute(SEARCH_PROPERTIES,sq);
            }
            
            QueryResponse rsp = BouwplanUtils.getResponse(sq.toQuery());

            SolrDocumentList list = rsp.getResults();

            JSONArray respDocs = new JSONArray();
            // numFound counts all matches, not just this page; doKaartlijstRequests uses it as the
            // limit when it fetches all ids.
            int total = (int) list.getNumFound();
            obj.put("total", total);
            obj.put("results", respDocs);

            JSONObject extent = null;
            List<Integer> zichtbaarIds = new ArrayList<Integer>();

            for (SolrDocument solrDocument : list) {

                JSONObject doc = solrDocumentToResult(solrDocument);

                if(doc != null){
                    respDocs.put(doc);
                    // The ids of this page are collected so that makeKaartLijsten can tell them
                    // apart from the other matches.
                    zichtbaarIds.add(doc.getInt("id"));
                    extent = processExtent(doc, extent);
                }
            }

            JSONArray facets = getFacetInformation(rsp);
            obj.put("facets", facets);
            obj.put("numResults", sq.getNumResults());
            obj.put("start", sq.getStart());
            obj.put("success", true);
            obj.put("extent", extent);
            obj.put("searchQuery", sq.toJSON());
            // Runs last because it needs the final page ids and the total; its own errors are
            // caught inside it and do not reset success.
            obj.put("mapVariables",doKaartlijstRequests(sq,total,zichtbaarIds));

        } catch (SolrServerException ex) {
            log.error("Error searchign solr:", ex);
        } catch(JSONException ex){
            log.error("Error searchign solr:", ex);
        }

        return new StreamingResolution("application/json", obj.toString(4));
    }

    /**
     * Grows the running bounding box so that it covers this document's envelope, and returns the
     * same object. A null extent is replaced by a copy of the first box. Documents whose
     * heeft_geometrie flag is false are skipped, because createDocument writes no min/max fields
     * for them. Example: a box of 0,0 to 10,10 and a document of 5,-2 to 12,8 give 0,-2 to 12,10.
     */
    private JSONObject processExtent(JSONObject doc, JSONObject extent) throws JSONException{
        if(!doc.getBoolean("heeft_geometrie")){
            return extent;
        }
        double minX = doc.getDouble("minx");
        double minY = doc.getDouble("miny");
        double maxX = doc.getDouble("maxx");
        double maxY = doc.getDouble("maxy");

        if (extent == null) {
            extent = new JSONObject();
            extent.put("minx", minX);
            extent.put("miny", minY);
            extent.put("maxx", maxX);
            extent.put("maxy", maxY);
            return extent;
        } else {
            double curMinX = extent.getDouble("minx");
            double curMinY = extent.getDouble("miny");
            double curMaxX = extent.getDouble("maxx");
            double curMaxY = extent.getDouble("maxy");

            if(curMinX > minX){
                extent.put("minx", minX);
            }
            if(curMinY > minY){
                extent.put("miny", minY);
            }
            if(curMaxX < maxX){
                extent.put("maxx", maxX);
            }
            if(curMaxY < maxY){
                extent.put("maxy", maxY);
            }
        }
        return extent;
    }

    /**
     * Returns a Solr filter fragment that limits hits by the gebruikgegevens value according to
     * the user's role. Roles are checked in the order provincie, regio, gemeente, rijk or
     * beheerder. Anonymous users only see Openbaar plans. A logged-in user with none of these
     * roles gets an empty string.
     */
    private String getAuthorizedQuery(){
        String rechtenQuery = "";

        EntityManager em = Stripersist.getEntityManager();

        Gebruiker ingelogd = (Gebruiker)context.getRequest().getUserPrincipal();
        boolean prov = this.context.getRequest().isUserInRole("provincie");
        boolean regio = this.context.getRequest().isUserInRole("regio");
        boolean gemeente = this.context.getRequest().isUserInRole("gemeente");
        boolean rijk = this.context.getRequest().isUserInRole("rijk");
        boolean admin = false;
        boolean openbaar = false;

        String resultField = "";
        if(ingelogd != null){
            // Loads the Gebruiker by id through the entity manager into the inherited gebruiker
            // field, so its gemeente, regio and provincie relations can be read here and in the
            // later map steps.
            gebruiker = em.find(Gebruiker.class, ingelogd.getId());

            admin = ingelogd.isBeheerder();
            // The most specific level wins: gemeente, then regio, then provincie, then rijk.
            // Gemeente and regio names are wrapped in quotes to keep multi-word names as one Solr
            // term.
            if ( gebruiker.getGemeente() != null ) {
                resultField = "\"" + gebruiker.getGemeente().getNaam() + "\"";
            } else if ( gebruiker.getRegio() != null ) {
                resultField = "\"" + gebruiker.getRegio().getNaam() + "\"";
            } else if ( gebruiker.getProvincie() != null ) {
                resultField = gebruiker.getProvincie().getNaam();
            } else if ( gebruiker.isRijk() ) {
                resultField = "Nederland";
            }
        } else {
            openbaar = true;
        }

        String OPENBAAR = "Openbaar";
        // Values containing spaces are quoted so that Solr matches the whole phrase in the facet
        // field.
        String EIGEN_NIVEAU = "\"Gemeente, eigen regio, eigen provincie\"";
        String INGELOGD = "\"Alle ingelogde gebruikers\"";
        String GEMEENTE = "\"Alleen gemeente\"";
        String GEMEENTE_EIGENREGIO = "\"Gemeente, eigen regio\"";

        if(prov){
            // Example for a province user with name P: (gebruikgegevens_facet:Openbaar or
            // (provincie_facet:P and gebruikgegevens_facet:"Gemeente, eigen regio, eigen
            // provincie") or (gebruikgegevens_facet:"Alle ingelogde gebruikers")).
            rechtenQuery = " (gebruikgegevens_facet:" + OPENBAAR + " or (provincie_facet:" +
                resultField + " and gebruikgegevens_facet:" + EIGEN_NIVEAU + ") or (gebruikgegevens_facet:"+ INGELOGD + "))";
        } else if(regio){
            rechtenQuery = " (gebruikgegevens_facet:Openbaar or (regio_facet:" +
                resultField + " and (gebruikgegevens_facet:" + EIGEN_NIVEAU+ " or gebruikgegevens_facet:" + GEMEENTE_EIGENREGIO + ")) or (gebruikgegevens_facet:" + INGELOGD + "))";
        } else if (gemeente) {
            // A gemeente user also sees plans of its own province that are shared at regio or
            // provincie level, so the province is resolved from the user for a second clause.
            Provincie p = gebruiker.resolveProvincie();
            String provincie = p != null ? p.getNaam() : null;

            rechtenQuery = " (gebruikgegevens_facet:" + OPENBAAR + " or (gemeente_facet:" + resultField
                    + " and (gebruikgegevens_facet:" + GEMEENTE + " or gebruikgegevens_facet:" + GEMEENTE_EIGENREGIO + " or gebruikgegevens_facet:" + EIGEN_NIVEAU + " )) or (gebruikgegevens_facet:" + INGELOGD + ")";

            rechtenQuery += " or( provincie_facet:" + provincie + " and (gebruikgegevens_facet:" + EIGEN_NIVEAU + " or gebruikgegevens_facet:" + GEMEENTE_EIGENREGIO + ")) )";
        } else if (rijk || admin){
            // Rijk users and beheerders see every plan that is either public or shared with all
            // logged-in users, whatever its gemeente or province.
            rechtenQuery = " gebruikgegevens_facet:" + OPENBAAR + " or gebruikgegevens_facet:" + INGELOGD;
        } else if(openbaar){
            rechtenQuery = " (gebruikgegevens_facet:Openbaar)";
        }

        return rechtenQuery;
    }

    //</editor-fold>

    public Resolution add() throws SolrServerException, IOException{
        // Rebuilds the whole index: it deletes every document, then adds one document per
        // Bouwplan, sending and committing a batch each time counter passes 100, which means 101
        // documents per batch. Example: 250 plans are sent as 101, 101 and then the last 48 with
        // the final commit. With no plans the index ends up empty.
        SolrServer server = SolrInitializer.getServerInstance();
        EntityManager em = Stripersist.getEntityManager();

        server.deleteByQuery("*:*");

        Query q=em.createQuery("FROM Bouwplan",Bouwplan.class);
        List<Bouwplan> lijst = (List<Bouwplan>)q.getResultList();

        List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
        int counter = 0;
        for (Bouwplan bp : lijst) {
            SolrInputDocument doc = createDocument(bp);
            docs.add(doc);
            counter++;
            if( counter > 100){
                server.add(docs);
                server.commit();
                counter = 0;
                docs = new ArrayList<SolrInputDocument>();
            }
        }

        if(!docs.isEmpty()){
            server.add(docs);
        }
        server.commit();
        return new StreamingResolution("text/plain", "");
    }

    /**
     * Deletes one plan's document by its id as a string and commits; Solr and IO errors are logged
     * and not thrown to the caller.
     */
    public static void removeSingleBouwplan(Bouwplan bp){
        try {
            SolrServer server = SolrInitializer.getServerInstance();
            server.deleteById(bp.getId().toString());
            server.commit();
        } catch (SolrServerException ex) {
            log.error("Error removing bouwplan:",ex);
        } catch (IOException ex) {
           log.error("Error removing bouwplan:",ex);
        }
    }

    /**
     * Same as removeSingleBouwplan, but for a list of ids in one delete and one commit.
     */
    public static void removeMultipleBouwplans(List<String> ids){
        try {
            SolrServer server = SolrInitializer.getServerInstance();
            server.deleteById(ids);
            server.commit();
        } catch (SolrServerException ex) {
            log.error("Error removing bouwplan:",ex);
        } catch (IOException ex) {
           log.error("Error removing bouwplan:",ex);
        }
    }

    /**
     * Builds the document for one plan, sends it and commits at once; failures are only logged.
     */
    public static void addSingleBouwplan(Bouwplan bp){
        try {
            SolrServer server = SolrInitializer.getServerInstance();
            SolrInputDocument doc = createDocument(bp);
            server.add(doc);
            server.commit();
        } catch (SolrServerException ex) {
            log.error("Error adding bouwplan:",ex);
        } catch (IOException ex) {
           log.error("Error adding bouwplan:",ex);
        }
    }

    /**
     * Maps a Bouwplan to the Solr fields that search results and facets read. The plan's gemeente
     * and that gemeente's provincie must be present, because both are dereferenced. Optional
     * lookups become null, and regio is only added when the gemeente has one.
     */
    private static SolrInputDocument createDocument(Bouwplan plan){
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", plan.getId());
        doc.addField("aanmaakdatum", plan.getAanmaakdatum());
        doc.addField("naam", plan.getNaam());
        doc.addField("bestemmingsplannaam", plan.getBestemmingsplannaam());
        doc.addField("gemeente", plan.getGemeente().getNaam());
        doc.addField("plaatsnaam", plan.getPlaatsnaam());
        if(plan.getGemeente().getRegio() != null){
            doc.addField("regio", plan.getGemeente().getRegio().getNaam());
        }
        doc.addField("provincie", plan.getGemeente().getProvincie().getNaam());
        doc.addField("statusplanologisch", plan.getStatusplanologisch() != null ? plan.getStatusplanologisch().getType() : null);
        doc.addField("statusproject" , plan.getStatusproject() != null ? plan.getStatusproject().getType() : null);
        doc.addField("gebruikgegevens" , plan.getGebruikgegevens() != null ? plan.getGebruikgegevens().getNaam() : null );
        doc.addField("woonmilieu" , plan.getWoonmilieu() != null ? plan.getWoonmilieu().getType() : null);
        doc.addField("ontwikkelaartype" , plan.getOntwikkelaartype()  != null ? plan.getOntwikkelaartype().getType() : null);
        doc.addField("plantype", plan.getPlantype()  != null ? plan.getPlantype().getType() : null);
        doc.addField("woonmilieurosetta", plan.getWoonmilieu_rosetta() != null ? plan.getWoonmilieu_rosetta().getValue() : null);
        // The envelope bounds are only written when a geometry exists; heeft_geometrie records
        // this so that processExtent knows whether the bounds can be read.
        Polygon p = plan.getThe_geom();
        if(p != null){
            Envelope e = p.getEnvelopeInternal();
            doc.addField("minx", e.getMinX());
            doc.addField("miny", e.getMinY());
            doc.addField("maxx", e.getMaxX());
            doc.addField("maxy", e.getMaxY());
        }
        doc.addField("aantal_woningen", plan.getTotaalcapaciteit());
        doc.addField("jaareersteoplevering", plan.getJaar_eerste_oplevering());
        doc.addField("datumlaatstewijziging", plan.getDatumlaatstewijziging());
        doc.addField("heeft_geometrie", plan.getThe_geom() != null);
        return doc;
    }

    /**
     * Copies every returned field into JSON unchanged, except datumlaatstewijziging, which is cast
     * to Date and formatted with sdf.
     */
    private JSONObject solrDocumentToResult(SolrDocument doc) throws JSONException{
        JSONObject result = new JSONObject();
        Collection<String> fields = doc.getFieldNames();

        for (String field : fields) {
            if(field.equals("datumlaatstewijziging")){
                Date d = (Date)doc.get(field);
                result.put(field, sdf.format(d));
            } else {
                result.put(field, doc.get(field));
            }
        }
        return result;
    }

    /**
     * Turns each facet field into name, count, label and its values with hit counts. The count is
     * the number of distinct values. The label drops "_facet" and uppercases the first letter,
     * e.g. gemeente_facet becomes Gemeente.
     */
    private JSONArray getFacetInformation(QueryResponse resp) throws JSONException{

        JSONArray facets = new JSONArray();
        List<FacetField> fields = resp.getFacetFields();

        for (FacetField field : fields) {
            JSONObject jsonField = new JSONObject();
            jsonField.put("count", field.getValueCount());
            jsonField.put("name", field.getName());
            String name = field.getName();
            String label = name.replace("_facet", "");
            label = label.substring(0, 1).toUpperCase() + label.substring(1);
            jsonField.put("label", label );

            List<FacetField.Count> values = field.getValues();
            JSONArray jsonValues = new JSONArray();

            for (FacetField.Count value : values) {
                JSONObject jsonValue = new JSONObject();
                jsonValue.put("name", value.getName());
                jsonValue.put("count", value.getCount());
                jsonValues.put(jsonValue);
            }

            jsonField.put("values", jsonValues);
            facets.put(jsonField);
        }
        return facets;
    }

    //<editor-fold defaultstate="collapsed" desc="SLD and Kaartlijst">

    private JSONObject doKaartlijstRequests(SearchQuery sq, int max, List<Integer> zichtbaarIds){
        // Fetches up to max ids of all matches for the query and registers the map entry. On a
        // Solr or JSON error it logs and returns an object without sldKey.
        JSONObject mapVariables = new JSONObject();

        try {
            int offset = sq.getStart();
            List<Integer> allIds = BouwplanUtils.getAllIdsFromQuery(sq,max);
            makeKaartLijsten(allIds,zichtbaarIds,offset);
            mapVariables.put("sldKey", sldKey);
        } catch (SolrServerException ex) {
            log.error("Cannot find all ids:",ex);
        } catch (JSONException ex) {
            log.error("Cannot add mapvariables to response json: ",ex);
        }
        return mapVariables;
    }

    private void makeKaartLijsten(List<Integer> ids, List<Integer> zichtbaarIds,int offset){
        int beginnummering = 1;
        // Removes the page's own ids from the full list, so gevonden only lists matches that are
        // not on this page.
        ids.removeAll(zichtbaarIds);
        String zichtbaar = "";
        String nummering = "";
        String gevonden = "";

        // Positions continue from the page offset. Example: offset 10 and visible ids 5,8,3 give
        // zichtbaar "5,8,3" and nummering "11,12,13".
        beginnummering = offset + 1;

        int aantal = zichtbaarIds.size();
        int i = 1;
        for(Iterator<Integer> it = zichtbaarIds.iterator(); it.hasNext();){
            Integer id = it.next();
            // The last element gets no trailing comma; with no visible ids, both strings stay
            // empty.
            if(i == aantal){
                zichtbaar+=id;
                nummering += beginnummering;
            } else {
                zichtbaar+=id+",";
                nummering+= beginnummering + ",";
            }
            i++;
            beginnummering++;
        }

        if(ids.size() > 0){
            aantal = ids.size();
            i = 1;
            for(Iterator it = ids.iterator(); it.hasNext();){
                Integer bouwplanid = (Integer)it.next();
                if(i == aantal){
                    gevonden+=bouwplanid;
                } else {
                    gevonden+=bouwplanid+",";
                }
                i++;
            }
        }

        //extras
        String[] extraLagen = new String[0];
        String extraLaagId = "";

        // A logged-in user gets one extra layer for the same level that getAuthorizedQuery chose.
        // A rijk user gets no layer id, and anonymous users get no extra layers.
        if(gebruiker != null){
            extraLagen = new String[1];
            if ( gebruiker.getGemeente() != null ) {
                extraLaagId += gebruiker.getGemeente().getId();
                extraLagen[0] = "bouwplan_gemeente";
            } else if ( gebruiker.getRegio() != null ) {
                extraLaagId += gebruiker.getRegio().getId();
                extraLagen[0] = "bouwplan_regio";
            } else if ( gebruiker.getProvincie() != null ) {
                extraLaagId += gebruiker.getProvincie().getId();
                extraLagen[0] = "bouwplan_provincie";
            } else if ( gebruiker.isRijk() ) {
                extraLagen[0] = "bouwplan_rijk";
            }
        }

        // Sets the layers field, which is passed on right after.
        initLayers();

        createHashMapEntry(layers,zichtbaar, gevonden, nummering,extraLagen,extraLaagId);
    }

    /**
     * Locks the ServletContext so that concurrent requests read and update the shared map one at a
     * time. Equal parameters give the same MD5 key, so an existing entry is reused and not
     * overwritten. sldKey is set even when the entry already existed.
     */
    private void createHashMapEntry(String layers,String cbpids,String obpids,String cbpnrs,String[] extraLagen,String extraLaagId){
        ServletContext sc = context.getServletContext();
        synchronized(sc){
            Map<String,SldMapEntry> sldMap = getSldMap(sc);
            String parameterString = createParameterString(layers,cbpids,obpids,cbpnrs,extraLagen,extraLaagId);
            sldKey = createHash(parameterString);
            if(!sldMap.containsKey(sldKey)){
                sldMap.put(sldKey, new SldMapEntry(cbpids, obpids,cbpnrs,layers,extraLagen,extraLaagId));
            }
        }
    }

    /**
     * Always starts with the three public layers and then adds the three layers of the user's most
     * specific level, using the same gemeente, regio, provincie, rijk order as getAuthorizedQuery.
     */
    @Override
    public void initLayers(){
        layers= "bouwplan_openbaar,bouwplan_openbaar_afgerond,bouwplan_openbaar_vervallen";
        if (gebruiker != null) {
            if ( getGebruiker().getGemeente() != null ) {
                layers += ",bouwplan_gemeente,bouwplan_gemeente_afgerond,bouwplan_gemeente_vervallen";
            } else if ( getGebruiker().getRegio() != null ) {
                layers += ",bouwplan_regio,bouwplan_regio_afgerond,bouwplan_regio_vervallen";
            } else if ( getGebruiker().getProvincie() != null ) {
                layers += ",bouwplan_provincie,bouwplan_provincie_afgerond,bouwplan_provincie_vervallen";
            } else if ( gebruiker.isRijk() ) {
                layers += ",bouwplan_rijk,bouwplan_rijk_afgerond,bouwplan_rijk_vervallen";
            }
        }
    }

    /**
     * Joins all parts without separators in a fixed order: visible ids, other ids, numbering,
     * layers, extra layers, then the extra layer id. This string is only used as the hash input
     * for the map key.
     */
    private String createParameterString(String layers, String cbpids,String obpids,String cbpnrs,String[] extraLagen,String extraLaagid){
        String parameterString = cbpids + obpids + cbpnrs +layers;
        for(String extraLaag: extraLagen){
            parameterString += extraLaag;
        }
        parameterString += extraLaagid;
        return parameterString;
    }

    /**
     * Returns the MD5Hasher digest of the string; if hashing throws, the message is logged and
     * null is returned.
     */
    private static String createHash(String parameterString) {
        try {
            return MD5Hasher.MD5(parameterString);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
        }catch(UnsupportedEncodingException ex){
            log.error(ex.getMessage());
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="getters and setters">
    public String getTerm() {
        return term;
    }

    /**
     * Stripes fills these fields through their setters from request parameters before the handler
     * runs.
     */
    public void setTerm(String term) {
        this.term = term;
    }

    public String getExtraFilter() {
        return extraFilter;
    }

    public void setExtraFilter(String extraFilter) {
        this.extraFilter = extraFilter;
    }

    public String getFacet() {
        return facet;
    }

    public void setFacet(String facet) {
        this.facet = facet;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public String getNaam() {
        return naam;
    }

    public void setNaam(String naam) {
        this.naam = naam;
    }

    public int getNumResults() {
        return numResults;
    }

    public void setNumResults(int numResults) {
        this.numResults = numResults;
    }

    public String getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(String searchFields) {
        this.searchFields = searchFields;
    }

    public boolean isReloadPrevious() {
        return reloadPrevious;
    }

    /**
     * When true, search() reuses the SearchQuery stored in the session, if one exists, and ignores
     * the other bound search fields.
     */
    public void setReloadPrevious(boolean reloadPrevious) {
        this.reloadPrevious = reloadPrevious;
    }

    public String getFacetQuery() {
        return facetQuery;
    }

    public void setFacetQuery(String facetQuery) {
        this.facetQuery = facetQuery;
    }
    //</editor-fold>

}
