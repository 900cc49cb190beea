/*
 * JPA entity for a province: a generated id, a naam and a JTS geometry mapped to the the_geom
 * column.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import com.vividsolutions.jts.geom.Geometry;

@Entity
public class Provincie {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * BouwplanUtils.isAuthorized compares provinces by this naam, not by id, so two rows with one
     * naam count as the same province there.
     */
    private String naam;

    /**
     * BouwplanUtils.makeBbox uses this geometry's envelope for a user who has neither a gemeente
     * nor a regio.
     */
    @Column(name = "the_geom")
    private Geometry theGeom;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNaam() {
        return naam;
    }

    public void setNaam(String naam) {
        this.naam = naam;
    }

    public Geometry getTheGeom() {
        return theGeom;
    }

    public void setTheGeom(Geometry theGeom) {
        this.theGeom = theGeom;
    }
}
