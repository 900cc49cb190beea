/*
 * Stand-in for the GeoTools FeatureStore: a feature source that features can be added to.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;

public interface FeatureStore<T, F extends Feature> extends FeatureSource<T, F> {

    void setTransaction(Transaction transaction);

    /**
     * GeoTools returns the new FeatureIds; this stub returns nothing.
     */
    void addFeatures(FeatureCollection<T, F> features) throws IOException;
}
