/*
 * Stand-in for the GeoTools data store API: a source of feature types (a shapefile, or the
 * tables and views of a PostGIS schema).
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;

public interface DataStore {

    String[] getTypeNames() throws IOException;

    SimpleFeatureSource getFeatureSource(String typeName) throws IOException;

    /** Releases files or connections held by the store. */
    void dispose();
}
