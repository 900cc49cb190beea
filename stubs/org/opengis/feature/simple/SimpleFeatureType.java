/*
 * Stand-in for the OpenGIS feature API: the ordered attribute descriptors of a simple feature,
 * its default geometry and its coordinate reference system.
 */
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface SimpleFeatureType {

    int getAttributeCount();

    AttributeDescriptor getDescriptor(int index);

    List<AttributeDescriptor> getAttributeDescriptors();

    /** The default geometry attribute, or null when the type has none. */
    GeometryDescriptor getGeometryDescriptor();

    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
