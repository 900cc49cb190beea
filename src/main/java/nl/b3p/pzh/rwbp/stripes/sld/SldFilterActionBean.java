/*
 * Builds a Styled Layer Descriptor (SLD) XML document for the map viewer and streams it as the
 * HTTP response. The sldkey request parameter selects an SldMapEntry from a map held in the
 * servlet context. That entry gives comma-separated ids of visible and invisible plans, their
 * display numbers, and any extra layers. displaySld loads a template SLD from WEB-INF and queries
 * bouwplan_view for each layer. It groups the resulting plans under keys of the form
 * "actief_"/"inactief_" + plantype + hatch flag and passes each group through createLayer,
 * createVariatie and the two symbolizer builders. createVariatie parses the prefix back out of
 * those keys, so key building and parsing must stay in step.
 */
package nl.b3p.pzh.rwbp.stripes.sld;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.action.ActionBeanContext;
import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.StrictBinding;
import net.sourceforge.stripes.validation.Validate;

import nl.b3p.pzh.rwbp.OnzichtbaarWoningBouwplanEntry;
import nl.b3p.pzh.rwbp.SldMapEntry;
import nl.b3p.pzh.rwbp.WoningBouwplanEntry;
import nl.b3p.pzh.rwbp.ZichtbaarWoningBouwplanEntry;
import nl.b3p.pzh.rwbp.stripes.SearchActionBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.stripesstuff.stripersist.Stripersist;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Actionbean voor het aanmaken van de SLD en retourneren aan de kaartviewer.
 */
@StrictBinding
public class SldFilterActionBean implements ActionBean {
    private static final String ENCODING = "UTF-8";
    private static final Log log = LogFactory.getLog(SldFilterActionBean.class);
    private ActionBeanContext context;

    @Validate
    private String sldkey;
    @Validate
    private String mode;
    /**
     * OGCNS qualifies the filter and property elements that createVariatie and the symbolizer
     * builders create, and SLDNS qualifies the layer, style and symbolizer elements.
     */
    public static final String OGCNS = "http://www.opengis.net/ogc";
    public static final String SLDNS = "http://www.opengis.net/sld";
    public static final String SENS = "http://www.opengis.net/se";

    /**
     * These strings are the keys of the map returned by getStyleMap. TEXTCOLOR ("fill") and
     * HALOCOLOR ("halofill") are only map keys. The others are also written out as CssParameter
     * name attributes.
     */
    public static final String STROKEOPACITY = "stroke-opacity";
    public static final String STROKEWIDTH = "stroke-width";
    public static final String TEXTCOLOR = "fill";
    public static final String HALOCOLOR = "halofill";
    public static final String FILLCOLOR = "fill-color";
    public static final String FILLOPACITY = "fill-opacity";
    public static final String FONTFAMILY = "font-family";
    public static final String FONTSIZE = "font-size";

    /**
     * createVariatie picks ACTIEF_BOUWPLAN for keys starting with "actief" and INACTIEF_BOUWPLAN
     * otherwise, and passes the value on to the style builders.
     */
    public final static int ACTIEF_BOUWPLAN = 1;
    public final static int INACTIEF_BOUWPLAN = 2;
    public static final String INACTIEVE_BOUWPLAN_KLEUR = "#BEC0C0";

    /**
     * Static, so one value is shared by every instance and request. stream sets it from the
     * current request before building anything, and createStylePolygon reads it to build hatch
     * image links.
     */
    public static String serverUrl = null;

    public ActionBeanContext getContext() {
        return context;
    }

