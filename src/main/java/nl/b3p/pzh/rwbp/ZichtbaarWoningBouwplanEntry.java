package nl.b3p.pzh.rwbp;

/**
 * A plan on the current result page: drawn with its own rule and label.
 */
public class ZichtbaarWoningBouwplanEntry extends WoningBouwplanEntry {

    /**
     * Only plans on the current page carry a label; the other plans have none.
     */
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
