/*
 * Stand-in for the GeoTools shapefile data store. Reads a polygon shapefile (.shp with its .dbf,
 * .prj and .cpg) into features with a MultiPolygon "the_geom" in EPSG:28992 followed by the dbf
 * fields, and writes .shp, .shx, .dbf, .cpg and .prj for the features added to its feature
 * store (when the transaction commits).
 */
package org.geotools.data.shapefile;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFWriter;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateArrays;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.geotools.data.DataStore;
import org.geotools.data.DataUtilities;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.AttributeTypeBuilder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileDataStore implements DataStore {

    private static final int POLYGON = 5;
    private static final GeometryFactory FACTORY = new GeometryFactory(new PrecisionModel(), 28992);

    private final File shp;
    private final String typeName;
    private final List<SimpleFeature> pending = new ArrayList<>();
    private SimpleFeatureType schema;

    public ShapefileDataStore(URL url) throws IOException {
        try {
            shp = new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Geen bestand: " + url, e);
        }
        typeName = shp.getName().replaceFirst("\\.[^.]*$", "");
    }

    public String[] getTypeNames() {
        return new String[] {typeName};
    }

    public SimpleFeatureSource getFeatureSource(String name) throws IOException {
        if (!typeName.equals(name)) {
            throw new IOException("Onbekend type " + name + " in shapefile " + shp.getName());
        }
        if (schema == null) {
            read(false);
        }
        return new Source();
    }

    /** Writes the files, without features. */
    public void createSchema(SimpleFeatureType type) throws IOException {
        schema = type;
        write(Collections.emptyList());
    }

    public void forceSchemaCRS(CoordinateReferenceSystem crs) throws IOException {
        if (schema == null) {
            read(false);
        }
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.init(schema);
        builder.setCRS(crs);
        schema = builder.buildFeatureType();
        if (crs != null) {
            Files.writeString(sibling(".prj").toPath(), crs.toWKT());
        }
    }

    public void dispose() {
        pending.clear();
    }

    /** The file next to the .shp with this extension, in upper case when only that one exists. */
    private File sibling(String extension) {
        File lower = new File(shp.getParentFile(), typeName + extension);
        File upper = new File(shp.getParentFile(), typeName + extension.toUpperCase());
        return !lower.exists() && upper.exists() ? upper : lower;
    }

    /** Reads the type (kept as the schema when there is none yet) and, if asked, the features. */
    private List<SimpleFeature> read(boolean withFeatures) throws IOException {
        File cpg = sibling(".cpg");
        Charset charset = null;
        if (cpg.exists()) {
            try {
                charset = Charset.forName(Files.readString(cpg.toPath(), StandardCharsets.ISO_8859_1).trim());
            } catch (IllegalArgumentException e) {
                // an unknown name: the dbf header decides
            }
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(sibling(".dbf")));
                DBFReader dbf = charset == null ? new DBFReader(in) : new DBFReader(in, charset)) {
            List<AttributeDescriptor> attributes = new ArrayList<>();
            AttributeTypeBuilder builder = new AttributeTypeBuilder();
            builder.setBinding(MultiPolygon.class);
            attributes.add(builder.buildDescriptor("the_geom"));
            for (int i = 0; i < dbf.getFieldCount(); i++) {
                builder.setBinding(binding(dbf.getField(i)));
                attributes.add(builder.buildDescriptor(dbf.getField(i).getName()));
            }
            SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
            typeBuilder.setAttributes(attributes);
            File prj = sibling(".prj");
            if (prj.exists()) {
                String wkt = Files.readString(prj.toPath(), StandardCharsets.ISO_8859_1).trim();
                typeBuilder.setCRS(() -> wkt);
            }
            SimpleFeatureType type = typeBuilder.buildFeatureType();
            schema = schema == null ? type : schema;
            List<SimpleFeature> features = new ArrayList<>();
            ByteBuffer b = ByteBuffer.wrap(withFeatures ? Files.readAllBytes(shp.toPath()) : new byte[100]);
            int end = Math.min(b.capacity(), b.getInt(24) * 2);
            SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(type);
            for (int pos = 100; pos + 12 <= end; pos += 8 + b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2) {
                featureBuilder.add(polygons(b.order(ByteOrder.LITTLE_ENDIAN), pos + 8));
                Object[] row = dbf.nextRecord();
                for (int i = 0; row != null && i < row.length; i++) {
                    Class<?> binding = type.getDescriptor(i + 1).getBinding();
                    Object value = row[i] instanceof String ? ((String) row[i]).trim() : row[i];
                    if (value instanceof Number) {
                        Number n = (Number) value;
                        value = binding == Integer.class ? (Object) n.intValue() : binding == Long.class ? (Object) n.longValue() : n.doubleValue();
                    }
                    featureBuilder.add(value);
                }
                features.add(featureBuilder.buildFeature(typeName + "." + (features.size() + 1)));
            }
            return features;
        } catch (DBFException | IndexOutOfBoundsException e) {
            throw new IOException("Kan shapefile " + shp.getName() + " niet lezen: " + e.getMessage(), e);
        }
    }

    private static Class<?> binding(DBFField field) {
        switch (field.getType()) {
            case NUMERIC: case FLOATING_POINT:
                return field.getDecimalCount() > 0 ? Double.class : field.getLength() < 10 ? Integer.class : Long.class;
            case LONG: case AUTOINCREMENT: return Integer.class;
            case DOUBLE: case CURRENCY: return Double.class;
            case DATE: case TIMESTAMP: case TIMESTAMP_DBASE7: return Date.class;
            case LOGICAL: return Boolean.class;
            default: return String.class;
        }
    }

    /**
     * A polygon record as a MultiPolygon, null for a null shape. The rings are taken largest first:
     * one inside a polygon found so far (and not in one of its holes) is a hole of it, any other
     * ring starts a new polygon.
     */
    private static MultiPolygon polygons(ByteBuffer b, int p) throws IOException {
        int type = b.getInt(p);
        if (type == 0) {
            return null;
        } else if (type != POLYGON && type != 15 && type != 25) {
            throw new IOException("Shapetype " + type + " wordt niet ondersteund, alleen polygonen");
        }
        int parts = b.getInt(p + 36);
        int points = b.getInt(p + 40);
        int xy = p + 44 + 4 * parts;
        List<LinearRing> rings = new ArrayList<>();
        for (int i = 0; i < parts; i++) {
            int from = b.getInt(p + 44 + 4 * i);
            int to = i + 1 < parts ? b.getInt(p + 48 + 4 * i) : points;
            List<Coordinate> ring = new ArrayList<>();
            for (int k = from; k < to; k++) {
                ring.add(new Coordinate(b.getDouble(xy + 16 * k), b.getDouble(xy + 16 * k + 8)));
            }
            if (!ring.isEmpty() && !ring.get(0).equals2D(ring.get(ring.size() - 1))) {
                ring.add(new Coordinate(ring.get(0)));
            }
            if (ring.size() >= 4) {
                rings.add(FACTORY.createLinearRing(ring.toArray(new Coordinate[0])));
            }
        }
        rings.sort(Comparator.comparingDouble(r -> -Math.abs(CGAlgorithms.signedArea(r.getCoordinates()))));
        List<LinearRing> shells = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        for (LinearRing ring : rings) {
            Point inside = FACTORY.createPolygon(ring, null).getInteriorPoint();
            int owner = 0;
            while (owner < shells.size() && !polygon(shells.get(owner), holes.get(owner)).contains(inside)) {
                owner++;
            }
            if (owner < shells.size()) {
                holes.get(owner).add(ring);
            } else {
                shells.add(ring);
                holes.add(new ArrayList<>());
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++) {
            polygons[i] = polygon(shells.get(i), holes.get(i));
        }
        return FACTORY.createMultiPolygon(polygons);
    }

    private static Polygon polygon(LinearRing shell, List<LinearRing> holes) {
        return FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0]));
    }

    private void write(List<SimpleFeature> features) throws IOException {
        List<byte[]> records = new ArrayList<>();
        Envelope bounds = new Envelope();
        int shpLength = 100;
        for (SimpleFeature feature : features) {
            Property property = feature.getDefaultGeometryProperty();
            Geometry geometry = property == null ? null : (Geometry) property.getValue();
            records.add(shape(geometry));
            shpLength += 8 + records.get(records.size() - 1).length;
            if (geometry != null) {
                bounds.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        ByteBuffer shpBuffer = header(shpLength, bounds);
        ByteBuffer shxBuffer = header(100 + 8 * records.size(), bounds);
        for (int i = 0; i < records.size(); i++) {
            byte[] record = records.get(i);
            shxBuffer.putInt(shpBuffer.position() / 2).putInt(record.length / 2);
            shpBuffer.putInt(i + 1).putInt(record.length / 2).put(record);
        }
        Files.write(shp.toPath(), shpBuffer.array());
        Files.write(sibling(".shx").toPath(), shxBuffer.array());
        writeDbf(features);
        Files.writeString(sibling(".cpg").toPath(), "UTF-8");
        if (schema.getCoordinateReferenceSystem() != null) {
            Files.writeString(sibling(".prj").toPath(), schema.getCoordinateReferenceSystem().toWKT());
        }
    }

    /** A file header; the buffer is left big endian at the first record. */
    private static ByteBuffer header(int length, Envelope bounds) {
        ByteBuffer b = ByteBuffer.allocate(length);
        b.putInt(9994).putInt(24, length / 2).position(28);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(POLYGON);
        if (!bounds.isNull()) {
            b.putDouble(bounds.getMinX()).putDouble(bounds.getMinY()).putDouble(bounds.getMaxX()).putDouble(bounds.getMaxY());
        }
        return b.position(100).order(ByteOrder.BIG_ENDIAN);
    }

    /** The content of one record: a null shape, or a polygon with its outer rings clockwise. */
    private static byte[] shape(Geometry geometry) throws IOException {
        List<Coordinate[]> rings = new ArrayList<>();
        int points = 0;
        for (int i = 0; geometry != null && i < geometry.getNumGeometries(); i++) {
            // Only polygons and multipolygons can be written, and the file header always says
            // polygon; GeoTools also writes point and line shapefiles, taking the shape type from
            // the geometry binding.
            if (!(geometry.getGeometryN(i) instanceof Polygon)) {
                throw new IOException("Alleen polygonen kunnen in de shapefile, geen " + geometry.getGeometryType());
            }
            Polygon polygon = (Polygon) geometry.getGeometryN(i);
            if (!polygon.isEmpty()) {
                rings.add(orient(polygon.getExteriorRing().getCoordinates(), false));
                for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                    rings.add(orient(polygon.getInteriorRingN(h).getCoordinates(), true));
                }
            }
        }
        for (Coordinate[] ring : rings) {
            points += ring.length;
        }
        if (rings.isEmpty()) {
            return new byte[4];
        }
        Envelope e = geometry.getEnvelopeInternal();
        ByteBuffer b = ByteBuffer.allocate(44 + 4 * rings.size() + 16 * points).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(POLYGON).putDouble(e.getMinX()).putDouble(e.getMinY()).putDouble(e.getMaxX()).putDouble(e.getMaxY());
        b.putInt(rings.size()).putInt(points);
        for (int i = 0, start = 0; i < rings.size(); start += rings.get(i++).length) {
            b.putInt(start);
        }
        for (Coordinate[] ring : rings) {
            for (Coordinate c : ring) {
                b.putDouble(c.x).putDouble(c.y);
            }
        }
        return b.array();
    }

    /** The ring clockwise, or counter-clockwise for a hole. */
    private static Coordinate[] orient(Coordinate[] ring, boolean counterClockwise) {
        Coordinate[] copy = ring.clone();
        if (CGAlgorithms.isCCW(copy) != counterClockwise) {
            CoordinateArrays.reverse(copy);
        }
        return copy;
    }

    /** A field for every non-geometry attribute of the schema, filled by name from the features. */
    private void writeDbf(List<SimpleFeature> features) throws IOException {
        List<DBFField> fields = new ArrayList<>();
        Object[][] rows = new Object[features.size()][schema.getAttributeCount()];
        for (AttributeDescriptor d : schema.getAttributeDescriptors()) {
            String name = d.getLocalName();
            Class<?> binding = d.getBinding();
            DBFField field;
            if (d instanceof GeometryDescriptor) {
                continue;
            } else if (binding == Integer.class || binding == Short.class || binding == Long.class) {
                field = new DBFField(name, DBFDataType.NUMERIC, binding == Long.class ? 20 : 11, 0);
            } else if (Number.class.isAssignableFrom(binding)) {
                field = new DBFField(name, DBFDataType.NUMERIC, 24, 8);
            } else if (binding == Date.class) {
                field = new DBFField(name, DBFDataType.DATE);
            } else if (binding == Boolean.class) {
                field = new DBFField(name, DBFDataType.LOGICAL);
            } else {
                field = new DBFField(name, DBFDataType.CHARACTER, 1);
            }
            for (int r = 0; r < rows.length; r++) {
                Object value = features.get(r).getAttribute(name);
                if (value != null && field.getType() == DBFDataType.CHARACTER) {
                    String text = value.toString();
                    while (text.getBytes(StandardCharsets.UTF_8).length > 254) {
                        text = text.substring(0, text.length() - 1);
                    }
                    field.setLength(Math.max(field.getLength(), text.getBytes(StandardCharsets.UTF_8).length));
                    value = text;
                }
                rows[r][fields.size()] = value;
            }
            fields.add(field);
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(sibling(".dbf")))) {
            DBFWriter writer = new DBFWriter(out, StandardCharsets.UTF_8);
            writer.setFields(fields.toArray(new DBFField[0]));
            for (Object[] row : rows) {
                writer.addRecord(Arrays.copyOf(row, fields.size()));
            }
            writer.close();
        } catch (DBFException e) {
            throw new IOException("Kan " + sibling(".dbf").getName() + " niet schrijven: " + e.getMessage(), e);
        }
    }

    private final class Source implements SimpleFeatureSource, FeatureStore<SimpleFeatureType, SimpleFeature> {
        private Transaction transaction;

        /** Writes the pending features after the ones already in the files. */
        private final Transaction state = new Transaction() {
            public void commit() throws IOException {
                List<SimpleFeature> all = shp.exists() ? read(true) : new ArrayList<>();
                all.addAll(pending);
                pending.clear();
                write(all);
            }

            public void rollback() {
                pending.clear();
            }

            public void close() {
            }
        };

        public SimpleFeatureType getSchema() {
            return schema;
        }

        public SimpleFeatureCollection getFeatures() throws IOException {
            return getFeatures(feature -> true);
        }

        public SimpleFeatureCollection getFeatures(Filter filter) throws IOException {
            // Each call reads the whole .shp and .dbf into memory and then filters them, while a
            // GeoTools feature collection reads features lazily as it is iterated.
            List<SimpleFeature> features = read(true);
            features.removeIf(feature -> !filter.evaluate(feature));
            return DataUtilities.collection(features);
        }

        public void setTransaction(Transaction transaction) {
            this.transaction = transaction;
        }

        /** Kept until the transaction commits; written at once without a DefaultTransaction. */
        public void addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> collection) throws IOException {
            // Nothing is returned here, whereas the GeoTools FeatureStore.addFeatures returns the
            // ids of the added features.
            FeatureIterator<SimpleFeature> it = collection.features();
            try {
                while (it.hasNext()) {
                    pending.add(it.next());
                }
            } finally {
                it.close();
            }
            if (transaction instanceof DefaultTransaction) {
                ((DefaultTransaction) transaction).putState(ShapefileDataStore.this, state);
            } else {
                state.commit();
            }
        }
    }
}
