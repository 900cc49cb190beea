/*
 * Exports a chosen set of building plans from a PostGIS database into shapefiles and
 * semicolon-separated CSV files, then emails the requesting user a download link or an error
 * message. The constructor copies the request data and the settings held by ExportConfigServlet,
 * and picks the CSV views from the two export flags. run() creates a unique working directory and
 * opens the PostGIS store. It writes the shapefiles, the label CSV and one CSV per view, and
 * always finishes by sending the email and releasing the store. The featureBuilder field is shared
 * state: createShape must create it before processFeature is called for that shape.
 */
package nl.b3p.pzh.rwbp.export;

import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;

import nl.b3p.commons.csv.CsvOutputStream;
import nl.b3p.commons.services.FormUtils;
import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.Bouwplanopmerking;
import nl.b3p.pzh.rwbp.entity.Gebruiker;
import nl.b3p.pzh.rwbp.entity.Gemeente;
import nl.b3p.pzh.rwbp.entity.Provincie;
import nl.b3p.pzh.rwbp.entity.ProvincieAdditionalVariable;
import nl.b3p.pzh.rwbp.entity.ProvincieAdditionalVariableValue;
import nl.b3p.pzh.rwbp.entity.Regio;
import nl.b3p.pzh.rwbp.entity.VariableType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.DataUtilities;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.data.postgis.PostgisNGDataStoreFactory;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.factory.GeoTools;
import org.geotools.feature.AttributeTypeBuilder;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.GeometryType;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.stripesstuff.stripersist.Stripersist;

/**
 * One instance handles one export request on its own thread; all inputs are fixed at construction,
 * so start() should be called once.
 */
public class ExportBouwplannenThread extends Thread {

    private static final Log log = LogFactory.getLog(
            ExportBouwplannenThread.class);
    
    /**
     * Connection and output defaults; the constructor overwrites each of these eight values with
     * the ExportConfigServlet settings before any are read.
     */
    private String host = "localhost";
    private String port = "5432";
    private String db = "rwbp";
    private String schema = "public";
    private String username = "rwbp";
    private String pass = "password";
    private String featureTypeIdProperty = "id";
    private String outputExtension = ".shp";
    
    /**
     * Plan ids to export. They filter every view on featureTypeIdProperty and are also loaded as
     * Bouwplan entities for the label CSV.
     */
    private Integer[] geselecteerdePlannen;
    private Gebruiker user;
    private String downloadservlet;
    private String mailhost;
    private String sendfrom;
    private String path;
    private boolean toelichting;
    
    /**
     * Database view names to export as CSV, filled by initExportTypes. run() parses each one as
     * "<exportType>_<type>_view", so every entry must contain an underscore followed later by
     * "_view".
     */
    private List<String> csvViews = new ArrayList();
    private boolean exportvolledig;
    private boolean exporteenvoudig;
    private String explanationPath;
    /**
     * Rebuilt by createShape for each rewritten shapefile type and used by processFeature;
     * buildFeature resets it, so one builder serves every feature in turn.
     */
    private SimpleFeatureBuilder featureBuilder;

    public ExportBouwplannenThread(Integer[] geselecteerdePlannen, Gebruiker user, String path, boolean exporteenvoudig, boolean exportvolledig) throws Exception {
        
        this.geselecteerdePlannen = geselecteerdePlannen;
        this.user = user;
        this.path = path;
        
        host = ExportConfigServlet.getHost();
        port = ExportConfigServlet.getPort();
        db = ExportConfigServlet.getDb();
        schema = ExportConfigServlet.getSchema();
        username = ExportConfigServlet.getUsername();
        pass = ExportConfigServlet.getPass();
        featureTypeIdProperty = ExportConfigServlet.getFeatureTypeIdProperty();
        outputExtension = ExportConfigServlet.getOutputExtension();
        downloadservlet = ExportConfigServlet.getDownloadservlet();
        mailhost = ExportConfigServlet.getMailhost();
        sendfrom = ExportConfigServlet.getSendfrom();
        explanationPath = ExportConfigServlet.getExplanationPath();
        
        this.exportvolledig = exportvolledig;
        this.exporteenvoudig = exporteenvoudig;
        
        // Must come after the two flags are assigned, because it reads them to decide which views
        // are exported.
        initExportTypes();
    }

