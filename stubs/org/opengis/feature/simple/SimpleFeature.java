/*
 * Stand-in for the OpenGIS feature API: a feature with a flat list of attribute values, in the
 * order of the descriptors of its type.
 */
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.Feature;

public interface SimpleFeature extends Feature {

    SimpleFeatureType getFeatureType();

    List<Object> getAttributes();

    /** The value of the named attribute, or null when the type has no such attribute. */
    Object getAttribute(String name);
}
