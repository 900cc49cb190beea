/*
 * JPA entity holding one Bouwplan record: plain text and Integer columns, many-to-one links to
 * lookup entities through named foreign-key columns, a JTS Polygon and the inverse side of a
 * one-to-many link to BouwplanVariable. Apart from the accessors, its only logic is a pre-persist
 * callback that fills aanmaakdatum when it is still null. Fields without @Column or @JoinColumn
 * map to columns named after the field under JPA's default naming, so renaming such a field also
 * changes the column it reads unless a @Column name is added.
 */
package nl.b3p.pzh.rwbp.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vividsolutions.jts.geom.Polygon;

@Entity
public class Bouwplan {

    /**
     * With identity generation, id stays null on a new instance until the database assigns it when
     * the insert runs, so code that needs the id must wait until the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Each of these maps by field name, and no length or null rule is declared here, so any limit
     * comes from the database schema alone.
     */
    private String naam;
    private String plaatsnaam;
    /**
     * Stored as String, so leading zeros and letters are kept and any comparison of these values
     * is textual.
     */
    private String referentienummer;
    private String bestemmingsplannaam;
    private String imronummer;
    private String masterplan;

    @ManyToOne
    @JoinColumn(name = "gemeenteid")
    private Gemeente gemeente;

    @ManyToOne
    @JoinColumn(name = "ontwikkelaartypeid")
    private Ontwikkelaartype ontwikkelaartype;

    /**
     * The underscore name is also the default column name and part of the accessor names, so
     * renaming it changes both the mapping and the property name.
     */
    private String ontwikkelaar_namelijk;

    @ManyToOne
    @JoinColumn(name = "plantypeid")
    private Plantype plantype;

    /**
     * There are two separate status links, each with its own column, and both may be null
     * independently.
     */
    @ManyToOne
    @JoinColumn(name = "statusplanologischid")
    private Statusplanologisch statusplanologisch;

    @ManyToOne
    @JoinColumn(name = "statusprojectid")
    private Statusproject statusproject;

    @ManyToOne
    @JoinColumn(name = "gebruikgegevensid")
    private Gebruikgegevens gebruikgegevens;

    /**
     * This link and woonmilieuabf14 below both point to the Woonmilieu type through different
     * columns, so each can reference a different row, the same row, or none.
     */
    @ManyToOne
    @JoinColumn(name = "woonmilieuid")
    private Woonmilieu woonmilieu;

    @ManyToOne
    @JoinColumn(name = "woonmilieuabf14id")
    private Woonmilieu woonmilieuabf14;

    /**
     * This link uses its own type, WoonmilieuRosetta, instead of Woonmilieu.
     */
    @ManyToOne
    @JoinColumn(name = "woonmilieu_rosettaid")
    private WoonmilieuRosetta woonmilieu_rosetta;

    @ManyToOne
    @JoinColumn(name = "gebruikerid")
    private Gebruiker gebruiker;

    /**
     * Integer wrappers rather than int, so a NULL column loads as null, and unboxing one of these
     * getters into an int throws NullPointerException when the value is absent.
     */
    private Integer jaar_eerste_oplevering;
    private Integer jaar_laatste_oplevering;
    private Integer totaalcapaciteit;
    private Integer restcapaciteit;
    private Integer gerealiseerdecapaciteit;
    private Integer totaalsloop;
    private Integer resterendesloop;
    private Integer gerealiseerdesloop;
    /**
     * Each count is stored on its own: no sum or comparison among these fields, such as kooptotaal
     * against koop1 to koop4 and koopprijsonbekend, is computed or checked in this class, so any
     * such rule must be kept by the code that sets them.
     */
    private Integer koop1;
    private Integer koop2;
    private Integer koop3;
    private Integer koop4;
    private Integer koopprijsonbekend;
    private Integer kooptotaal;
    private Integer huur1;
    private Integer huur2;
    private Integer huur3;
    private Integer huur4;
    private Integer huurprijsonbekend;
    private Integer huurtotaal;
    private Integer eensgezins;
    private Integer meergezins;
    private Integer woningtypeonbekend;
    private Integer onbekendonbekend;
    private String knelpunten;
    private String opmerkingen;
    private String opmerkingenprive;
    private String opmerkingenprovincie;

