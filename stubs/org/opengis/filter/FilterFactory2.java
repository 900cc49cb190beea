/*
 * Stand-in for the OpenGIS filter API: builds property-equals-literal filters and their OR.
 */
package org.opengis.filter;

import java.util.List;

import org.opengis.filter.expression.Expression;

public interface FilterFactory2 {

    Expression property(String name);

    Expression literal(Object value);

    Filter equals(Expression left, Expression right);

    Filter or(List<Filter> filters);
}
