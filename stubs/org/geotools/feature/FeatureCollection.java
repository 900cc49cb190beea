/*
 * Stand-in for the GeoTools FeatureCollection: features that can be iterated.
 */
package org.geotools.feature;

import org.opengis.feature.Feature;

public interface FeatureCollection<T, F extends Feature> {

    FeatureIterator<F> features();
}
