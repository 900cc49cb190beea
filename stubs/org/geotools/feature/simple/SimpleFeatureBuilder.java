/*
 * Stand-in for the GeoTools SimpleFeatureBuilder: collects attribute values in the order of the
 * type and builds a feature from them, then starts again empty.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.GeometryDescriptor;

public class SimpleFeatureBuilder {

    private final SimpleFeatureType type;
    private final List<Object> values = new ArrayList<>();

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
    }

    public void add(Object value) {
        if (values.size() == type.getAttributeCount()) {
            throw new IllegalArgumentException("More values than the " + values.size() + " attributes of the type");
        }
        // Values are stored exactly as given, with no conversion to the attribute's binding,
        // whereas the GeoTools builder converts each value to the type of its attribute.
        values.add(value);
    }

    /** Attributes without a value are null. The id is not kept. */
    public SimpleFeature buildFeature(String id) {
        List<Object> featureValues = new ArrayList<>(values);
        values.clear();
        while (featureValues.size() < type.getAttributeCount()) {
            featureValues.add(null);
        }
        return new FeatureImpl(type, Collections.unmodifiableList(featureValues));
    }

    private record FeatureImpl(SimpleFeatureType type, List<Object> values) implements SimpleFeature {

        public SimpleFeatureType getFeatureType() {
            return type;
        }

        public List<Object> getAttributes() {
            return values;
        }

        public Object getAttribute(String name) {
            int i = indexOf(name);
            return i < 0 ? null : values.get(i);
        }

        public Property getProperty(String name) {
            int i = indexOf(name);
            return i < 0 ? null : () -> values.get(i);
        }

        public Property getDefaultGeometryProperty() {
            GeometryDescriptor geometry = type.getGeometryDescriptor();
            return geometry == null ? null : getProperty(geometry.getLocalName());
        }

        private int indexOf(String name) {
            for (int i = 0; i < type.getAttributeCount(); i++) {
                if (type.getDescriptor(i).getLocalName().equals(name)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
