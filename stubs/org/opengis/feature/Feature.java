/*
 * Stand-in for the OpenGIS feature API: a feature whose properties are looked up by name.
 */
package org.opengis.feature;

public interface Feature {

    /** The property with this name, or null when the feature has no such property. */
    Property getProperty(String name);

    /** The property that holds the default geometry, or null when the type has no geometry. */
    Property getDefaultGeometryProperty();
}
