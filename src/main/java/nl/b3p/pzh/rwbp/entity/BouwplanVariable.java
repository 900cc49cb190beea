/*
 * Holds one year's figures for a Bouwplan as a JPA entity: gepland, gerealiseerd and sloop values,
 * eengezins, meergezins and onbekend counts split into huur and koop groups, three nog-onbekend
 * counts, and Boolean gerealiseerd flags. Each row points to its Bouwplan through the "bouwplan"
 * foreign key column, but the plan itself is left out of the JSON form. toJSON writes every other
 * column under a key equal to its field name, except gerealiseerdesloop, and fromJSON reads those
 * same keys into a new instance. The two are not exact inverses: null fields are dropped on output
 * and absent keys come back as 0 or false, so a round trip turns unset values into zeros.
 */
package nl.b3p.pzh.rwbp.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come either from the persistence provider or from fromJSON. All figures use wrapper
 * types, so a row loaded from the database can hold nulls that fromJSON's defaults would never
 * produce.
 */
@Entity
public class BouwplanVariable {

    /**
     * Generated by the database on insert (IDENTITY), so a new instance has a null id until it is
     * persisted; fromJSON sets it only when the JSON has an "id" key, and otherwise it stays null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * The only figure fromJSON requires. It is read with getInt, so a missing or non-numeric year
     * throws JSONException and no instance is returned.
     */
    private Integer year;
    private Integer gepland;
    private Boolean gerealiseerd;
    private Integer sloop;
    /**
     * Serialized under the key "gerealiseerdsloop", which lacks the e that follows gerealiseerd in
     * the field name. toJSON and fromJSON both use that spelling, so changing the key in one needs
     * the same change in the other, or the flag silently reads back as false.
     */
    private Boolean gerealiseerdesloop;

    // Eengezins huur
    private Integer eengezinshuur1;
    /**
     * Each huur and koop group has four numbered counts plus an onb count. The same five-slot
     * layout repeats for meergezins and onbekend, and toJSON and fromJSON handle the slots in
     * matching order, which makes a missing key in either method easy to spot.
     */
    private Integer eengezinshuur2;
    private Integer eengezinshuur3;
    private Integer eengezinshuur4;
    private Integer eengezinshuuronb;
    // Eengezins koop
    private Integer eengezinskoop1;
    private Integer eengezinskoop2;
    private Integer eengezinskoop3;
    private Integer eengezinskoop4;
    private Integer eengezinskooponb;
    // Eengezins gerealiseerd
    private Boolean eengezinsgerealiseerd;

    // Meergezins huur
    private Integer meergezinshuur1;
    private Integer meergezinshuur2;
    private Integer meergezinshuur3;
    private Integer meergezinshuur4;
    private Integer meergezinshuuronb;
    // Meergezins koop
    private Integer meergezinskoop1;
    private Integer meergezinskoop2;
    private Integer meergezinskoop3;
    private Integer meergezinskoop4;
    private Integer meergezinskooponb;
    // Meergezins gerealiseerd
    private Boolean meergezinsgerealiseerd;

    // Onbekend huur
    private Integer onbekendhuur1;
    private Integer onbekendhuur2;
    private Integer onbekendhuur3;
    private Integer onbekendhuur4;
    private Integer onbekendhuuronb;
    // Onbekend koop
    private Integer onbekendkoop1;
    private Integer onbekendkoop2;
    private Integer onbekendkoop3;
    private Integer onbekendkoop4;
    private Integer onbekendkooponb;
    // Onbekend gerealiseerd
    private Boolean onbekendgerealiseerd;
    // meergezins nog onbekend
    private Integer meergezinsonbekend;
    // eengezins nog onbekend
    private Integer eengezinsonbekend;
    // onbekend nog onbekend
    private Integer onbekendonbekend;


    /**
     * Owning side of the many-to-one link: the foreign key lives in this entity's "bouwplan"
     * column. Neither toJSON nor fromJSON touches it, so an instance built from JSON has a null
     * bouwplan until setBouwplan is called.
     */
    @ManyToOne
    @JoinColumn(name = "bouwplan")
    private Bouwplan bouwplan;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getGerealiseerdesloop() {
        return gerealiseerdesloop;
    }

    public void setGerealiseerdesloop(Boolean gerealiseerdesloop) {
        this.gerealiseerdesloop = gerealiseerdesloop;
    }

    public Bouwplan getBouwplan() {
        return bouwplan;
    }