    /**
     * An explicit column name is needed because the camelCase field name differs from the
     * snake_case column detail_type.
     */
    @Column(name = "detail_type")
    private String detailType;

    @Column(name = "detail_type_sloop")
    private String detailTypeSloop;

    private String planIdentificatie;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date aanmaakdatum;

    /**
     * Unlike aanmaakdatum, no callback here fills or updates this value; it changes only through
     * its setter.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date datumlaatstewijziging;

    /**
     * A JTS Polygon with no mapping annotation, so storing it depends on the persistence
     * provider's support for JTS geometry types. A single Polygon holds one outer ring with
     * optional holes, so several separate areas cannot be held as one value.
     */
    private Polygon the_geom;

    /**
     * Inverse side of the link: the bouwplan field of BouwplanVariable owns the foreign key, so
     * adding an item to this list without setting that field writes nothing. The list starts
     * empty, so a new instance never returns null from the getter.
     */
    @OneToMany(mappedBy = "bouwplan")
    private List<BouwplanVariable> bouwplanVariables = new ArrayList<>();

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

    public String getPlaatsnaam() {
        return plaatsnaam;
    }

    public void setPlaatsnaam(String plaatsnaam) {
        this.plaatsnaam = plaatsnaam;
    }

    public String getReferentienummer() {
        return referentienummer;
    }

    public void setReferentienummer(String referentienummer) {
        this.referentienummer = referentienummer;
    }

    public String getBestemmingsplannaam() {
        return bestemmingsplannaam;
    }

    public void setBestemmingsplannaam(String bestemmingsplannaam) {
        this.bestemmingsplannaam = bestemmingsplannaam;
    }

    public String getImronummer() {
        return imronummer;
    }

    public void setImronummer(String imronummer) {
        this.imronummer = imronummer;
    }

    public String getMasterplan() {
        return masterplan;
    }

    public void setMasterplan(String masterplan) {
        this.masterplan = masterplan;
    }

    public Gemeente getGemeente() {
        return gemeente;
    }

    public void setGemeente(Gemeente gemeente) {
        this.gemeente = gemeente;
    }

    public Ontwikkelaartype getOntwikkelaartype() {
        return ontwikkelaartype;
    }

    public void setOntwikkelaartype(Ontwikkelaartype ontwikkelaartype) {
        this.ontwikkelaartype = ontwikkelaartype;
    }

    public String getOntwikkelaar_namelijk() {
        return ontwikkelaar_namelijk;
    }

    public void setOntwikkelaar_namelijk(String ontwikkelaar_namelijk) {
        this.ontwikkelaar_namelijk = ontwikkelaar_namelijk;
    }

    public Plantype getPlantype() {
        return plantype;
    }

    public void setPlantype(Plantype plantype) {
        this.plantype = plantype;
    }

    public Statusplanologisch getStatusplanologisch() {
        return statusplanologisch;
    }

    public void setStatusplanologisch(Statusplanologisch statusplanologisch) {
        this.statusplanologisch = statusplanologisch;
    }

    public Statusproject getStatusproject() {
        return statusproject;
    }

    public void setStatusproject(Statusproject statusproject) {
        this.statusproject = statusproject;
    }

    public Gebruikgegevens getGebruikgegevens() {
        return gebruikgegevens;
    }

    public void setGebruikgegevens(Gebruikgegevens gebruikgegevens) {
        this.gebruikgegevens = gebruikgegevens;
    }

    public Woonmilieu getWoonmilieu() {
        return woonmilieu;
    }

    public void setWoonmilieu(Woonmilieu woonmilieu) {
        this.woonmilieu = woonmilieu;
    }

