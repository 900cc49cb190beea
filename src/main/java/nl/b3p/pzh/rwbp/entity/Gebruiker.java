/*
 * JPA entity for an account that also serves as a java.security.Principal, whose name is the
 * gebruikersnaam. It may be linked to a Gemeente, a Regio and a Provincie, and resolveProvincie
 * picks one Provincie from these links in a fixed order. The Boolean flags beheerder and rijk can
 * be null in storage but read as false through their is-getters.
 */
package nl.b3p.pzh.rwbp.entity;

import java.security.Principal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class Gebruiker implements Principal {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String gebruikersnaam;
    private String wachtwoord;
    private String naam;
    private String email;
    /**
     * Boxed so that a NULL column loads as null; isBeheerder and isRijk turn both null and false
     * into false.
     */
    private Boolean beheerder;
    private Boolean rijk;

    @ManyToOne
    @JoinColumn(name = "gemeenteid")
    private Gemeente gemeente;

    @ManyToOne
    @JoinColumn(name = "regioid")
    private Regio regio;

    @ManyToOne
    @JoinColumn(name = "provincieid")
    private Provincie provincie;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getGebruikersnaam() {
        return gebruikersnaam;
    }

    public void setGebruikersnaam(String gebruikersnaam) {
        this.gebruikersnaam = gebruikersnaam;
    }

    public String getWachtwoord() {
        return wachtwoord;
    }

    public void setWachtwoord(String wachtwoord) {
        this.wachtwoord = wachtwoord;
    }

    public String getNaam() {
        return naam;
    }

    public void setNaam(String naam) {
        this.naam = naam;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Gemeente getGemeente() {
        return gemeente;
    }

    public void setGemeente(Gemeente gemeente) {
        this.gemeente = gemeente;
    }

    public Regio getRegio() {
        return regio;
    }

    public void setRegio(Regio regio) {
        this.regio = regio;
    }

    public Provincie getProvincie() {
        return provincie;
    }

    public void setProvincie(Provincie provincie) {
        this.provincie = provincie;
    }

    public boolean isBeheerder() {
        return Boolean.TRUE.equals(beheerder);
    }

    public void setBeheerder(Boolean beheerder) {
        this.beheerder = beheerder;
    }

    public boolean isRijk() {
        return Boolean.TRUE.equals(rijk);
    }

    public void setRijk(Boolean rijk) {
        this.rijk = rijk;
    }

    /**
     * Because the Principal name is the gebruikersnaam, a null gebruikersnaam yields a null name.
     */
    @Override
    public String getName() {
        return gebruikersnaam;
    }

    /**
     * Checks the direct provincie first, then the regio's provincie, then the gemeente's; a regio
     * whose provincie is null falls through to the gemeente. For example, with provincie null, a
     * regio without a provincie and a gemeente in provincie P, the result is P. With no links at
     * all, or only a gemeente that has no provincie, the result is null.
     */
    public Provincie resolveProvincie() {
        if (provincie != null) {
            return provincie;
        }
        if (regio != null && regio.getProvincie() != null) {
            return regio.getProvincie();
        }
        if (gemeente != null) {
            return gemeente.getProvincie();
        }
        return null;
    }
}