    @Override
    public void run() {
        // Gives this thread its own EntityManager outside a web request; it is balanced by
        // requestComplete in the finally block.
        Stripersist.requestInit();
        EntityManager em = Stripersist.getEntityManager();
        
        DataStore sds = null;
        
        Exception e = null;
        String workingName = null;
        try {
            // The directory name is unique per export; if mkdir fails, this is only logged, and
            // the later file writes then raise the error that reaches the email.
            workingName = ExportConfigServlet.uniqueName(File.separator, "", true);
            File workingDir = new File(workingName);
            boolean dirCreated = workingDir.mkdir();
            if (!dirCreated) {
                log.error("Could not crate workingdir: " + workingDir.getAbsolutePath());
            }
            
            sds = getSourceDatastore();

            // DataStoreFinder returns null when no factory accepts the parameters; turning that
            // into an exception makes the email report the failure.
            if (sds == null) {
                throw new ServletException("Kan geen verbinding maken met bron.");
            }
            
            // The full export writes the shapefile into the "volledig" subdirectory together with
            // labels.csv; a shapefile error here skips all later steps.
            if (exportvolledig) {
                createShape(sds, "basis_shape", "volledig", workingName);
                
                createLabelCsv(workingName);
            }
            
            if (exporteenvoudig) {
                createShape(sds, "eenvoudig_overzicht_shape_view", "eenvoudig", workingName);   
            }

            // Splits the view name on its first underscore and on "_view". For
            // "volledig_overzicht_additional_variables_view", exportType is "volledig" and type is
            // "overzicht_additional_variables", giving
            // volledig/volledig_overzicht_additional_variables.csv.
            for (String view : csvViews) {
                int begin = view.indexOf("_");
                int eind = view.indexOf("_view");

                String type = view.substring(begin+1, eind);               
                String exportType = view.substring(0, begin);
                
                // Maps a few view types to plural file names: "opmerking" becomes "opmerkingen"
                // and "aantal" becomes "aantallen"; "extravelden" keeps its name.
                if (type.equals("opmerking")) {
                    type = "opmerkingen";
                } else if (type.equals("extravelden")) {
                    type = "extravelden";
                } else if (type.equals("aantal")) {
                    type = "aantallen";
                }
                
                String filename = exportType + "_" + type;
                
                // Report views go into a directory named after their type, with the file name
                // "<type>_rapportage".
                if (view.indexOf("rapportage") != -1) {
                    filename = type + "_rapportage";
                    exportType = type;
                }
                
                // Only the remarks view gets this user's remarks with access level 1; they fill an
                // extra "prive" column matched to rows by plan id.
                List priveOpmerkingen = null;
                if (view.equals("volledig_opmerking_view")) {
                    priveOpmerkingen = em.createQuery("from Bouwplanopmerking where gebruiker = :gebruiker and accesslevel.id = :accesslevel")
                            .setParameter("gebruiker", user)
                            .setParameter("accesslevel", new Integer(1))
                            .getResultList();
                }
                    
                
                // Every view is read with the same id filter as the shapefiles, so CSV rows and
                // shape features cover the same plans.
                SimpleFeatureSource sfsCSV = sds.getFeatureSource(view);
                SimpleFeatureType sftCSV = sfsCSV.getSchema();
                SimpleFeatureCollection sourceFcCSV = this.getFeatureCollection(sfsCSV, geselecteerdePlannen);                
                CsvOutputStream csvWriter = null;
                FeatureIterator fit = null;
                try {
                    fit = sourceFcCSV.features();


                    // mkdir returns false when the directory already exists, for example
                    // "volledig" after createShape; that case is harmless, so the result is
                    // ignored.
                    File typeDir = new File(workingName + File.separator + exportType + File.separator);
                    typeDir.mkdir();
                    File f = new File(typeDir, filename + ".csv");
                    FileWriter fw = new FileWriter(f);

                    csvWriter = new CsvOutputStream(fw, ';', false);
                    String[] kolommen = null;
                    // The "prive" column is appended last, and only when the user has such
                    // remarks. Every other column comes from the view schema in its original
                    // order.
                    if (view.equals("volledig_opmerking_view") && priveOpmerkingen != null && priveOpmerkingen.size() > 0) {
                        kolommen = new String[sftCSV.getAttributeCount()+1];
                        kolommen[kolommen.length-1] = "prive";
                    } else {
                        kolommen = new String[sftCSV.getAttributeCount()];
                    }
                    for (int i = 0; i < sftCSV.getAttributeCount(); i++) {
                        AttributeDescriptor ad = sftCSV.getDescriptor(i);
                        kolommen[i] = ad.getLocalName();
                    } 
                    // Views whose names start with "pertype" get an extra first row that places
                    // year-range labels above fixed column positions. It lines up only while the
                    // view keeps its column order.
                    if (view.indexOf("pertype") == 0) {
                        String[] head = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Tot 2015", "", "", "", "", "", "", "", "", "", "2015 - 2019", "", "", "", "", "", "", "", "", "", "2020 - 2024", "", "", "", "", "", "", "", "", "", "2025 - 2029", "", "", "", "", "", "", "", "", "", "2030 en verder"};
                        csvWriter.writeRecord(head);
                    }
                    csvWriter.writeRecord(kolommen);
                    while (fit.hasNext()) {
                        Feature feature = fit.next();
                        // emptyOpmerking stays true unless some column other than the first holds
                        // a value. For the remarks view, rows that carry only an id are then
                        // skipped.
                        String[] values = new String[kolommen.length];
                        boolean emptyOpmerking = true;
                        for (int i = 0; i < kolommen.length; i++) {
                            // The "prive" column is last, so values[0] already holds the plan id
                            // from the first view column. A non-numeric id throws, which ends this
                            // CSV through the catch below.
                            if (kolommen[i].equals("prive")) {
                                String waarde = "";
                                int bouwplanid = Integer.parseInt(values[0]);
                                // If several private remarks match the same plan, the last one
                                // found is written.
                                for (Iterator op = priveOpmerkingen.iterator(); op.hasNext();) {
                                    Bouwplanopmerking opmerking = (Bouwplanopmerking)op.next();
                                    if (opmerking.getBouwplan().getId().intValue() == bouwplanid) {
                                        waarde = opmerking.getOpmerking();
                                        emptyOpmerking = false;
                                    }
                                }
                                if (waarde != null) {
                                    values[i] = waarde;
                                    if (waarde.contains("\r")) {
                                        waarde = waarde.replaceAll("\r", " ");    
                                    }
                                    if (waarde.contains("\n")) {
                                        waarde = waarde.replaceAll("\n", " ");
                                    }
                                } else {
                                    values[i] = "";
                                }
                            } else if (kolommen[i].equals("oplevering")) {
                                Property prop = feature.getProperty(kolommen[i]);
                                if (prop != null && prop.getValue() != null) {
                                    Date datum = (Date)prop.getValue();
                                    SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
                                    sdf.applyPattern("dd-MM-yyyy");
                                    values[i] = sdf.format(datum);
                                    // The first column is the id, so a value there does not count
                                    // as content for the empty-row check.
                                    if (i > 0) {
                                        emptyOpmerking = false;
                                    }
                                } else {
                                    values[i] = "";
                                }
                            } else {
                                // Values are written with toString(); carriage returns and line
                                // feeds become spaces so each record stays on one CSV line.
                                Property prop = feature.getProperty(kolommen[i]);
                                if (prop != null && prop.getValue() != null) {
                                    String waarde = prop.getValue().toString();
                                    if (waarde.contains("\r")) {
                                        waarde = waarde.replaceAll("\r", " ");    
                                    }
                                    if (waarde.contains("\n")) {
                                        waarde = waarde.replaceAll("\n", " ");
                                    }
                                    values[i] = waarde;
                                    if (i > 0) {
                                        emptyOpmerking = false;
                                    }
                                } else {
                                    values[i] = "";
                                }
                            }
                        }
                        if (emptyOpmerking == true && view.equals("volledig_opmerking_view")) {
                            continue;
                        }
                        csvWriter.writeRecord(values);
                    }
                } catch (Exception ex) {
                    log.error("Fout bij maken van csv", ex);
                    
                } finally {
                    // Closing the writer also closes the underlying FileWriter; the iterator is
                    // closed to release the database cursor, on success or failure.
                    if (csvWriter != null) {
                        csvWriter.close();
                    }
                    if (fit != null) {
                        fit.close();
                    }
                }

                
            }
        } catch (Exception ex) {
            log.error("Fout bij exporteren", ex);
            // Kept so sendEmail sends the failure text instead of the download link.
            e = ex;
        } finally {
        
            
            // The email goes out on success and on failure. The store is disposed and the
            // request-scoped EntityManager released only after that.
            this.sendEmail(workingName, e);
            
            if(sds != null) {
                sds.dispose();
            }
            
            Stripersist.requestComplete();
            log.debug("Done with making export files!");
        }
    }
    
