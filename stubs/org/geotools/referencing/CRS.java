/*
 * Stand-in for the GeoTools CRS utility: knows EPSG:28992 (Amersfoort / RD New), whose WKT is
 * the one written to the .prj of a shapefile.
 */
package org.geotools.referencing;

import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public final class CRS {

    private static final String RD_NEW = "PROJCS[\"RD_New\",GEOGCS[\"GCS_Amersfoort\","
            + "DATUM[\"D_Amersfoort\",SPHEROID[\"Bessel_1841\",6377397.155,299.1528128]],"
            + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],"
            + "PROJECTION[\"Double_Stereographic\"],PARAMETER[\"False_Easting\",155000.0],"
            + "PARAMETER[\"False_Northing\",463000.0],PARAMETER[\"Central_Meridian\",5.38763888888889],"
            + "PARAMETER[\"Scale_Factor\",0.9999079],PARAMETER[\"Latitude_Of_Origin\",52.15616055555555],"
            + "UNIT[\"Meter\",1.0]]";

    private CRS() {
    }

    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        // Only EPSG:28992 decodes here; GeoTools decodes any code in its EPSG database.
        if (!"EPSG:28992".equalsIgnoreCase(code.trim())) {
            throw new FactoryException("Onbekend coördinatenstelsel: " + code);
        }
        return () -> RD_NEW;
    }
}
