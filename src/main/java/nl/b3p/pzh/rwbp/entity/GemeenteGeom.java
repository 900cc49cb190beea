/*
 * JPA entity mapped to the gemeente_geom table, holding only a database-generated integer id and a
 * JTS geometry stored in the the_geom column, read and written through plain getters and setters.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import com.vividsolutions.jts.geom.Geometry;

@Entity
@Table(name = "gemeente_geom")
public class GemeenteGeom {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "the_geom")
    private Geometry theGeom;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Geometry getTheGeom() {
        return theGeom;
    }

    public void setTheGeom(Geometry theGeom) {
        this.theGeom = theGeom;
    }
}