    /**
     * Reads the filtered features of one PostGIS view and writes them to
     * <workingName>/<type>/<featureType><outputExtension> in a single transaction. On error it
     * rolls back and rethrows, which stops the rest of run().
     */
    private void createShape(DataStore sds, String featureType, String type, String workingName) throws IOException, Exception {
        
        String filename = featureType;

        SimpleFeatureSource sfs = sds.getFeatureSource(featureType);
        
        SimpleFeatureType sft = sfs.getSchema();
        
        // Get the features
        SimpleFeatureCollection sourceFc = this.getFeatureCollection(sfs, geselecteerdePlannen);
        
        // EPSG:28992 (Amersfoort / RD New) is forced onto the shapefile schema regardless of the
        // source type's CRS.
        CoordinateReferenceSystem crs = CRS.decode("EPSG:28992");
        
        SimpleFeatureType newFt = fixFeatureType(sft);
        // Must be set before processFeature runs, because processFeature reads this field.
        featureBuilder = new SimpleFeatureBuilder(newFt);

        File newShapeFile = new File(workingName + File.separator + type + File.separator + filename + outputExtension);
        
        File typeDir = new File(workingName + File.separator + type);
        typeDir.mkdir();

        ShapefileDataStore dds = createDestinationDatastore(newShapeFile);
        dds.createSchema(newFt);
        dds.forceSchemaCRS(crs);
                
        // Begin een nieuwe transactie op shape bestand
        Transaction transaction = new DefaultTransaction("create");
        
        // The shapefile store names its single type after the file's base name, which is
        // featureType here.
        FeatureStore destFs = (FeatureStore) dds.getFeatureSource(filename);
        destFs.setTransaction(transaction);

        SimpleFeatureIterator it = null;
        try {
            // All features are collected in memory first and then added in one call, so the
            // transaction commits a single batch.
            List<SimpleFeature> features = new ArrayList();
            
            // Loop door de features van Postgis heen en sla op in shape
            it = sourceFc.features();
            while (it.hasNext()) {
                SimpleFeature sourceFeature = it.next();
                // Passes the source type, not the rewritten one. Attributes are read by their
                // original names and added in the same order as the rewritten columns, which
                // fixFeatureType preserves.
                SimpleFeature destFeature = processFeature(sourceFeature, sft);
                features.add(destFeature);
            }
            SimpleFeatureCollection collection = DataUtilities.collection(features);
            
            destFs.addFeatures(collection);
            transaction.commit();
            
            
        } catch (Exception exc) {
            // Rollback discards the partial write; the finally block still closes the iterator,
            // the transaction and the store.
            log.error("Fout bij schrijven van features naar datastore... Doe rollback", exc);
            transaction.rollback();
            throw exc;    
        } finally {
            if (it != null) {
                it.close();
            }
            transaction.close();
            dds.dispose();
        }
    }
    