    public void setBouwplan(Bouwplan bouwplan) {
        this.bouwplan = bouwplan;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getGepland() {
        return gepland;
    }

    public void setGepland(Integer gepland) {
        this.gepland = gepland;
    }

    public Boolean getGerealiseerd() {
        return gerealiseerd;
    }

    public void setGerealiseerd(Boolean gerealiseerd) {
        this.gerealiseerd = gerealiseerd;
    }

    public Integer getSloop() {
        return sloop;
    }

    public void setSloop(Integer sloop) {
        this.sloop = sloop;
    }

    public Integer getEengezinshuur1() {
        return eengezinshuur1;
    }

    public void setEengezinshuur1(Integer eengezinshuur1) {
        this.eengezinshuur1 = eengezinshuur1;
    }

    public Integer getEengezinshuur2() {
        return eengezinshuur2;
    }

    public void setEengezinshuur2(Integer eengezinshuur2) {
        this.eengezinshuur2 = eengezinshuur2;
    }

    public Integer getEengezinshuur3() {
        return eengezinshuur3;
    }

    public void setEengezinshuur3(Integer eengezinshuur3) {
        this.eengezinshuur3 = eengezinshuur3;
    }

    public Integer getEengezinshuur4() {
        return eengezinshuur4;
    }

    public void setEengezinshuur4(Integer eengezinshuur4) {
        this.eengezinshuur4 = eengezinshuur4;
    }

    public Integer getEengezinshuuronb() {
        return eengezinshuuronb;
    }

    public void setEengezinshuuronb(Integer eengezinshuuronb) {
        this.eengezinshuuronb = eengezinshuuronb;
    }

    public Integer getEengezinskoop1() {
        return eengezinskoop1;
    }

    public void setEengezinskoop1(Integer eengezinskoop1) {
        this.eengezinskoop1 = eengezinskoop1;
    }

    public Integer getEengezinskoop2() {
        return eengezinskoop2;
    }

    public void setEengezinskoop2(Integer eengezinskoop2) {
        this.eengezinskoop2 = eengezinskoop2;
    }

    public Integer getEengezinskoop3() {
        return eengezinskoop3;
    }

    public void setEengezinskoop3(Integer eengezinskoop3) {
        this.eengezinskoop3 = eengezinskoop3;
    }

    public Integer getEengezinskoop4() {
        return eengezinskoop4;
    }

    public void setEengezinskoop4(Integer eengezinskoop4) {
        this.eengezinskoop4 = eengezinskoop4;
    }

    public Integer getEengezinskooponb() {
        return eengezinskooponb;
    }

    public void setEengezinskooponb(Integer eengezinskooponb) {
        this.eengezinskooponb = eengezinskooponb;
    }

    public Integer getMeergezinshuur1() {
        return meergezinshuur1;
    }

    public void setMeergezinshuur1(Integer meergezinshuur1) {
        this.meergezinshuur1 = meergezinshuur1;
    }

    public Integer getMeergezinshuur2() {
        return meergezinshuur2;
    }

    public void setMeergezinshuur2(Integer meergezinshuur2) {
        this.meergezinshuur2 = meergezinshuur2;
    }

    public Integer getMeergezinshuur3() {
        return meergezinshuur3;
    }

    public void setMeergezinshuur3(Integer meergezinshuur3) {
        this.meergezinshuur3 = meergezinshuur3;
    }

    public Integer getMeergezinshuur4() {
        return meergezinshuur4;
    }

    public void setMeergezinshuur4(Integer meergezinshuur4) {
        this.meergezinshuur4 = meergezinshuur4;
    }

    public Integer getMeergezinshuuronb() {
        return meergezinshuuronb;
    }

    public void setMeergezinshuuronb(Integer meergezinshuuronb) {
        this.meergezinshuuronb = meergezinshuuronb;
    }

    public Integer getMeergezinskoop1() {
        return meergezinskoop1;
    }

    public void setMeergezinskoop1(Integer meergezinskoop1) {
        this.meergezinskoop1 = meergezinskoop1;
    }

    public Integer getMeergezinskoop2() {
        return meergezinskoop2;
    }

    public void setMeergezinskoop2(Integer meergezinskoop2) {
        this.meergezinskoop2 = meergezinskoop2;
    }

    public Integer getMeergezinskoop3() {
        return meergezinskoop3;
    }

    public void setMeergezinskoop3(Integer meergezinskoop3) {
        this.meergezinskoop3 = meergezinskoop3;
    }

    public Integer getMeergezinskoop4() {
        return meergezinskoop4;
    }

    public void setMeergezinskoop4(Integer meergezinskoop4) {
        this.meergezinskoop4 = meergezinskoop4;
    }

    public Integer getMeergezinskooponb() {
        return meergezinskooponb;
    }

    public void setMeergezinskooponb(Integer meergezinskooponb) {
        this.meergezinskooponb = meergezinskooponb;
    }

    public Integer getOnbekendhuur1() {
        return onbekendhuur1;
    }

    public void setOnbekendhuur1(Integer onbekendhuur1) {
        this.onbekendhuur1 = onbekendhuur1;
    }

    public Integer getOnbekendhuur2() {
        return onbekendhuur2;
    }

    public void setOnbekendhuur2(Integer onbekendhuur2) {
        this.onbekendhuur2 = onbekendhuur2;
    }

    public Integer getOnbekendhuur3() {
        return onbekendhuur3;
    }

    public void setOnbekendhuur3(Integer onbekendhuur3) {
        this.onbekendhuur3 = onbekendhuur3;
    }

    public Integer getOnbekendhuur4() {
        return onbekendhuur4;
    }

    public void setOnbekendhuur4(Integer onbekendhuur4) {
        this.onbekendhuur4 = onbekendhuur4;
    }

    public Integer getOnbekendhuuronb() {
        return onbekendhuuronb;
    }

    public void setOnbekendhuuronb(Integer onbekendhuuronb) {
        this.onbekendhuuronb = onbekendhuuronb;
    }

    public Integer getOnbekendkoop1() {
        return onbekendkoop1;
    }

    public void setOnbekendkoop1(Integer onbekendkoop1) {
        this.onbekendkoop1 = onbekendkoop1;
    }

    public Integer getOnbekendkoop2() {
        return onbekendkoop2;
    }

    public void setOnbekendkoop2(Integer onbekendkoop2) {
        this.onbekendkoop2 = onbekendkoop2;
    }

    public Integer getOnbekendkoop3() {
        return onbekendkoop3;
    }

    public void setOnbekendkoop3(Integer onbekendkoop3) {
        this.onbekendkoop3 = onbekendkoop3;
    }

    public Integer getOnbekendkoop4() {
        return onbekendkoop4;
    }

    public void setOnbekendkoop4(Integer onbekendkoop4) {
        this.onbekendkoop4 = onbekendkoop4;
    }

    public Integer getOnbekendkooponb() {
        return onbekendkooponb;
    }

    public void setOnbekendkooponb(Integer onbekendkooponb) {
        this.onbekendkooponb = onbekendkooponb;
    }

    /**
     * The is-prefixed getters return the Boolean wrapper rather than a primitive, so they return
     * null for a row whose flag column is empty, and callers that unbox the result must handle
     * that.
     */
    public Boolean isEengezinsgerealiseerd() {
        return eengezinsgerealiseerd;
    }

    public void setEengezinsgerealiseerd(Boolean eengezinsgerealiseerd) {
        this.eengezinsgerealiseerd = eengezinsgerealiseerd;
    }

    public Boolean isMeergezinsgerealiseerd() {
        return meergezinsgerealiseerd;
    }

    /**
     * Takes a primitive boolean, unlike the other flag setters, so passing a null Boolean fails
     * with a NullPointerException on unboxing. fromJSON passes the result of optBoolean, which
     * always yields true or false.
     */
    public void setMeergezinsgerealiseerd(boolean meergezinsgerealiseerd) {
        this.meergezinsgerealiseerd = meergezinsgerealiseerd;
    }

    public Boolean isOnbekendgerealiseerd() {
        return onbekendgerealiseerd;
    }

    public void setOnbekendgerealiseerd(Boolean onbekendgerealiseerd) {
        this.onbekendgerealiseerd = onbekendgerealiseerd;
    }

    public Integer getMeergezinsonbekend() {
        return meergezinsonbekend;
    }

    public void setMeergezinsonbekend(Integer meergezinsonbekend) {
        this.meergezinsonbekend = meergezinsonbekend;
    }

    public Integer getEengezinsonbekend() {
        return eengezinsonbekend;
    }

    public void setEengezinsonbekend(Integer eengezinsonbekend) {
        this.eengezinsonbekend = eengezinsonbekend;
    }

    public Integer getOnbekendonbekend() {
        return onbekendonbekend;
    }

    public void setOnbekendonbekend(Integer onbekendonbekend) {
        this.onbekendonbekend = onbekendonbekend;
    }

    /**
     * Builds a new JSONObject on each call, with one key per column except bouwplan. Wrapper
     * values go through JSONObject.put(String, Object), where a null value removes the key instead
     * of storing JSON null. For example, a row whose sloop is null yields an object with no
     * "sloop" key at all, and fromJSON then reads it back as 0.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject bv = new JSONObject();
        // Meta data
        bv.put("id", this.id);
        bv.put("sloop", this.sloop);
        bv.put("gerealiseerd", this.gerealiseerd);
        bv.put("gepland", this.gepland);
        // year is written like any other field, although fromJSON rejects input without it. A row
        // with a null year therefore produces JSON that fromJSON cannot read back: the key is
        // dropped and getInt throws.
        bv.put("year", this.year);
        // Eengezins huur
        bv.put("eengezinshuur1", this.eengezinshuur1);
        bv.put("eengezinshuur2", this.eengezinshuur2);
        bv.put("eengezinshuur3", this.eengezinshuur3);
        bv.put("eengezinshuur4", this.eengezinshuur4);
        bv.put("eengezinshuuronb", this.eengezinshuuronb);
        // Eengezins koop
        bv.put("eengezinskoop1", this.eengezinskoop1);
        bv.put("eengezinskoop2", this.eengezinskoop2);
        bv.put("eengezinskoop3", this.eengezinskoop3);
        bv.put("eengezinskoop4", this.eengezinskoop4);
        bv.put("eengezinskooponb", this.eengezinskooponb);
        // Eengezins gerealiseerd
        bv.put("eengezinsgerealiseerd", this.eengezinsgerealiseerd);
        // Meergezins huur
        bv.put("meergezinshuur1", this.meergezinshuur1);
        bv.put("meergezinshuur2", this.meergezinshuur2);
        bv.put("meergezinshuur3", this.meergezinshuur3);
        bv.put("meergezinshuur4", this.meergezinshuur4);
        bv.put("meergezinshuuronb", this.meergezinshuuronb);
        // Meergezins koop
        bv.put("meergezinskoop1", this.meergezinskoop1);
        bv.put("meergezinskoop2", this.meergezinskoop2);
        bv.put("meergezinskoop3", this.meergezinskoop3);
        bv.put("meergezinskoop4", this.meergezinskoop4);
        bv.put("meergezinskooponb", this.meergezinskooponb);
        // Meergezins gerealiseerd
        bv.put("meergezinsgerealiseerd", this.meergezinsgerealiseerd);
        // Onbekend huur
        bv.put("onbekendhuur1", this.onbekendhuur1);
        bv.put("onbekendhuur2", this.onbekendhuur2);
        bv.put("onbekendhuur3", this.onbekendhuur3);
        bv.put("onbekendhuur4", this.onbekendhuur4);
        bv.put("onbekendhuuronb", this.onbekendhuuronb);
        // Onbekend koop
        bv.put("onbekendkoop1", this.onbekendkoop1);
        bv.put("onbekendkoop2", this.onbekendkoop2);
        bv.put("onbekendkoop3", this.onbekendkoop3);
        bv.put("onbekendkoop4", this.onbekendkoop4);
        bv.put("onbekendkooponb", this.onbekendkooponb);
        // Onbekend gerealiseerd
        bv.put("onbekendgerealiseerd", this.onbekendgerealiseerd);
        // Sloop Gerealiseerd
        bv.put("gerealiseerdsloop", this.gerealiseerdesloop);
        // Nog onbekend
        bv.put("meergezinsonbekend", this.meergezinsonbekend);
        // These counts are written last, in the same sequence fromJSON reads them. Like the
        // grouped counts, a null here leaves the key out of the output.
        bv.put("eengezinsonbekend", this.eengezinsonbekend);
        bv.put("onbekendonbekend", this.onbekendonbekend);

        // The returned object is built fresh and holds only immutable boxed values, so changing it
        // has no effect on this instance.
        return bv;
    }


    /**
     * Creates a new instance from one JSON object. Only "year" is mandatory, every count defaults
     * to 0 and every flag to false, and "id" is copied only when present. The bouwplan link is
     * left null for the caller to set.
     */
    public static BouwplanVariable fromJSON(JSONObject json) throws JSONException {
        BouwplanVariable bv = new BouwplanVariable();

        // has() is checked first because getInt throws on a missing key. Without the check, every
        // JSON object lacking an id would be rejected.
        if (json.has("id")) {
            bv.setId(json.getInt("id"));
        }

        // optInt and optBoolean return the given default when the key is absent or its value
        // cannot be converted. So an object holding only "year" gives gepland 0, gerealiseerd
        // false and sloop 0 rather than nulls.
        bv.setGepland(json.optInt("gepland", 0));
        bv.setGerealiseerd(json.optBoolean("gerealiseerd", false));
        bv.setSloop(json.optInt("sloop", 0));
        // Read with getInt after the optional fields. If "year" is missing, the exception
        // propagates and the partly filled instance is discarded.
        bv.setYear(json.getInt("year"));

        // Eengezins huur
        bv.setEengezinshuur1(json.optInt("eengezinshuur1", 0));
        // Each numbered slot is read on its own. An input with only eengezinshuur1 set to 3 yields
        // eengezinshuur1 = 3 and 0 for the other four eengezins huur counts.
        bv.setEengezinshuur2(json.optInt("eengezinshuur2", 0));
        bv.setEengezinshuur3(json.optInt("eengezinshuur3", 0));
        bv.setEengezinshuur4(json.optInt("eengezinshuur4", 0));
        bv.setEengezinshuuronb(json.optInt("eengezinshuuronb", 0));
        // Eengezins koop
        bv.setEengezinskoop1(json.optInt("eengezinskoop1", 0));
        bv.setEengezinskoop2(json.optInt("eengezinskoop2", 0));
        bv.setEengezinskoop3(json.optInt("eengezinskoop3", 0));
        bv.setEengezinskoop4(json.optInt("eengezinskoop4", 0));
        bv.setEengezinskooponb(json.optInt("eengezinskooponb", 0));
        // Eengezins gerealiseerd
        bv.setEengezinsgerealiseerd(json.optBoolean("eengezinsgerealiseerd", false));
        // Meergezins huur
        bv.setMeergezinshuur1(json.optInt("meergezinshuur1", 0));
        bv.setMeergezinshuur2(json.optInt("meergezinshuur2", 0));
        bv.setMeergezinshuur3(json.optInt("meergezinshuur3", 0));
        bv.setMeergezinshuur4(json.optInt("meergezinshuur4", 0));
        bv.setMeergezinshuuronb(json.optInt("meergezinshuuronb", 0));
        // Meergezins koop
        bv.setMeergezinskoop1(json.optInt("meergezinskoop1", 0));
        bv.setMeergezinskoop2(json.optInt("meergezinskoop2", 0));
        bv.setMeergezinskoop3(json.optInt("meergezinskoop3", 0));
        bv.setMeergezinskoop4(json.optInt("meergezinskoop4", 0));
        bv.setMeergezinskooponb(json.optInt("meergezinskooponb", 0));
        // Meergezins gerealiseerd
        bv.setMeergezinsgerealiseerd(json.optBoolean("meergezinsgerealiseerd", false));
        // Onbekend huur
        bv.setOnbekendhuur1(json.optInt("onbekendhuur1", 0));
        bv.setOnbekendhuur2(json.optInt("onbekendhuur2", 0));
        bv.setOnbekendhuur3(json.optInt("onbekendhuur3", 0));
        bv.setOnbekendhuur4(json.optInt("onbekendhuur4", 0));
        bv.setOnbekendhuuronb(json.optInt("onbekendhuuronb", 0));
        // Onbekend koop
        bv.setOnbekendkoop1(json.optInt("onbekendkoop1", 0));
        bv.setOnbekendkoop2(json.optInt("onbekendkoop2", 0));
        bv.setOnbekendkoop3(json.optInt("onbekendkoop3", 0));
        bv.setOnbekendkoop4(json.optInt("onbekendkoop4", 0));
        bv.setOnbekendkooponb(json.optInt("onbekendkooponb", 0));
        // Onbekend gerealiseerd
        bv.setOnbekendgerealiseerd(json.optBoolean("onbekendgerealiseerd", false));
        // Sloop Gerealiseerd
        bv.setGerealiseerdesloop(json.optBoolean("gerealiseerdsloop", false));
        // Nog onbekend
        bv.setMeergezinsonbekend(json.optInt("meergezinsonbekend", 0));
        // The three nog-onbekend counts default to 0 like the grouped counts, so a value that was
        // null before toJSON also comes back as 0 after a round trip.
        bv.setEengezinsonbekend(json.optInt("eengezinsonbekend", 0));
        bv.setOnbekendonbekend(json.optInt("onbekendonbekend", 0));

        return bv;
    }

}
