/*
 * Stand-in for the GeoTools geometry descriptor: an attribute that holds a JTS geometry.
 */
package org.geotools.feature.type;

import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.GeometryType;

public class GeometryDescriptorImpl extends AttributeDescriptorImpl implements GeometryDescriptor {

    private final GeometryType type;

    public GeometryDescriptorImpl(String name, GeometryType type) {
        super(name, type.getBinding());
        this.type = type;
    }

    public GeometryType getType() {
        return type;
    }
}
