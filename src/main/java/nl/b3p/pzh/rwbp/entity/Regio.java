/*
 * JPA entity for a regio: a generated id, a naam, a geometry in the_geom and the Provincie it
 * belongs to through provincieid. toJSON gives only the id and naam.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import com.vividsolutions.jts.geom.Geometry;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class Regio {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * BouwplanUtils.isAuthorized compares a user's regio and a plan's regio by this naam, so
     * renaming a regio changes which plans its users see.
     */
    private String naam;

    /**
     * Used by BouwplanUtils.makeBbox as the user's area when the user has a regio but no gemeente.
     */
    @Column(name = "the_geom")
    private Geometry theGeom;

    @ManyToOne
    @JoinColumn(name = "provincieid")
    private Provincie provincie;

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

    public Provincie getProvincie() {
        return provincie;
    }

    public void setProvincie(Provincie provincie) {
        this.provincie = provincie;
    }

    /**
     * The naam goes out under the key label; geometry and province are left out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("label", naam);
        return json;
    }
}
