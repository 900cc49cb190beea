/*
 * Stand-in for the GeoTools CommonFactoryFinder: hands out the filter factory, whose filters
 * (a property equal to a literal, and the OR of such filters) are evaluated on features.
 */
package org.geotools.factory;

import java.util.List;
import java.util.Map;

import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;

public final class CommonFactoryFinder {

    private CommonFactoryFinder() {
    }

    /**
     * The hints are ignored here; GeoTools uses them to choose the factory.
     */
    public static FilterFactory2 getFilterFactory2(Map<?, ?> hints) {
        return new FilterFactory2() {
            /** Null when the object is no feature or has no such property. */
            public Expression property(String name) {
                return object -> {
                    Property p = object instanceof Feature ? ((Feature) object).getProperty(name) : null;
                    return p == null ? null : p.getValue();
                };
            }

            public Expression literal(Object value) {
                return object -> value;
            }

            public Filter equals(Expression left, Expression right) {
                return object -> same(left.evaluate(object), right.evaluate(object));
            }

            /** An empty OR is false. */
            public Filter or(List<Filter> filters) {
                List<Filter> copy = List.copyOf(filters);
                return object -> copy.stream().anyMatch(filter -> filter.evaluate(object));
            }
        };
    }

    /** Numbers are compared by value, so an Integer literal matches a Long column. */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return x.doubleValue() == y.doubleValue() && x.longValue() == y.longValue();
        }
        return a != null && a.equals(b);
    }
}
