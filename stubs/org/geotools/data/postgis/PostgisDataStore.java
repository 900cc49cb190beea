/*
 * Stand-in for the GeoTools PostGIS data store: reads the tables and views of one schema over
 * JDBC. Geometry columns are read as WKB (ST_AsBinary) into JTS geometries in EPSG:28992, date
 * and timestamp columns keep their JDBC values; filters are evaluated on the features read.
 */
package org.geotools.data.postgis;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi.Param;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.AttributeTypeBuilder;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.filter.Filter;
import org.opengis.referencing.FactoryException;

public class PostgisDataStore implements DataStore {

    /**
     * This stub fixes the SRID of every geometry column at 28992, while the GeoTools PostGIS store
     * reads each column's SRID from the database.
     */
    private static final int SRID = 28992;

    private final Connection connection;
    private final String schema;

    public PostgisDataStore(Map<String, ?> params) throws IOException {
        String url = "jdbc:postgresql://" + param(params, PostgisNGDataStoreFactory.HOST) + ":"
                + param(params, PostgisNGDataStoreFactory.PORT) + "/" + param(params, PostgisNGDataStoreFactory.DATABASE);
        schema = param(params, PostgisNGDataStoreFactory.SCHEMA);
        Properties info = new Properties();
        info.setProperty("user", param(params, PostgisNGDataStoreFactory.USER));
        info.setProperty("password", param(params, PostgisNGDataStoreFactory.PASSWD));
        try {
            connection = new org.postgresql.Driver().connect(url, info);
        } catch (SQLException e) {
            throw new IOException("Geen verbinding met " + url + ": " + e.getMessage(), e);
        }
    }

    private static String param(Map<String, ?> params, Param param) {
        Object value = params.get(param.key);
        return value == null ? "" : value.toString();
    }

    public String[] getTypeNames() throws IOException {
        List<String> names = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, schema, "%", new String[] {"TABLE", "VIEW"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
        return names.toArray(new String[0]);
    }

    /** The attributes are the columns of the table or view, in their order. */
    public SimpleFeatureSource getFeatureSource(String typeName) throws IOException {
        String table = quote(schema) + "." + quote(typeName);
        List<AttributeDescriptor> attributes = new ArrayList<>();
        AttributeTypeBuilder builder = new AttributeTypeBuilder();
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + table + " LIMIT 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                builder.setBinding(binding(md.getColumnTypeName(i)));
                attributes.add(builder.buildDescriptor(md.getColumnName(i)));
            }
        } catch (SQLException e) {
            throw new IOException("Kan " + table + " niet lezen: " + e.getMessage(), e);
        }
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setAttributes(attributes);
        try {
            typeBuilder.setCRS(CRS.decode("EPSG:" + SRID));
        } catch (FactoryException e) {
            throw new IOException(e);
        }
        SimpleFeatureType type = typeBuilder.buildFeatureType();

        return new SimpleFeatureSource() {
            public SimpleFeatureType getSchema() {
                return type;
            }

            public SimpleFeatureCollection getFeatures() throws IOException {
                return getFeatures(feature -> true);
            }

            public SimpleFeatureCollection getFeatures(Filter filter) throws IOException {
                return read(table, type, filter);
            }
        };
    }

    /** The Java class for a column type name, which may be schema-qualified and quoted. */
    private static Class<?> binding(String pgType) {
        switch (pgType.substring(pgType.lastIndexOf('.') + 1).replace("\"", "")) {
            // All geometry columns are bound to the general Geometry class here, while the
            // GeoTools PostGIS store binds the specific type recorded for the column, such as
            // Point or MultiPolygon.
            case "geometry": return Geometry.class;
            case "int2": case "int4": case "serial": return Integer.class;
            case "int8": case "bigserial": return Long.class;
            case "float4": case "float8": case "numeric": return Double.class;
            case "bool": return Boolean.class;
            case "date": case "timestamp": case "timestamptz": return Date.class;
            default: return String.class;
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private SimpleFeatureCollection read(String table, SimpleFeatureType type, Filter filter) throws IOException {
        StringBuilder sql = new StringBuilder();
        for (AttributeDescriptor d : type.getAttributeDescriptors()) {
            String column = quote(d.getLocalName());
            sql.append(sql.length() == 0 ? "SELECT " : ", ");
            sql.append(d.getBinding() == Geometry.class ? "ST_AsBinary(" + column + ") AS " + column : column);
        }
        List<SimpleFeature> features = new ArrayList<>();
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(type);
        WKBReader wkb = new WKBReader(new GeometryFactory(new PrecisionModel(), SRID));
        // Every row of the table is read as soon as getFeatures is called, while GeoTools' JDBC
        // feature collections run their query only when they are iterated.
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(sql + " FROM " + table)) {
            while (rs.next()) {
                for (int i = 0; i < type.getAttributeCount(); i++) {
                    Class<?> binding = type.getDescriptor(i).getBinding();
                    Object value = binding == Geometry.class ? rs.getBytes(i + 1) : rs.getObject(i + 1);
                    if (value == null || binding == String.class) {
                        value = value == null ? null : rs.getString(i + 1);
                    } else if (binding == Geometry.class) {
                        value = wkb.read((byte[]) value);
                    } else if (binding == Integer.class) {
                        value = ((Number) value).intValue();
                    } else if (binding == Long.class) {
                        value = ((Number) value).longValue();
                    } else if (binding == Double.class) {
                        value = ((Number) value).doubleValue();
                    }
                    builder.add(value);
                }
                SimpleFeature feature = builder.buildFeature(null);
                // The filter is evaluated in memory on each row after it has been read, while the
                // GeoTools PostGIS store turns the filters it supports into an SQL WHERE clause.
                if (filter.evaluate(feature)) {
                    features.add(feature);
                }
            }
        } catch (SQLException | ParseException e) {
            throw new IOException("Kan " + table + " niet lezen: " + e.getMessage(), e);
        }
        return DataUtilities.collection(features);
    }

    public void dispose() {
        try {
            connection.close();
        } catch (SQLException e) {
            // nothing left to release
        }
    }
}
