/*
 * Stand-in for the GeoTools SimpleFeatureCollection: a collection of simple features.
 */
package org.geotools.data.simple;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface SimpleFeatureCollection extends FeatureCollection<SimpleFeatureType, SimpleFeature> {

    SimpleFeatureIterator features();
}
