/*
 * Stand-in for the GeoTools SimpleFeatureIterator: an iterator over simple features.
 */
package org.geotools.data.simple;

import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;

public interface SimpleFeatureIterator extends FeatureIterator<SimpleFeature> {
}
