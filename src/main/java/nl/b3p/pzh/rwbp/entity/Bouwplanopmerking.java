/*
 * Stores one opmerking text for a Bouwplan, together with the Gebruiker it belongs to and an
 * accesslevel that points to a Gebruikgegevens row. Each link is a many-to-one through its own
 * foreign-key column. The class holds data only and applies no check on accesslevel itself.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class Bouwplanopmerking {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "bouwplanid")
    private Bouwplan bouwplan;

    @ManyToOne
    @JoinColumn(name = "gebruikerid")
    private Gebruiker gebruiker;

    private String opmerking;

    /**
     * The join column is named accesslevel, without the id suffix the other links use, yet it
     * holds the key of a Gebruikgegevens row.
     */
    @ManyToOne
    @JoinColumn(name = "accesslevel")
    private Gebruikgegevens accesslevel;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Bouwplan getBouwplan() {
        return bouwplan;
    }

    public void setBouwplan(Bouwplan bouwplan) {
        this.bouwplan = bouwplan;
    }

    public Gebruiker getGebruiker() {
        return gebruiker;
    }

    public void setGebruiker(Gebruiker gebruiker) {
        this.gebruiker = gebruiker;
    }

    public String getOpmerking() {
        return opmerking;
    }

    public void setOpmerking(String opmerking) {
        this.opmerking = opmerking;
    }

    public Gebruikgegevens getAccesslevel() {
        return accesslevel;
    }

    public void setAccesslevel(Gebruikgegevens accesslevel) {
        this.accesslevel = accesslevel;
    }
}