    public void setContext(ActionBeanContext context) {
        this.context = context;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSldkey() {
        return sldkey;
    }

    public void setSldkey(String sldkey) {
        this.sldkey = sldkey;
    }

    /**
     * Standaard (geef terug)
     *
     * @return Bijbehorende sld
     * @throws Exception
     */
    @DefaultHandler
    public Resolution displaySld() throws Exception {
        // The body below runs when Stripes streams the response, not when displaySld returns.
        // Failures inside the try block are written to the response as plain text instead of XML.
        return new StreamingResolution("text/xml; charset=UTF-8") {
            @Override
            public void stream(HttpServletResponse response) throws Exception {
                ServletContext sc = context.getServletContext();
                Map<String, SldMapEntry> sldMap = SearchActionBean.getSldMap(sc);

                // A missing entry throws before the output stream is obtained, so this exception
                // is not caught by the try block below and leaves stream unhandled.
                SldMapEntry entry = sldMap.get(sldkey);
                if (entry == null) {
                    log.error("Sld niet gevonden met key >" + sldkey + "<. Return null;");
                    throw new Exception("Sld niet gevonden met key >" + sldkey + "<. Return null;");
                }
                OutputStream out = response.getOutputStream();
                try {
                    HttpServletRequest request = context.getRequest();
                    // Base URL made from scheme, host, port and context path, with a trailing
                    // slash so createStylePolygon can append "images/" directly.
                    URL url = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath() + "/");
                    serverUrl = url.toString();

                    // A fresh template is parsed for each request, so NamedLayers appended below
                    // never pile up across requests. If getDefaultSld returns null, the next use
                    // of doc throws and the catch block reports it.
                    Document doc = getDefaultSld();
                    String cbpids = entry.getCbpids();
                    String obpids = entry.getObpids();
                    String cbpnrs = entry.getCbpnrs();
                    Node root = doc.getDocumentElement();

                    // Null or empty id strings leave zero-length arrays, so no query runs for that
                    // group. For example, "12,15" splits into "12" and "15".
                    String[] cbpArray = new String[0];
                    String[] obpArray = new String[0];
                    if (obpids != null && obpids.length() != 0) {
                        obpArray = obpids.split(",");
                    }
                    String[] cbpNrsArray = new String[0];
                    if (cbpids != null && cbpids.length() != 0) {
                        cbpArray = cbpids.split(",");
                    }
                    if (cbpnrs != null && cbpnrs.length() != 0) {
                        cbpNrsArray = cbpnrs.split(",");
                    }
                    EntityManager em = Stripersist.getEntityManager();
                    // The first slot is always bouwplan_openbaar with its own fixed filter,
                    // followed by each extra layer of the entry. With one extra layer, layers has
                    // length 2: filters[0] is the openbaar filter and filters[1] is the result of
                    // getFilter.
                    String[] layerString = new String[]{"bouwplan_openbaar"};
                    String[] layers = new String[entry.getExtraLaag().length + layerString.length];
                    String[] filters = new String[layers.length];
                    // getFilter looks only at the first extra layer, so every extra layer gets
                    // this same SQL condition.
                    String generatedFilter = getFilter(entry);
                    for (int i = 0; i < layerString.length; i++) {
                        layers[i] = layerString[i];
                        filters[i] = "gebruikgegevensid = 1 or gebruikgegevensid is null";
                    }
                    for (int i = 0; i < entry.getExtraLaag().length; i++) {
                        layers[i + layerString.length] = entry.getExtraLaag()[i];
                        filters[i + layerString.length] = generatedFilter;
                    }
                    //lijsten voor de bouwplan_view met de queries
                    List<Integer> obpList = new ArrayList();
                    for (int j = 0; j < obpArray.length; j++) {
                        String obpId = obpArray[j];
                        // Integer.valueOf throws NumberFormatException on text that is not a plain
                        // integer, such as " 15" from "12, 15". The outer catch then writes that
                        // message to the response.
                        Integer val = Integer.valueOf(obpId);
                        obpList.add(val);
                    }
                    List<Integer> cbpList = new ArrayList();
                    //koppeling tussen id van een plan en het nummer, ter aanmaak label (nu: naam)
                    Map<String, String> koppeling_cbs_nrs = new HashMap();
                    for (int j = 0; j < cbpArray.length; j++) {
                        String cbpId = cbpArray[j];
                        Integer val = Integer.valueOf(cbpId);
                        cbpList.add(val);
                        // Ids and numbers are paired by position, so cbpnrs must hold at least as
                        // many entries as cbpids, or an ArrayIndexOutOfBoundsException ends in the
                        // catch block. With cbpids "7,9" and cbpnrs "1,2", "7" maps to "1" and "9"
                        // maps to "2".
                        koppeling_cbs_nrs.put(cbpId, cbpNrsArray[j]);
                    }
                    for (int i = 0; i < layers.length; i++) {
                        String laag = layers[i];
                        // Grouping is rebuilt for each layer because each layer has its own filter
                        // and so may return different rows.
                        Map<String, List<WoningBouwplanEntry>> variatieLijst = new HashMap();

                        List<Object[]> lijstZichtbaar = new ArrayList();
                        if (cbpList.size() > 0) {
                            //stel een query samen voor get data uit de bouwplan_view
                            String queryString = "SELECT id, plantype, naam, statusprojectid FROM bouwplan_view WHERE (id in (:id))";
                            if (!filters[i].isEmpty()) {
                                queryString += "AND (" + filters[i] + ")";
                            }
                            Query queryZichtbaar = em.createNativeQuery(queryString).setParameter("id", cbpList);
                            lijstZichtbaar = queryZichtbaar.getResultList();
                        }
                        if (!lijstZichtbaar.isEmpty()) {
                            Iterator<Object[]> it = lijstZichtbaar.iterator();
                            while (it.hasNext()) {
                                //creeer een entry voor de actieve plannen
                                ZichtbaarWoningBouwplanEntry wbe = new ZichtbaarWoningBouwplanEntry();
                                Object[] waarden = it.next();
                                // The casts expect the native query to return id as Integer and
                                // plantype and naam as String. Other column types would raise
                                // ClassCastException, which the outer catch reports.
                                Integer id = (Integer) waarden[0];
                                String plantype = (String) waarden[1];
                                String naam = (String) waarden[2];
                                // The label joins the display number and the name. For example, id
                                // 7 paired with "1" and naam "Centrum" gives "1. Centrum". The
                                // lookup uses the id's decimal text, so it only finds ids that
                                // were written that way in cbpids; otherwise the number part
                                // becomes "null".
                                String label = koppeling_cbs_nrs.get("" + id) + ". " + naam;
                                boolean hatch = false;

                                wbe.setId(id);
                                // plantype serves as the fill colour in createStylePolygon and as
                                // part of the grouping key.
                                wbe.setKleur(plantype);
                                wbe.setLijnKleur("#FF0000");
                                wbe.setLabel(label);
                                wbe.hasHatch(false);

                                //categoriseer de actieve bouwplannen op plantype
                                String key = "actief_" + plantype + hatch;

                                if (variatieLijst.containsKey(key)) {
                                    variatieLijst.get(key).add(wbe);
                                } else {
                                    List<WoningBouwplanEntry> entries = new ArrayList();
                                    entries.add(wbe);
                                    variatieLijst.put(key, entries);
                                }
                            }

                        } else {
                            //dummy plan om SLD te laten werken wanneer er geen plannen zijn!
                            ZichtbaarWoningBouwplanEntry wbe = new ZichtbaarWoningBouwplanEntry();
                            wbe.setId(-1);
                            wbe.setKleur("FF0000");
                            wbe.setLijnKleur("#FF0000");
                            wbe.setLabel("asdf");
                            List<WoningBouwplanEntry> entries = new ArrayList();
                            entries.add(wbe);
                            String key = "actief_FF0000true";
                            variatieLijst.put(key, entries);
                        }
                        // Invisible plans use the same query shape but get a black outline. They
                        // are grouped by colour, so createVariatie turns each colour into one Rule
                        // that covers all its ids.
                        if (obpList.size() > 0) {
                            String query = "SELECT id, plantype, naam, statusprojectid FROM bouwplan_view WHERE (id in (:id))";
                            if (!filters[i].isEmpty()) {
                                query += " AND (" + filters[i] + ")";
                            }
                            Query queryOnzichtbaar = em.createNativeQuery(query).setParameter("id", obpList);
                            List<Object[]> lijstOnzichtbaar = queryOnzichtbaar.getResultList();
                            Iterator<Object[]> it = lijstOnzichtbaar.iterator();
                            while (it.hasNext()) {
                                Object[] waarden = it.next();
                                Integer id = (Integer) waarden[0];
                                boolean hatch = false;
                                String kleur = (String) waarden[1];

                                OnzichtbaarWoningBouwplanEntry wbe = new OnzichtbaarWoningBouwplanEntry();
                                wbe.setId(id);
                                wbe.hasHatch(hatch);
                                wbe.setKleur(kleur);
                                wbe.setLijnKleur("#000000");
                                // Same key layout as for visible plans, but with the "inactief_"
                                // prefix, which sends the group to the Or-filter branch of
                                // createVariatie.
                                String key = "inactief_" + kleur + hatch;
                                if (variatieLijst.containsKey(key)) {
                                    variatieLijst.get(key).add(wbe);
                                } else {
                                    List<WoningBouwplanEntry> ids = new ArrayList();
                                    ids.add(wbe);
                                    variatieLijst.put(key, ids);
                                }
                            }
                        }
                        // Appends this layer's NamedLayer after whatever the template root already
                        // contains.
                        createLayer(doc, root, variatieLijst, laag);
                    }
                    // Serialises the whole root element, template content plus generated layers,
                    // straight to the response stream with the default Transformer settings.
                    DOMSource domSource = new DOMSource(root);
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.transform(domSource, new StreamResult(out));
                } catch (Exception e) {
                    log.error("Fout bij maken sld: ", e);
                    response.setContentType("text/html;charset=UTF-8");
                    PrintWriter pw = new PrintWriter(out);
                    pw.write(String.valueOf(e.getMessage()));
                    pw.flush();
                }finally{
                    out.close();
                }
            }
        };
    }

