/*
 * Stand-in for the GeoTools data store factory API: creates a data store from connection
 * parameters, whose keys are given by the Param constants of each factory.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.Map;

public interface DataStoreFactorySpi {

    DataStore createNewDataStore(Map<String, ?> params) throws IOException;

    /** A connection parameter, known by its key. */
    class Param {
        public final String key;

        public Param(String key) {
            this.key = key;
        }
    }
}