    /**
     * Builds volledig/labels.csv with one row per selected plan. Each row holds the text chosen
     * for each LABEL-type configurable variable, based on the plan's municipality, province and
     * region.
     */
    private void createLabelCsv(String workingName) {
        EntityManager em = Stripersist.getEntityManager();
        
        // These label names are both the keys of each plan's map and the fallback texts when no
        // configured value matches.
        List<String> optionalLabelVars = em.createQuery("SELECT label FROM ConfigurableVariable WHERE type = :type", String.class)
                .setParameter("type", VariableType.LABEL)
                .getResultList();
        
        // Caches the province's label variables, so the query runs once per province rather than
        // once per plan.
        Map<Provincie, List<ProvincieAdditionalVariable>> provLabelVars = new HashMap();
        
        Map<Bouwplan, Map<String, String>> values = new HashMap();
        for (Integer id: geselecteerdePlannen) {
            Bouwplan bp = em.find(Bouwplan.class, id);
            
            Gemeente gemeente = bp.getGemeente();
            Provincie p = gemeente.getProvincie();
            
            List<ProvincieAdditionalVariable> labelVars = null;
            if (provLabelVars.containsKey(p)) {
                labelVars = provLabelVars.get(p);
            } else {
                labelVars = em.createQuery("FROM ProvincieAdditionalVariable WHERE label = true and additional_variable in :vars and provincie = :provincie")
                            .setParameter("vars", optionalLabelVars)
                            .setParameter("provincie", p)
                            .getResultList();
                provLabelVars.put(p, labelVars);
            }
            
            Map<String, String> labelMap = new HashMap();
            Regio regio = gemeente.getRegio();
            // For each label, a value applies when the municipality has no region and the value is
            // marked for municipalities, or when the value's regions contain the municipality's
            // region. A later match overwrites an earlier one. With no match the label name itself
            // is written, for example "Koop1".
            for (String optionalLabelVar: optionalLabelVars) {
                
                String value = null;
                for (ProvincieAdditionalVariable labelVar: labelVars) {
                    if (labelVar.getAdditional_variable().equals(optionalLabelVar)) {
                        for (ProvincieAdditionalVariableValue pavv: labelVar.getValues()) {
                            if (regio == null && pavv.isUsedByMunicipalities()) {
                                value = pavv.getValue();
                            }
                            if (pavv.getRegios().contains(gemeente.getRegio())) {
                                value = pavv.getValue();
                            }
                        }
                    }
                }
                
                labelMap.put(optionalLabelVar, value != null ? value : optionalLabelVar);
            }
            
            values.put(bp, labelMap);
        }
        
        File typeDir = new File(workingName + File.separator + "volledig" + File.separator);
        typeDir.mkdir();
        File f = new File(typeDir, "labels.csv");
        
        CsvOutputStream csvWriter = null;
        try {
            FileWriter fw = new FileWriter(f);
            csvWriter = new CsvOutputStream(fw, ';', false);
            // The header names are fixed lowercase, while the lookups use capitalised label names.
            // Rows follow HashMap order, not the order of the selected ids.
            String[] kolommen = new String[] { "id", "koop1", "koop2", "koop3", "koop4", "huur1", "huur2", "huur3", "huur4" };
            csvWriter.writeRecord(kolommen);
            for (Bouwplan bouwplan: values.keySet()) {
                Map<String, String> labels = values.get(bouwplan);
                String[] rij = new String[] { 
                    bouwplan.getId().toString(),
                    labels.get("Koop1"),
                    labels.get("Koop2"),
                    labels.get("Koop3"),
                    labels.get("Koop4"),
                    labels.get("Huur1"),
                    labels.get("Huur2"),
                    labels.get("Huur3"),
                    labels.get("Huur4")
                };
                csvWriter.writeRecord(rij);
            }
        } catch (IOException ex) {
            log.error("Error writing label csv:", ex);
        } finally {
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (IOException ex) {
                    log.error("Cannot close csvwriter.");
                }
            }
        }
    }
    
    /**
     * Sends the result mail through the configured SMTP host; send errors are only logged, so
     * run() still completes.
     */
    private void sendEmail(String workingName, Exception e) {
        // split() takes a regex, so the separator is escaped with a backslash. This keeps a
        // Windows "\" separator valid. For "/tmp/export123" the last part, "export123", is used in
        // the link.
        String prefix = "\\" + File.separator;
        String[] splitWorkingName = workingName.split(prefix);
        String filename = splitWorkingName[splitWorkingName.length -1];
        
        String downloadLink = path + downloadservlet + "?filename=" + filename + "&toelichting=" + toelichting;
        String to = user.getEmail();
        Date today = new Date(System.currentTimeMillis());
        String subject =  "Export bouwplannen " + FormUtils.DateToString(today, null);
        String body = null;
        
        // The failure message is plain text with the exception's toString(), but it is still sent
        // through setHtmlMsg.
        if (e != null) {
            body = "De export is mislukt. \nFoutmelding: \n" + e;  
        } else {
            body= "<html><body>" 
                    + "<p>U kunt nu met de onder staande link de export downloaden." + "<br>" 
                    + "Let op! De bestanden worden na het downloaden van de server verwijderd." + "<br>" 
                    + "Deze link is dus slechts 1 maal te gebruiken. Tevens dient u ingelogd te zijn. " 
                    + "</p>" 
                    + "<a href=\"" + downloadLink + "\">Downloaden</a>"
                    + "</body></html>"; 
        }
        HtmlEmail email = new HtmlEmail();
        
        try {
            email.setHtmlMsg(body);
            email.addTo(to);
            email.setFrom(sendfrom);
            email.setSubject(subject);
            email.setHostName(mailhost);
            email.send();
        } catch (EmailException ex) {
            log.error("Error bij senden email " + ex);
        }
    }
    
    /**
     * Forces a ".shp" name before creating an empty shapefile store. A file name with another
     * extension has its last four characters replaced, so "a.dbf" becomes "a.shp"; a directory
     * gets "shapefile.shp" appended.
     */
    private ShapefileDataStore createDestinationDatastore(File file) throws MalformedURLException, IOException {
        String path = file.getAbsolutePath();     
        if (!path.toLowerCase().endsWith(".shp")) {
            final String newPath;
            if (!file.isDirectory()) {
                newPath = path.substring(0, path.length() - 4) + ".shp";
            }  else {
                newPath = path + "shapefile.shp";
            }                        
            file = new File(newPath);
        }
                
        DataStoreFactorySpi factory = new ShapefileDataStoreFactory();
        
        Map params = new HashMap();
        params.put("url", file.toURI().toURL());
        // No spatial index file is created for the new shapefile.
        params.put("create spatial index", Boolean.FALSE);
        
        ShapefileDataStore newDataStore = (ShapefileDataStore) factory.createNewDataStore(params);
        return newDataStore;
    }
    
    /**
     * Builds PostGIS connection parameters from the configured values; DataStoreFinder returns
     * null if no installed factory accepts them.
     */
    private DataStore getSourceDatastore() throws Exception {
        Map params = new HashMap();
        params.put(PostgisNGDataStoreFactory.DBTYPE.key, "postgis");
        params.put(PostgisNGDataStoreFactory.HOST.key, host);
        params.put(PostgisNGDataStoreFactory.PORT.key, port);
        params.put(PostgisNGDataStoreFactory.DATABASE.key, db);
        params.put(PostgisNGDataStoreFactory.USER.key, username);
        params.put(PostgisNGDataStoreFactory.PASSWD.key, pass);
        params.put(PostgisNGDataStoreFactory.SCHEMA.key, schema);
        return DataStoreFinder.getDataStore(params);
    }

    /**
     * Builds one equality filter per selected id on featureTypeIdProperty and joins them with OR.
     * For ids 3 and 7 this gives id = 3 OR id = 7.
     */
    private SimpleFeatureCollection getFeatureCollection(SimpleFeatureSource fs, Integer[] geselecteerdePlannen) throws IOException {
        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(GeoTools.getDefaultHints());

        List orFilters = new ArrayList();
        for (int i = 0; i < geselecteerdePlannen.length; i++) {
            try {
                orFilters.add(ff.equals(ff.property(this.featureTypeIdProperty), ff.literal(geselecteerdePlannen[i])));
            } catch (NumberFormatException nfe) {
                log.error("Kan filter niet toevoegen. Plan: " + geselecteerdePlannen[i] + "is geen int", nfe);
            }
        }

        Filter combinedFilter = ff.or(orFilters);

        return fs.getFeatures(combinedFilter);
    }

    /**
     * Only the full export adds CSV views, so a simple export produces just its shapefile.
     */
    private void initExportTypes() throws Exception {
        if (exportvolledig) {
            csvViews.add("volledig_hoofdscherm_view");
            csvViews.add("volledig_detailplanning_view");
            csvViews.add("volledig_overzicht_additional_variables_view");     
        }
        if (exporteenvoudig) {
            // TODO maak csv exports voor eenvoudig gebruik
        }
    }

    /**
     * Shapefile attribute names hold at most ten characters. Longer names are cut to ten, and a
     * clash with a name already handled is resolved by replacing trailing characters with a
     * counter. For example, "oplevering_datum" then "oplevering_type" become "oplevering" and
     * "opleverin1", and a third becomes "opleverin2".
     */
    private SimpleFeatureType fixFeatureType(SimpleFeatureType sft) {
        SimpleFeatureTypeBuilder schemaBuilder = new SimpleFeatureTypeBuilder();

        schemaBuilder.init(sft);
        List<AttributeDescriptor> attributeDescriptors = new ArrayList(sft.getAttributeDescriptors());
        
        List<String> addedNames = new ArrayList<String>();

        for (int i = 0; i < attributeDescriptors.size(); i++) {
            AttributeDescriptor desc = attributeDescriptors.get(i);
            if (desc.getLocalName().length() > 10) {
                AttributeTypeBuilder attributeTypeBuilder = new AttributeTypeBuilder();
                attributeTypeBuilder.init(desc);
                
                String newName = desc.getLocalName().substring(0, 10);
                int counter = 0;
                // Names are checked only against attributes handled earlier in order; the search
                // stops when the counter reaches 100.
                while (addedNames.contains(newName)) {
                    counter++;
                    if (counter == 100) {
                        break;
                    }
                    
                    newName = newName.substring(0, (10 - ("" + counter).length()));
                    newName = newName + counter;
                }
                
                addedNames.add(newName);
                desc = attributeTypeBuilder.buildDescriptor(newName);
                attributeDescriptors.set(i, desc);
            } else if (desc instanceof GeometryDescriptor) {
                AttributeTypeBuilder attributeTypeBuilder = new AttributeTypeBuilder();
                attributeTypeBuilder.init(desc);
                attributeTypeBuilder.setBinding(Polygon.class);
                GeometryType geometryType = attributeTypeBuilder.buildGeometryType();
                desc = attributeTypeBuilder.buildDescriptor("the_geom", geometryType);
                attributeDescriptors.set(i, desc);
                addedNames.add(desc.getLocalName());
            } else {
                addedNames.add(desc.getLocalName());
            }
        }
        schemaBuilder.setAttributes(attributeDescriptors);
        
        // The source CRS is copied here; createShape then overrides it on the shapefile with
        // EPSG:28992.
        schemaBuilder.setCRS(sft.getCoordinateReferenceSystem());
        schemaBuilder.setDefaultGeometry("the_geom");
        
        return schemaBuilder.buildFeatureType();
    }

    /**
     * Copies the attributes of one source feature, by name and in descriptor order, into the
     * shared builder. buildFeature(null) lets the builder generate the feature id and clears it
     * for the next feature.
     */
    private SimpleFeature processFeature(SimpleFeature source, SimpleFeatureType newFt) {
        
        for (AttributeDescriptor attributeDescriptor : newFt.getAttributeDescriptors()) {
            Object b = source.getAttribute(attributeDescriptor.getLocalName()); 
            featureBuilder.add(b);
        }
        SimpleFeature feature = featureBuilder.buildFeature(null);

        return feature;
    }
}
