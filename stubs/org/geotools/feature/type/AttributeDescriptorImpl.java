/*
 * Stand-in for the GeoTools attribute descriptor: an attribute name with the class of its values.
 */
package org.geotools.feature.type;

import org.opengis.feature.type.AttributeDescriptor;

public class AttributeDescriptorImpl implements AttributeDescriptor {

    private final String name;
    private final Class<?> binding;

    public AttributeDescriptorImpl(String name, Class<?> binding) {
        this.name = name;
        this.binding = binding;
    }

    public String getLocalName() {
        return name;
    }

    public Class<?> getBinding() {
        return binding;
    }

    @Override
    public String toString() {
        return name + ":" + binding.getSimpleName();
    }
}
