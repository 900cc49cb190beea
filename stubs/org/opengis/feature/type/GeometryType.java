/*
 * Stand-in for the OpenGIS feature API: the JTS geometry class of a geometry attribute.
 */
package org.opengis.feature.type;

public interface GeometryType {

    Class<?> getBinding();
}
