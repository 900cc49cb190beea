/*
 * Stand-in for the old Hibernate Spatial criterion package: hands on to the SpatialRestrictions
 * of Hibernate Spatial 5 (org.hibernate.spatial.criterion).
 */
package org.hibernatespatial.criterion;

import com.vividsolutions.jts.geom.Geometry;

import org.hibernate.criterion.Criterion;

public class SpatialRestrictions {

    public static Criterion intersects(String propertyName, Geometry value) {
        return org.hibernate.spatial.criterion.SpatialRestrictions.intersects(propertyName, value);
    }
}
