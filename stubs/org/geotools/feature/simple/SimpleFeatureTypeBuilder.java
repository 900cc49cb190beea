/*
 * Stand-in for the GeoTools SimpleFeatureTypeBuilder: builds a feature type from attribute
 * descriptors, a coordinate reference system and the name of the default geometry.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureTypeBuilder {

    private List<AttributeDescriptor> attributes = new ArrayList<>();
    private CoordinateReferenceSystem crs;
    private String defaultGeometry;

    /** Starts from a copy of an existing type. */
    public void init(SimpleFeatureType type) {
        // Only the attributes, the CRS and the default geometry name are copied here, while the
        // GeoTools builder's init also carries over the type name, namespace, description and
        // super type.
        attributes = new ArrayList<>(type.getAttributeDescriptors());
        crs = type.getCoordinateReferenceSystem();
        GeometryDescriptor geometry = type.getGeometryDescriptor();
        defaultGeometry = geometry == null ? null : geometry.getLocalName();
    }

    public void setAttributes(List<AttributeDescriptor> attributes) {
        this.attributes = new ArrayList<>(attributes);
    }

    public void setCRS(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public void setDefaultGeometry(String name) {
        defaultGeometry = name;
    }

    /** The default geometry is the named one, or else the first geometry attribute. */
    public SimpleFeatureType buildFeatureType() {
        GeometryDescriptor geometry = null;
        for (AttributeDescriptor descriptor : attributes) {
            if (descriptor instanceof GeometryDescriptor) {
                if (geometry == null || descriptor.getLocalName().equals(defaultGeometry)) {
                    geometry = (GeometryDescriptor) descriptor;
                }
                if (descriptor.getLocalName().equals(defaultGeometry)) {
                    break;
                }
            }
        }
        return new Type(List.copyOf(attributes), geometry, crs);
    }

    private record Type(List<AttributeDescriptor> attributes, GeometryDescriptor geometry,
            CoordinateReferenceSystem crs) implements SimpleFeatureType {

        public int getAttributeCount() {
            return attributes.size();
        }

        public AttributeDescriptor getDescriptor(int index) {
            return attributes.get(index);
        }

        public List<AttributeDescriptor> getAttributeDescriptors() {
            return attributes;
        }

        public GeometryDescriptor getGeometryDescriptor() {
            return geometry;
        }

        public CoordinateReferenceSystem getCoordinateReferenceSystem() {
            return crs;
        }
    }
}
