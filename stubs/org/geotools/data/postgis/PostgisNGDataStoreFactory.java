/*
 * Stand-in for the GeoTools PostGIS data store factory: the keys of the connection parameters
 * that DataStoreFinder hands to the PostGIS store (all values are Strings).
 */
package org.geotools.data.postgis;

import org.geotools.data.DataStoreFactorySpi.Param;

public class PostgisNGDataStoreFactory {

    public static final Param DBTYPE = new Param("dbtype");
    public static final Param HOST = new Param("host");
    public static final Param PORT = new Param("port");
    public static final Param DATABASE = new Param("database");
    public static final Param USER = new Param("user");
    public static final Param PASSWD = new Param("passwd");
    public static final Param SCHEMA = new Param("schema");
}
