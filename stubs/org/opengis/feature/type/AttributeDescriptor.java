/*
 * Stand-in for the OpenGIS feature API: the name of an attribute and the Java class of its values.
 */
package org.opengis.feature.type;

public interface AttributeDescriptor {

    String getLocalName();

    Class<?> getBinding();
}
