/*
 * Unpacks an uploaded zip into a temporary folder, turns every feature of every .shp file found in
 * it into a Bouwplan, and deletes the folder afterwards. parse drives the flow:
 * writeZipToWorkingDir extracts the entries, parseFiles walks the folder tree, and parseShape
 * reads each shapefile through GeoTools. parseShape reads attributes leniently through EasyFeature
 * and resolves reference values such as gemeente and plantype with queries on the Stripersist
 * EntityManager. Per-year planned numbers are attached by loadPlanning, and the plans are
 * collected in a list returned to the caller.
 */
package nl.b3p.pzh.rwbp.parse;

import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;

import nl.b3p.commons.services.StreamCopy;
import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.BouwplanVariable;
import nl.b3p.pzh.rwbp.entity.Gebruiker;
import nl.b3p.pzh.rwbp.entity.Gebruikgegevens;
import nl.b3p.pzh.rwbp.entity.Gemeente;
import nl.b3p.pzh.rwbp.entity.Ontwikkelaartype;
import nl.b3p.pzh.rwbp.entity.Plantype;
import nl.b3p.pzh.rwbp.entity.Statusplanologisch;
import nl.b3p.pzh.rwbp.entity.Statusproject;
import nl.b3p.pzh.rwbp.export.ExportConfigServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.stripesstuff.stripersist.Stripersist;

public class ShapeParser extends Parser {

    private static final Log log = LogFactory.getLog(ShapeParser.class);

    /**
     * Shapefile attribute names read per feature; several are cut to ten characters, the dBase
     * field name limit. Matching tolerates case because EasyFeature.getObject also tries the upper
     * and lower case forms.
     */
    public static final String ID = "id";
    public static final String NAAM = "naam";
    public static final String GEMEENTE = "gemeente";
    public static final String PLAATSNAAM = "plaatsnaam";
    public static final String REFERENTIE = "referentienummer";
    public static final String BESTEMMINGSPLANNAAM = "bestemming";
    public static final String IMRO_NUMMER = "imronummer";
    public static final String MASTERPLAN = "masterplan";
    public static final String ONTWIKKELAARSTYPE = "opdrachtg_";
    public static final String ONTWIKKELAAR_NAMELIJK = "opdrachtge";
    public static final String PLANTYPE = "plantype";
    public static final String STATUSPLAN = "status_pla";
    public static final String STATUSPROJECT = "status_pro";
    public static final String KNELPUNTEN = "knelpunten";
    public static final String JAAR_BEGIN = "jaar_eerst";
    public static final String JAAR_EIND = "jaar_laats";
    public static final String PLANCAPACITEIT = "totaalcapa";
    public static final String RESTCAPACITEIT = "restcapaci";
    public static final String SLOOP = "sloop";
    public static final String RESTSLOOP = "rest_sloop";
    
    @Override
    public List<Bouwplan> parse(final InputStream is, Gebruiker gebruiker) throws IOException, Exception {
        String workingName = ExportConfigServlet.uniqueName(File.separator, "", true);
        File workingDir = new File(workingName);
        workingDir.mkdir();
        List<Bouwplan> bouwplannen = null;
        // The finally block removes the extracted files whether extraction or parsing succeeds or
        // throws, so an exception leaves no working folder behind.
        try {
            writeZipToWorkingDir(is, workingDir);        
            bouwplannen = parseFiles(workingDir, gebruiker);
        } finally {
            deleteDir(workingDir);
        }
        return bouwplannen;
    }
    
