/*
 * Stand-in for the GeoTools DataUtilities: wraps a list of features as a feature collection.
 */
package org.geotools.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.opengis.feature.simple.SimpleFeature;

public final class DataUtilities {

    private DataUtilities() {
    }

    public static SimpleFeatureCollection collection(List<SimpleFeature> features) {
        List<SimpleFeature> list = new ArrayList<>(features);
        return () -> new SimpleFeatureIterator() {
            private final Iterator<SimpleFeature> it = list.iterator();

            public boolean hasNext() {
                return it.hasNext();
            }

            public SimpleFeature next() {
                return it.next();
            }

            public void close() {
            }
        };
    }
}
