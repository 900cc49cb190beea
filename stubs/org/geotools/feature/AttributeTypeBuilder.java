/*
 * Stand-in for the GeoTools AttributeTypeBuilder: makes an attribute descriptor with a given
 * name and binding; a JTS geometry binding gives a geometry descriptor.
 */
package org.geotools.feature;

import com.vividsolutions.jts.geom.Geometry;

import org.geotools.feature.type.AttributeDescriptorImpl;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.GeometryType;

public class AttributeTypeBuilder {

    private Class<?> binding = Object.class;

    /** Takes the binding of an existing descriptor. */
    public void init(AttributeDescriptor descriptor) {
        // Only the binding is copied; GeoTools also takes nillability, occurrences and default
        // value.
        binding = descriptor.getBinding();
    }

    public void setBinding(Class<?> binding) {
        this.binding = binding;
    }

    public GeometryType buildGeometryType() {
        Class<?> geometryBinding = binding;
        return () -> geometryBinding;
    }

    public AttributeDescriptor buildDescriptor(String name) {
        if (Geometry.class.isAssignableFrom(binding)) {
            return buildDescriptor(name, buildGeometryType());
        }
        return new AttributeDescriptorImpl(name, binding);
    }

    public GeometryDescriptor buildDescriptor(String name, GeometryType type) {
        return new GeometryDescriptorImpl(name, type);
    }
}
