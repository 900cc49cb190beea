/*
 * Stand-in for the GeoTools shapefile data store factory: a shapefile store for the .shp given
 * by the "url" parameter (a URL or its text). The files are written by createSchema.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;

public class ShapefileDataStoreFactory implements DataStoreFactorySpi {

    public static final Param URLP = new Param("url");

    public DataStore createNewDataStore(Map<String, ?> params) throws IOException {
        // Only "url" is read; GeoTools also honours other parameters such as "charset".
        Object url = params.get(URLP.key);
        if (url == null) {
            throw new IOException("Parameter \"" + URLP.key + "\" ontbreekt");
        }
        return new ShapefileDataStore(url instanceof URL ? (URL) url : new URL(url.toString()));
    }
}
