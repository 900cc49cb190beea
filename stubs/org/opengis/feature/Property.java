/*
 * Stand-in for the OpenGIS feature API: one named value of a feature.
 */
package org.opengis.feature;

public interface Property {

    Object getValue();
}
