/*
 * Stand-in for the OpenGIS referencing API: a coordinate reference system known by its WKT.
 */
package org.opengis.referencing.crs;

public interface CoordinateReferenceSystem {

    String toWKT();
}
