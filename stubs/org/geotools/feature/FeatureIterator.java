/*
 * Stand-in for the GeoTools FeatureIterator: iterates features and is closed afterwards.
 */
package org.geotools.feature;

import org.opengis.feature.Feature;

public interface FeatureIterator<F extends Feature> {

    boolean hasNext();

    F next();

    void close();
}