    /**
     * Recursively delete dir
     */
    public static boolean deleteDir(File dir) {
        // Deletes children depth-first, because File.delete cannot remove a non-empty folder. The
        // returned value reflects only the deletion of dir itself; a child that fails to delete
        // makes that final delete fail too.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    deleteDir(children[i]);
                } else {
                    children[i].delete();
                }
            }
            return dir.delete();
        } else {
            return dir.delete();
        }
    }
    
    /**
     * Writes the zip to the local folder "workingDir". Recursively creates
     * required folders to reconstruct the file structure of the given zip.
     * 
     * @param is The inputstream of the zip data
     * @param workingDir The folder to write the zips files to.
     * @throws IOException 
     */
    private void writeZipToWorkingDir(InputStream is, File workingDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(is);
        try {
            byte[] buffer = new byte[2048];
            ZipEntry currentFile;
            // The trailing separator matters: without it a sibling folder whose name merely starts
            // with the working folder's name would also pass the startsWith check.
            String workingPath = workingDir.getCanonicalPath() + File.separator;
            while ((currentFile = zip.getNextEntry()) != null) {
                String newFile = workingDir.getAbsolutePath() + File.separator + currentFile.getName();
                // Skip entries that would end up outside the working folder
                if (!new File(newFile).getCanonicalPath().startsWith(workingPath)) {
                    log.debug("Skipping zip entry outside working dir: " + currentFile.getName());
                    continue;
                }
                // Parents are created for directory entries too, but the directory itself is not,
                // so empty folders in the zip are not recreated; folders holding files appear via
                // their files' parents.
                createParentDir(new File(newFile));
                if (currentFile.isDirectory()) {
                    continue;
                } else {
                    try {
                        OutputStream os = new FileOutputStream(newFile);
                        try {
                            // Reads from a ZipInputStream stop at the end of the current entry, so
                            // the copy writes only this entry's bytes.
                            StreamCopy.copy(zip, os);
                        } finally {
                            os.close();
                        }
                    } catch (FileNotFoundException fne) {
                        // Entry could not be written, skip it
                        log.debug(fne);
                    } finally {
                        // closeEntry runs even when the output file could not be opened, so the
                        // stream is positioned for the next getNextEntry call.
                        zip.closeEntry();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }
    
    /**
     * Collects plans depth-first from every .shp file below the given file. Companion files such
     * as .dbf and .shx are not parsed here; GeoTools opens them next to the .shp.
     */
    private List<Bouwplan> parseFiles(File file, Gebruiker gebruiker) throws IOException, Exception {
        List<Bouwplan> bouwplannen = new ArrayList();
        if (file.isDirectory() && file.listFiles() != null) {
            // Go recursive
            for (File f : file.listFiles()) {
                bouwplannen.addAll(parseFiles(f, gebruiker));
            }
        } else if (file.isFile() && file.getName().toLowerCase().endsWith(".shp")) {
            bouwplannen.addAll(parseShape(file, gebruiker)); // parse shapes
        }
        return bouwplannen;
    }
    
    private List<Bouwplan> parseShape(File file, Gebruiker gebruiker) throws IOException, Exception {
        Map map = new HashMap();
        // Supplying the shapefile URL under the URLP key lets DataStoreFinder pick the shapefile
        // data store.
        map.put(ShapefileDataStoreFactory.URLP.key, file.toURI().toURL());
        DataStore datastore = DataStoreFinder.getDataStore(map);

        // Only the first type name is read; a shapefile data store exposes a single feature type.
        FeatureSource fs = datastore.getFeatureSource(datastore.getTypeNames()[0]);
        FeatureCollection fc = fs.getFeatures();
        FeatureIterator iterator = fc.features();
        
        EntityManager em = Stripersist.getEntityManager();
        
        List <Bouwplan> bouwplannen = new ArrayList();
        try {
            while (iterator.hasNext()) {
                EasyFeature f = new EasyFeature(iterator.next());
                
                Bouwplan b = new Bouwplan();
                
                b.setNaam(f.getString(NAAM));
                String gemeente = f.getString(GEMEENTE);
                // When no Gemeente has this exact name the plan's gemeente stays unset; when
                // several match, the first result is used.
                if (gemeente != null) {
                    List<Gemeente> list = em.createQuery("FROM Gemeente where naam=:n")
                        .setParameter("n", gemeente)
                        .getResultList();
                    if (list.size() > 0) {
                        b.setGemeente(list.get(0));
                    }
                }
                b.setPlaatsnaam(f.getString(PLAATSNAAM));
                b.setReferentienummer(f.getString(REFERENTIE));
                b.setBestemmingsplannaam(f.getString(BESTEMMINGSPLANNAAM));
                b.setImronummer(f.getString(IMRO_NUMMER));
                b.setMasterplan(f.getString(MASTERPLAN));
                // A missing or empty attribute sets the relation to null explicitly, while a value
                // without a matching row leaves the setter uncalled.
                String ontwType = f.getString(ONTWIKKELAARSTYPE);
                if (ontwType != null) {
                    List<Ontwikkelaartype> list = em.createQuery("FROM Ontwikkelaartype where type=:t")
                            .setParameter("t", ontwType)
                            .getResultList();
                    if (list.size() > 0) {
                        b.setOntwikkelaartype(list.get(0));
                    }
                } else {
                    b.setOntwikkelaartype(null);
                }

                b.setOntwikkelaar_namelijk(f.getString(ONTWIKKELAAR_NAMELIJK));

                String plantype = f.getString(PLANTYPE);
                if (plantype != null) {
                    List<Plantype> list = em.createQuery("FROM Plantype where type=:t")
                            .setParameter("t", plantype)
                            .getResultList();
                    if (list.size() > 0) {
                        b.setPlantype(list.get(0));
                    }
                } else {
                    b.setPlantype(null);
                }

                String statusPlan = f.getString(STATUSPLAN);
                if (statusPlan != null) {
                    List<Statusplanologisch> list = em.createQuery("FROM Statusplanologisch where type=:t")
                            .setParameter("t", statusPlan)
                            .getResultList();
                    if (list.size() > 0) {
                        b.setStatusplanologisch(list.get(0));
                    }
                } else {
                    b.setStatusplanologisch(null);
                }
                String statusProject = f.getString(STATUSPROJECT);
                if (statusProject != null) {
                    List<Statusproject> list = em.createQuery("FROM Statusproject where type=:t")
                            .setParameter("t", statusProject)
                            .getResultList();
                    if (list.size() > 0) {
                        b.setStatusproject(list.get(0));
                    }
                }
                // Covers both a missing attribute and a value with no matching Statusproject, so
                // every plan ends up with at least the ONBEKEND_ID status.
                if (b.getStatusproject() == null) {
                    Statusproject sp = em.find(Statusproject.class, Statusproject.ONBEKEND_ID);
                    b.setStatusproject(sp);
                }
                b.setKnelpunten(f.getString(KNELPUNTEN));
                b.setJaar_eerste_oplevering(f.getInteger(JAAR_BEGIN));
                b.setJaar_laatste_oplevering(f.getInteger(JAAR_EIND));
                b.setTotaalcapaciteit(f.getInteger(PLANCAPACITEIT));
                b.setRestcapaciteit(f.getInteger(RESTCAPACITEIT));
                b.setResterendesloop(f.getInteger(RESTSLOOP));
                b.setTotaalsloop(f.getInteger(SLOOP));
                // Must follow the two setters above. For example, a total of 10 with 4 remaining
                // gives 6 realised; without either value nothing is realised to compute.
                if (b.getTotaalsloop() != null && b.getResterendesloop() != null) {
                    b.setGerealiseerdesloop(b.getTotaalsloop() - b.getResterendesloop());
                }
                // Every plan gets the same Gebruikgegevens row, looked up by the fixed key 3, and
                // the parse time as its last change date.
                Gebruikgegevens gg = em.find(Gebruikgegevens.class, 3);
                b.setGebruikgegevens(gg);
                b.setDatumlaatstewijziging(new Date());

                // The plan is passed in so each BouwplanVariable refers back to it.
                List<BouwplanVariable> bvs = loadPlanning(b, f);
                b.setBouwplanVariables(bvs);

                Geometry geom = f.getGeometry();
                // correctGeometry failures are rethrown with the plan's name in the message and
                // the original exception as cause, which aborts parsing of the whole upload.
                try {
                    b.setThe_geom(correctGeometry(geom));
                } catch (Exception cause) {
                    throw new Exception("Fout bij laden geometry van plan met naam: " + b.getNaam() + ". Reden: " + cause.getMessage(), cause);
                }

                bouwplannen.add(b);            
            }
        } finally {
            // Closing the iterator and disposing the data store releases the shapefile before
            // parse deletes the working folder.
            iterator.close();
            datastore.dispose();
        }
        return bouwplannen;
    }
    
    /**
     * Reads the planned numbers per year (gep2013 up to gep2040) from the feature.
     * 
     * @param b The bouwplan to load the planning for
     * @param f The feature to read the values from
     * @return A list of BouwplanVariables
     * @throws IOException
     */
    private List<BouwplanVariable> loadPlanning(Bouwplan b, EasyFeature f) throws IOException {
        List<BouwplanVariable> bvs = new ArrayList();
        // Covers 2013 through 2040 inclusive, so each plan gets 28 variables read from the
        // attributes gep2013 to gep2040.
        for (int i = 2013; i < 2041; i++) {
            BouwplanVariable bv = getBouwplanVariable(b, f, i);
            bvs.add(bv);
        }
        return bvs;
    }
    
    private BouwplanVariable getBouwplanVariable(Bouwplan b, EasyFeature f, int year) {
        // A missing attribute makes getInteger return null, so gepland becomes null; the initial 0
        // remains only when getInteger throws for a value that is not Integer, Double or Long.
        Integer value = 0;
        String key = "gep" + year;

        BouwplanVariable var = new BouwplanVariable();
        try {
            value = f.getInteger(key);
        } catch (IOException e) {
        }

        var.setBouwplan(b);
        var.setGepland(value);
        var.setYear(year);
        return var;
    }
    
    /**
     * Helper method to create folders required to reconstruct file structure of the zip files contents.
     * 
     * @param f The file to create parent of
     */
    private void createParentDir(File f) {
        // Recurses before creating, so ancestors are made top-down: for a/b/c.shp with neither a
        // nor a/b present, the call for a/b first creates a, then this call creates a/b. Recursion
        // stops at the first existing ancestor, normally the working folder.
        if (!f.getParentFile().exists()) {
            createParentDir(f.getParentFile());
            f.getParentFile().mkdir();
        } else {
            return;
        }
    }
    
    /**
     * Wraps a GeoTools feature with null-tolerant, case-insensitive typed attribute reads used by
     * parseShape and getBouwplanVariable.
     */
    private class EasyFeature {
        private Feature feature;

        public EasyFeature(Feature f) {
            this.feature = f;
        }

        public Feature getFeature() {
            return feature;
        }

        /**
         * Tries the name as given, then upper case, then lower case; for example "naam" still
         * finds a column stored as "NAAM". Returns null when none of the three exists.
         */
        public Object getObject(String name) {
            Property p = feature.getProperty(name);
            if (p == null) {
                p = feature.getProperty(name.toUpperCase());
                if (p == null) {
                    p = feature.getProperty(name.toLowerCase());
                    if (p == null) {
                        return null;
                    }
                }
            }
            return p.getValue();
        }

        /**
         * An empty string is returned as null, so blank dBase fields skip the reference lookups in
         * parseShape. Non-string values are converted with toString, so a numeric 12 becomes "12".
         */
        public String getString(String name) throws IOException {
            Object o = getObject(name);
            if (o == null) {
                return null;
            } else if (o instanceof String) {
                String s = (String)o;
                if (s.length() == 0) {
                    return null;
                } else {
                    return s;
                }
            } else {
                return o.toString();
            }
        }

        /**
         * Returns null for a missing attribute and throws IOException for any value that is not a
         * Date.
         */
        public Date getDate(String name) throws IOException {
            Object o = getObject(name);
            if (o == null) {
                return null;
            }
            if (o instanceof Date) {
                return (Date) o;
            } else {
                throw new IOException("Object \"" + name + "\" not of type Date: ");
            }
        }

        /**
         * Double values are truncated by intValue, so 12.7 gives 12, and Long values are narrowed
         * to int. Any other type, such as the String "12", throws IOException; in parseShape that
         * exception aborts the whole upload.
         */
        public Integer getInteger(String name) throws IOException {
            Object o = getObject(name);
            if (o == null) {
                return null;
            } else if (o instanceof Integer) {
                return (Integer) o;
            } else if (o instanceof Double) {
                return  ((Double) o).intValue();
            } else if (o instanceof Long) {
                return ((Long) o).intValue();
            } else {
                throw new IOException("Object \"" + name + "\" not of type Integer: ");
            }
        }
        
        /**
         * Returns the feature's default geometry, which for a shapefile is its shape column;
         * parseShape passes it to correctGeometry.
         */
        public Geometry getGeometry() {
            return (Geometry) feature.getDefaultGeometryProperty().getValue();
        }
    }
}
