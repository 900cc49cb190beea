/*
 * JPA entity for a Gemeente with its naam and many-to-one links to a Provincie, a Regio and a
 * GemeenteGeom, each through its own foreign-key column. The geometry is not stored on this row;
 * getTheGeom reads it through the linked GemeenteGeom.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import com.vividsolutions.jts.geom.Geometry;

@Entity
public class Gemeente {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String naam;

    /**
     * This direct provincie link is kept apart from the regio, and nothing here checks that it
     * matches the regio's provincie.
     */
    @ManyToOne
    @JoinColumn(name = "provincieid")
    private Provincie provincie;

    @ManyToOne
    @JoinColumn(name = "regioid")
    private Regio regio;

    @ManyToOne
    @JoinColumn(name = "gemeentegeomid")
    private GemeenteGeom gemeenteGeom;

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

    public Provincie getProvincie() {
        return provincie;
    }

    public void setProvincie(Provincie provincie) {
        this.provincie = provincie;
    }

    public Regio getRegio() {
        return regio;
    }

    public void setRegio(Regio regio) {
        this.regio = regio;
    }

    public GemeenteGeom getGemeenteGeom() {
        return gemeenteGeom;
    }

    public void setGemeenteGeom(GemeenteGeom gemeenteGeom) {
        this.gemeenteGeom = gemeenteGeom;
    }

    @Transient
    public Geometry getTheGeom() {
        return gemeenteGeom != null ? gemeenteGeom.getTheGeom() : null;
    }
}
