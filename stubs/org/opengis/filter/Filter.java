/*
 * Stand-in for the OpenGIS filter API: a condition evaluated on a feature.
 */
package org.opengis.filter;

public interface Filter {

    boolean evaluate(Object object);
}