    public Woonmilieu getWoonmilieuabf14() {
        return woonmilieuabf14;
    }

    public void setWoonmilieuabf14(Woonmilieu woonmilieuabf14) {
        this.woonmilieuabf14 = woonmilieuabf14;
    }

    public WoonmilieuRosetta getWoonmilieu_rosetta() {
        return woonmilieu_rosetta;
    }

    public void setWoonmilieu_rosetta(WoonmilieuRosetta woonmilieu_rosetta) {
        this.woonmilieu_rosetta = woonmilieu_rosetta;
    }

    public Gebruiker getGebruiker() {
        return gebruiker;
    }

    public void setGebruiker(Gebruiker gebruiker) {
        this.gebruiker = gebruiker;
    }

    public Integer getJaar_eerste_oplevering() {
        return jaar_eerste_oplevering;
    }

    public void setJaar_eerste_oplevering(Integer jaar_eerste_oplevering) {
        this.jaar_eerste_oplevering = jaar_eerste_oplevering;
    }

    public Integer getJaar_laatste_oplevering() {
        return jaar_laatste_oplevering;
    }

    public void setJaar_laatste_oplevering(Integer jaar_laatste_oplevering) {
        this.jaar_laatste_oplevering = jaar_laatste_oplevering;
    }

    public Integer getTotaalcapaciteit() {
        return totaalcapaciteit;
    }

    public void setTotaalcapaciteit(Integer totaalcapaciteit) {
        this.totaalcapaciteit = totaalcapaciteit;
    }

    public Integer getRestcapaciteit() {
        return restcapaciteit;
    }

    public void setRestcapaciteit(Integer restcapaciteit) {
        this.restcapaciteit = restcapaciteit;
    }

    public Integer getGerealiseerdecapaciteit() {
        return gerealiseerdecapaciteit;
    }

    public void setGerealiseerdecapaciteit(Integer gerealiseerdecapaciteit) {
        this.gerealiseerdecapaciteit = gerealiseerdecapaciteit;
    }

    public Integer getTotaalsloop() {
        return totaalsloop;
    }

    public void setTotaalsloop(Integer totaalsloop) {
        this.totaalsloop = totaalsloop;
    }

    public Integer getResterendesloop() {
        return resterendesloop;
    }

    public void setResterendesloop(Integer resterendesloop) {
        this.resterendesloop = resterendesloop;
    }

    public Integer getGerealiseerdesloop() {
        return gerealiseerdesloop;
    }

    public void setGerealiseerdesloop(Integer gerealiseerdesloop) {
        this.gerealiseerdesloop = gerealiseerdesloop;
    }

    public Integer getKoop1() {
        return koop1;
    }

    public void setKoop1(Integer koop1) {
        this.koop1 = koop1;
    }

    public Integer getKoop2() {
        return koop2;
    }

    public void setKoop2(Integer koop2) {
        this.koop2 = koop2;
    }

    public Integer getKoop3() {
        return koop3;
    }

    public void setKoop3(Integer koop3) {
        this.koop3 = koop3;
    }

    public Integer getKoop4() {
        return koop4;
    }

    public void setKoop4(Integer koop4) {
        this.koop4 = koop4;
    }

    public Integer getKoopprijsonbekend() {
        return koopprijsonbekend;
    }

    public void setKoopprijsonbekend(Integer koopprijsonbekend) {
        this.koopprijsonbekend = koopprijsonbekend;
    }

    public Integer getKooptotaal() {
        return kooptotaal;
    }

    public void setKooptotaal(Integer kooptotaal) {
        this.kooptotaal = kooptotaal;
    }

    public Integer getHuur1() {
        return huur1;
    }

    public void setHuur1(Integer huur1) {
        this.huur1 = huur1;
    }

    public Integer getHuur2() {
        return huur2;
    }

    public void setHuur2(Integer huur2) {
        this.huur2 = huur2;
    }

    public Integer getHuur3() {
        return huur3;
    }