    /**
     * lees variaties in en creeer layervariaties
     *
     * @param doc de omsluitende sld
     * @param root de root node
     * @param variatieLijst lijst met woningbouwplannen die afwijkende
     * opmaak(mogen) hebben
     * @param laag de laag waarvoor de styles gemaakt worden
     * @throws Exception
     */
    private void createLayer(Document doc, Node root, Map<String, List<WoningBouwplanEntry>> variatieLijst, String laag) throws Exception {
        // HashMap iteration order is unspecified, so the order of Rules inside the
        // FeatureTypeStyle can differ from run to run.
        Node namedLayer = doc.createElementNS(SLDNS, "NamedLayer");
        Node name = doc.createElementNS(SLDNS, "Name");
        name.appendChild(doc.createTextNode(laag));
        namedLayer.appendChild(name);

        Node userStyle = createUserstyle(doc, namedLayer);
        Set<Map.Entry<String, List<WoningBouwplanEntry>>> entries = variatieLijst.entrySet();
        Iterator<Map.Entry<String, List<WoningBouwplanEntry>>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<WoningBouwplanEntry>> entry = it.next();
            createVariatie(doc, entry.getKey(), entry.getValue(), userStyle);
        }
        root.appendChild(namedLayer);
    }

    /**
     * creeer usersyle, vul in namedlayer en retourneer node afkomstig uit
     * onderliggend domdocument {@code doc}
     *
     * @param doc de omsluitende sld
     * @param namedLayer laag om in op te nemen
     * @return Node waar stukken aan toegevoegd kunnen worden
     */
    private Node createUserstyle(Document doc, Node namedLayer) {
        // Returns the FeatureTypeStyle rather than the UserStyle, because Rules must be added
        // there. Every layer gets the same style name.
        Node userStyle = doc.createElementNS(SLDNS, "UserStyle");
        Node styleName = doc.createElementNS(SLDNS, "Name");
        Node featureTypeStyle = doc.createElementNS(SLDNS, "FeatureTypeStyle");

        styleName.appendChild(doc.createTextNode("nieuweStyle"));
        userStyle.appendChild(styleName);
        userStyle.appendChild(featureTypeStyle);
        namedLayer.appendChild(userStyle);
        return featureTypeStyle;
    }

    /**
     * The text before the first underscore in key chooses the branch. Active groups hold only
     * ZichtbaarWoningBouwplanEntry objects and inactive groups only OnzichtbaarWoningBouwplanEntry
     * objects, as displaySld builds them, so the casts below hold. Lists are never empty, because
     * each key is created together with its first entry.
     */
    private void createVariatie(Document doc, String key, List<WoningBouwplanEntry> woningBouwplannen, Node userStyle) throws Exception {
        String actief = key.substring(0, key.indexOf("_"));
        int relatie = actief.equals("actief") ? ACTIEF_BOUWPLAN : INACTIEF_BOUWPLAN;
        boolean isActief = actief.equals("actief");
        if (isActief) {
            for (WoningBouwplanEntry woningbouwplan : woningBouwplannen) {
                ZichtbaarWoningBouwplanEntry wbe = (ZichtbaarWoningBouwplanEntry) woningbouwplan;
                String label = wbe.getLabel();
                // Each active plan gets its own Rule, filtered on its id, with a polygon and a
                // text symbolizer, so every plan carries its own label and fill colour.
                Node rule = doc.createElementNS(SLDNS, "Rule");
                Node filter = doc.createElementNS(OGCNS, "Filter");
                Node propertyIsEqualTo = doc.createElementNS(OGCNS, "PropertyIsEqualTo");
                Node propertyName = doc.createElementNS(OGCNS, "PropertyName");
                propertyName.appendChild(doc.createTextNode("id"));
                propertyIsEqualTo.appendChild(propertyName);
                Node literal = doc.createElementNS(OGCNS, "Literal");
                literal.appendChild(doc.createTextNode("" + wbe.getId()));
                propertyIsEqualTo.appendChild(literal);
                filter.appendChild(propertyIsEqualTo);
                rule.appendChild(filter);
                userStyle.appendChild(rule);

                Node polygonSymbolizer = createStylePolygon(doc, relatie, wbe, isActief);
                Node textSymbolizer = createStyleText(doc, label, relatie, isActief);
                rule.appendChild(polygonSymbolizer);
                rule.appendChild(textSymbolizer);
            }
        } else {
            // All inactive plans of one colour share a single Rule. For example, ids 3 and 5 give
            // Filter/Or/(id = 3, id = 5), while a single id puts its PropertyIsEqualTo directly
            // under Filter without an Or.
            Node rule = doc.createElementNS(SLDNS, "Rule");
            Node filter = doc.createElementNS(OGCNS, "Filter");
            Node connectCheck = filter;
            boolean needsOr = woningBouwplannen.size() > 1;
            if (needsOr) {
                Node or = doc.createElementNS(OGCNS, "Or");
                filter.appendChild(or);
                connectCheck = or;
            }
            for (WoningBouwplanEntry woningbouwplan : woningBouwplannen) {
                OnzichtbaarWoningBouwplanEntry wbe = (OnzichtbaarWoningBouwplanEntry) woningbouwplan;
                Node propertyIsEqualTo = doc.createElementNS(OGCNS, "PropertyIsEqualTo");
                Node propertyName = doc.createElementNS(OGCNS, "PropertyName");
                propertyName.appendChild(doc.createTextNode("id"));
                propertyIsEqualTo.appendChild(propertyName);
                Node literal = doc.createElementNS(OGCNS, "Literal");
                literal.appendChild(doc.createTextNode("" + wbe.getId()));
                propertyIsEqualTo.appendChild(literal);
                connectCheck.appendChild(propertyIsEqualTo);
            }
            rule.appendChild(filter);
            userStyle.appendChild(rule);
            // The first entry supplies the colours for the whole group. This works because all
            // entries share the key and thus the same kleur, and all have the black outline.
            Node polygonsymbolizer = createStylePolygon(doc, relatie, woningBouwplannen.get(0), isActief);
            rule.appendChild(polygonsymbolizer);
        }
    }

    /**
     * Builds the fill and stroke for one plan. The fill comes from wbe's colour and the stroke
     * from its line colour. Opacity and width come from getStyleMap: stroke width 2.0 for active
     * plans and 1.0 for inactive ones, with fill opacity 0.6 for both.
     */
    private Node createStylePolygon(Document doc, int relatie, WoningBouwplanEntry wbe, boolean actief) throws Exception {
        String geoProperty = "geom";

        Map<String, String> styles = getStyleMap(actief);
        Node polygonSymbolizer = doc.createElementNS(SLDNS, "PolygonSymbolizer");
        Node geo = doc.createElementNS(SLDNS, "Geometry");
        Node propName = doc.createElementNS(OGCNS, "PropertyName");
        propName.appendChild(doc.createTextNode(geoProperty));
        geo.appendChild(propName);
        Node fill = doc.createElementNS(SLDNS, "Fill");
        Node stroke = doc.createElementNS(SLDNS, "Stroke");

        // Hatched entries get an image fill instead of a solid colour. The image name drops the
        // first character of the colour and prefixes "%23", the URL-encoded "#". For example,
        // "#00FF00" gives "%2300FF00hatchActive.png" under serverUrl + "images/".
        if (wbe.hasHatch()) {
            Node hatch = doc.createElementNS(SLDNS, "GraphicFill");
            Node graphic = doc.createElementNS(SLDNS, "Graphic");
            Node externalGraphic = doc.createElementNS(SLDNS, "ExternalGraphic");
            Element onlineResource = doc.createElementNS(SLDNS, "OnlineResource");
            Node size = doc.createElementNS(SLDNS, "Size");
            size.appendChild(doc.createTextNode("4"));
            String imageName = "%23" + (wbe.getKleur().substring(1)) + "hatchActive.png";
            onlineResource.setAttribute("xlink:href", serverUrl + "images/" + imageName);

            Node format = doc.createElementNS(SLDNS, "Format");
            format.appendChild(doc.createTextNode("image/png"));
            externalGraphic.appendChild(format);
            externalGraphic.appendChild(onlineResource);
            graphic.appendChild(externalGraphic);
            graphic.appendChild(size);
            hatch.appendChild(graphic);
            fill.appendChild(hatch);
        } else {
            // Solid fill: the entry's colour plus the 0.6 fill opacity from the style map.
            Element cssParamFillColor = doc.createElementNS(SLDNS, "CssParameter");
            cssParamFillColor.setAttribute("name", "fill");
            cssParamFillColor.appendChild(doc.createTextNode(wbe.getKleur()));
            fill.appendChild(cssParamFillColor);
            Element cssParamFillOpacity = doc.createElementNS(SLDNS, "CssParameter");
            cssParamFillOpacity.setAttribute("name", FILLOPACITY);
            cssParamFillOpacity.appendChild(doc.createTextNode(styles.get(FILLOPACITY)));
            fill.appendChild(cssParamFillOpacity);

        }

        // Stroke parameters follow the fill in both branches, and the children are appended in the
        // order Geometry, Fill, Stroke.
        Element cssParamStrokeColor = doc.createElementNS(SLDNS, "CssParameter");
        cssParamStrokeColor.setAttribute("name", "stroke");
        cssParamStrokeColor.appendChild(doc.createTextNode(wbe.getLijnKleur()));
        stroke.appendChild(cssParamStrokeColor);
        Element cssParamStrokeOpacity = doc.createElementNS(SLDNS, "CssParameter");
        cssParamStrokeOpacity.setAttribute("name", STROKEOPACITY);
        cssParamStrokeOpacity.appendChild(doc.createTextNode(styles.get(STROKEOPACITY)));
        stroke.appendChild(cssParamStrokeOpacity);
        Element cssParamStrokeWidth = doc.createElementNS(SLDNS, "CssParameter");
        cssParamStrokeWidth.setAttribute("name", STROKEWIDTH);
        cssParamStrokeWidth.appendChild(doc.createTextNode(styles.get(STROKEWIDTH)));
        stroke.appendChild(cssParamStrokeWidth);
        polygonSymbolizer.appendChild(geo);
        polygonSymbolizer.appendChild(fill);
        polygonSymbolizer.appendChild(stroke);
        return polygonSymbolizer;
    }

    /**
     * Only called for active plans. The inactive style map has no font, halo or text colour keys,
     * so calling this with actief false would pass null values to createTextNode. The label
     * content is read from the feature property naam.
     */
    private Node createStyleText(Document doc, String text, int relatie, boolean actief) throws Exception {
        Map<String, String> styles = getStyleMap(actief);
        Node textSymbolizer = doc.createElement("TextSymbolizer");
        Node geometry = doc.createElement("Geometry");
        Node propertyName = doc.createElementNS(OGCNS, "PropertyName");
        propertyName.appendChild(doc.createTextNode("geom"));
        geometry.appendChild(propertyName);
        textSymbolizer.appendChild(geometry);
        Node label = doc.createElement("ogc:Label");
        Node labelProperty = doc.createElement("ogc:PropertyName");
        labelProperty.appendChild(doc.createTextNode("naam"));
        label.appendChild(labelProperty);
        textSymbolizer.appendChild(label);

        // font
        Node font = doc.createElement("Font");
        Element cssFontFamily = doc.createElementNS(SLDNS, "CssParameter");
        cssFontFamily.setAttribute("name", FONTFAMILY);
        cssFontFamily.appendChild(doc.createTextNode(styles.get(FONTFAMILY)));
        font.appendChild(cssFontFamily);
        Element cssFontSize = doc.createElementNS(SLDNS, "CssParameter");
        cssFontSize.setAttribute("name", FONTSIZE);
        cssFontSize.appendChild(doc.createTextNode(styles.get(FONTSIZE)));
        font.appendChild(cssFontSize);
        textSymbolizer.appendChild(font);
        // halo
        Node halo = doc.createElementNS(SLDNS, "Halo");
        Node radius = doc.createElementNS(SLDNS, "Radius");
        radius.appendChild(doc.createTextNode("3"));
        Node haloFill = doc.createElementNS(SLDNS, "Fill");
        Element cssParamHaloFillColor = doc.createElementNS(SLDNS, "CssParameter");
        cssParamHaloFillColor.setAttribute("name", "fill");
        cssParamHaloFillColor.appendChild(doc.createTextNode(styles.get(HALOCOLOR)));
        haloFill.appendChild(cssParamHaloFillColor);

        halo.appendChild(haloFill);
        halo.appendChild(radius);
        textSymbolizer.appendChild(halo);

        // kleur van het label
        Node fill = doc.createElementNS(SLDNS, "Fill");
        Element cssParamFillColor = doc.createElementNS(SLDNS, "CssParameter");
        cssParamFillColor.setAttribute("name", "fill");
        cssParamFillColor.appendChild(doc.createTextNode(styles.get(TEXTCOLOR)));
        fill.appendChild(cssParamFillColor);

        textSymbolizer.appendChild(fill);

        // Every label gets the same point placement: a displacement of 10 and 20 with anchor point
        // 1.0, 1.0.
        Node labelPlacement = doc.createElement("LabelPlacement");
        Node pointPlacement = doc.createElement("PointPlacement");
        Node displacement = doc.createElement("Displacement");
        Node displacementX = doc.createElement("DisplacementX");
        displacementX.appendChild(doc.createTextNode("10"));
        Node displacementY = doc.createElement("DisplacementY");
        displacementY.appendChild(doc.createTextNode("20"));

        displacement.appendChild(displacementX);
        displacement.appendChild(displacementY);
        pointPlacement.appendChild(displacement);

        Node anchorPoint = doc.createElement("AnchorPoint");
        Node anchorPointX = doc.createElement("AnchorPointX");
        String anchorP = "1.0";
        anchorPointX.appendChild(doc.createTextNode(anchorP));
        Node anchorPointY = doc.createElement("AnchorPointY");
        anchorPointY.appendChild(doc.createTextNode(anchorP));

        anchorPoint.appendChild(anchorPointX);
        anchorPoint.appendChild(anchorPointY);
        pointPlacement.appendChild(anchorPoint);
        labelPlacement.appendChild(pointPlacement);
        textSymbolizer.appendChild(labelPlacement);
        return textSymbolizer;
    }

    /**
     * Bepaal het filter voor de extra laag van deze SLD
     *
     * @param entry sld-gegevens met de extra laag en het bijbehorende id
     * @return filter voor de query, of een lege string
     */
    private String getFilter(SldMapEntry entry) {
        // Returns an SQL condition for the extra layers based on the first extra layer's name
        // prefix. It returns an empty string when there is no extra layer, when the first is null,
        // or when no prefix matches. AND binds tighter than OR, so rows with gebruikgegevensid = 4
        // pass whatever the region. For example, "bouwplan_gemeente..." with rolId "12" gives
        // "gemeenteid = 12 and gebruikgegevensid != 1 or gebruikgegevensid = 4".
        String filter = "";
        if (entry.getExtraLaag().length == 0 || entry.getExtraLaag()[0] == null) {
            return filter;
        }
        String extraLaag = entry.getExtraLaag()[0];
        String rolId = entry.getExtraLaagId();

        if (extraLaag.startsWith("bouwplan_gemeente")) {
            filter = "gemeenteid = " + rolId + " and gebruikgegevensid != 1 or gebruikgegevensid = 4";
        } else if (extraLaag.startsWith("bouwplan_regio")) {
            filter = "regioid = " + rolId + " and (gebruikgegevensid != 3 and gebruikgegevensid != 1 or gebruikgegevensid is null) or gebruikgegevensid = 4";
        } else if (extraLaag.startsWith("bouwplan_provincie")) {
            filter = "provincieid = " + rolId + " and (gebruikgegevensid != 3 and gebruikgegevensid != 1 or gebruikgegevensid is null) or gebruikgegevensid = 4";
        } else if (extraLaag.startsWith("bouwplan_rijk")) {
            filter = "gebruikgegevensid = 4";
        }
        return filter;
    }

    /**
     * maak een map met parametercodes en de bijbehorende (inline)css-parameters
     *
     * @param actief is het bouwplan actief of inactief?
     * @return gevulde styles
     * @throws Exception
     */
    private Map<String, String> getStyleMap(boolean actief) throws Exception {

        // A new map is built on every call. The active map holds fill, stroke, text, halo and font
        // values, while the inactive map holds only fill colour, fill opacity, stroke opacity and
        // stroke width.
        Map<String, String> styles = new HashMap();
        if (actief) {
            styles.put(FILLCOLOR, "#FF0000");
            styles.put(FILLOPACITY, "0.6");
            styles.put(STROKEOPACITY, "1.0");
            styles.put(STROKEWIDTH, "2.0");
            styles.put(TEXTCOLOR, "#000000");
            styles.put(HALOCOLOR, "#FFFFFF");

            styles.put(FONTFAMILY, "arial");
            styles.put(FONTSIZE, "10");
        } else {
            styles.put(FILLCOLOR, "#999999");
            styles.put(FILLOPACITY, "0.6");
            styles.put(STROKEOPACITY, "1.0");
            styles.put(STROKEWIDTH, "1.0");
        }
        return styles;
    }

    /**
     * Parses WEB-INF/DefaultSld.xml from the deployed web application. getRealPath can return null
     * when the path cannot be mapped to a file. Any failure is only logged and null is returned,
     * which displaySld then reports when it uses the document.
     */
    private Document getDefaultSld() {
        Document doc = null;
        try {

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            ServletContext sc = getContext().getServletContext();
            String p = sc.getRealPath("/WEB-INF/DefaultSld.xml");
            File f = new File(p);
            doc = db.parse(f);

        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return doc;
    }

}
