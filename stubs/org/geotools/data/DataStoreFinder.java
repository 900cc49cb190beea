/*
 * Stand-in for the GeoTools DataStoreFinder: picks the data store from the parameters, a
 * shapefile store for a "url" to a .shp and a PostGIS store for dbtype "postgis".
 */
package org.geotools.data;

import java.io.IOException;
import java.util.Map;

import org.geotools.data.postgis.PostgisDataStore;
import org.geotools.data.postgis.PostgisNGDataStoreFactory;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;

public final class DataStoreFinder {

    private DataStoreFinder() {
    }

    /** The matching store, or null when no store fits the parameters. */
    public static DataStore getDataStore(Map<String, ?> params) throws IOException {
        // Only shapefile and PostGIS; GeoTools tries every registered factory.
        Object url = params.get(ShapefileDataStoreFactory.URLP.key);
        if (url != null && url.toString().toLowerCase().endsWith(".shp")) {
            return new ShapefileDataStoreFactory().createNewDataStore(params);
        }
        if ("postgis".equals(params.get(PostgisNGDataStoreFactory.DBTYPE.key))) {
            return new PostgisDataStore(params);
        }
        return null;
    }
}