    public void setHuur3(Integer huur3) {
        this.huur3 = huur3;
    }

    public Integer getHuur4() {
        return huur4;
    }

    public void setHuur4(Integer huur4) {
        this.huur4 = huur4;
    }

    public Integer getHuurprijsonbekend() {
        return huurprijsonbekend;
    }

    public void setHuurprijsonbekend(Integer huurprijsonbekend) {
        this.huurprijsonbekend = huurprijsonbekend;
    }

    public Integer getHuurtotaal() {
        return huurtotaal;
    }

    public void setHuurtotaal(Integer huurtotaal) {
        this.huurtotaal = huurtotaal;
    }

    public Integer getEensgezins() {
        return eensgezins;
    }

    public void setEensgezins(Integer eensgezins) {
        this.eensgezins = eensgezins;
    }

    public Integer getMeergezins() {
        return meergezins;
    }

    public void setMeergezins(Integer meergezins) {
        this.meergezins = meergezins;
    }

    public Integer getWoningtypeonbekend() {
        return woningtypeonbekend;
    }

    public void setWoningtypeonbekend(Integer woningtypeonbekend) {
        this.woningtypeonbekend = woningtypeonbekend;
    }

    public Integer getOnbekendonbekend() {
        return onbekendonbekend;
    }

    public void setOnbekendonbekend(Integer onbekendonbekend) {
        this.onbekendonbekend = onbekendonbekend;
    }

    public String getKnelpunten() {
        return knelpunten;
    }

    public void setKnelpunten(String knelpunten) {
        this.knelpunten = knelpunten;
    }

    public String getOpmerkingen() {
        return opmerkingen;
    }

    public void setOpmerkingen(String opmerkingen) {
        this.opmerkingen = opmerkingen;
    }

    public String getOpmerkingenprive() {
        return opmerkingenprive;
    }

    public void setOpmerkingenprive(String opmerkingenprive) {
        this.opmerkingenprive = opmerkingenprive;
    }

    public String getOpmerkingenprovincie() {
        return opmerkingenprovincie;
    }

    public void setOpmerkingenprovincie(String opmerkingenprovincie) {
        this.opmerkingenprovincie = opmerkingenprovincie;
    }

    public String getDetailType() {
        return detailType;
    }

    public void setDetailType(String detailType) {
        this.detailType = detailType;
    }

    public String getDetailTypeSloop() {
        return detailTypeSloop;
    }

    public void setDetailTypeSloop(String detailTypeSloop) {
        this.detailTypeSloop = detailTypeSloop;
    }

    public String getPlanIdentificatie() {
        return planIdentificatie;
    }

    public void setPlanIdentificatie(String planIdentificatie) {
        this.planIdentificatie = planIdentificatie;
    }

    public Date getAanmaakdatum() {
        return aanmaakdatum;
    }

    public void setAanmaakdatum(Date aanmaakdatum) {
        this.aanmaakdatum = aanmaakdatum;
    }

    public Date getDatumlaatstewijziging() {
        return datumlaatstewijziging;
    }

    public void setDatumlaatstewijziging(Date datumlaatstewijziging) {
        this.datumlaatstewijziging = datumlaatstewijziging;
    }

    public Polygon getThe_geom() {
        return the_geom;
    }

    public void setThe_geom(Polygon the_geom) {
        this.the_geom = the_geom;
    }

    /**
     * Returns the live list, not a copy; changes made through it show in this entity but are
     * stored only through the owning side.
     */
    public List<BouwplanVariable> getBouwplanVariables() {
        return bouwplanVariables;
    }

    /**
     * Replaces the list reference; passing null makes getBouwplanVariables return null.
     */
    public void setBouwplanVariables(List<BouwplanVariable> bouwplanVariables) {
        this.bouwplanVariables = bouwplanVariables;
    }

    @PrePersist
    private void setAanmaakdatumOnPersist() {
        if (aanmaakdatum == null) {
            aanmaakdatum = new Date();
        }
    }
}
