/*
 * Stand-in for the OpenGIS feature API: an attribute that holds a JTS geometry.
 */
package org.opengis.feature.type;

public interface GeometryDescriptor extends AttributeDescriptor {

    GeometryType getType();
}
