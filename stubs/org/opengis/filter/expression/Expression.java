/*
 * Stand-in for the OpenGIS filter API: a value computed from a feature (a property or a literal).
 */
package org.opengis.filter.expression;

public interface Expression {

    Object evaluate(Object object);
}
