/*
 * Stand-in for the OpenGIS referencing API: thrown when a coordinate reference system code is
 * not known.
 */
package org.opengis.referencing;

public class FactoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public FactoryException(String message) {
        super(message);
    }
}
