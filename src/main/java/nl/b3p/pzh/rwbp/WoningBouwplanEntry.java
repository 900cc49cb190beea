package nl.b3p.pzh.rwbp;

/**
 * One plan in the SLD: its id, fill colour, line colour and whether it is hatched.
 */
public class WoningBouwplanEntry {

    /**
     * Null until set; the entry does not check that an id is given.
     */
    private Integer id;
    private String kleur;
    private String lijnKleur;
    private boolean hatch;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKleur() {
        return kleur;
    }

    public void setKleur(String kleur) {
        this.kleur = kleur;
    }

    public String getLijnKleur() {
        return lijnKleur;
    }

    public void setLijnKleur(String lijnKleur) {
        this.lijnKleur = lijnKleur;
    }

    public boolean hasHatch() {
        return hatch;
    }

    /**
     * This setter has the same name as the getter and takes the new value, so no setHatch exists.
     */
    public void hasHatch(boolean hatch) {
        this.hatch = hatch;
    }
}
