/*
 * Stand-in for the GeoTools FeatureSource: the schema and the features of one feature type.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;
import org.opengis.filter.Filter;

public interface FeatureSource<T, F extends Feature> {

    T getSchema();

    FeatureCollection<T, F> getFeatures() throws IOException;

    /** The features for which the filter evaluates to true. */
    FeatureCollection<T, F> getFeatures(Filter filter) throws IOException;
}
