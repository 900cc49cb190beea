package nl.b3p.pzh.rwbp;

import java.io.Serializable;

/**
 * What a search put on the map: the ids of the plans on the current page (cbpids) with their
 * numbers (cbpnrs), the ids of the other plans found (obpids), the layers and the user's extra layer.
 */
public class SldMapEntry implements Serializable {
    /**
     * Fixed, so serialized entries stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private String cbpids;
    private String obpids;
    private String cbpnrs;
    private String layers;
    private String[] extraLaag;
    private String extraLaagId;

    public SldMapEntry(String cbpids, String obpids, String cbpnrs, String layers, String[] extraLagen, String extraLaagId) {
        this.cbpids = cbpids;
        this.obpids = obpids;
        this.cbpnrs = cbpnrs;
        this.layers = layers;
        // The array is stored as passed in, so later changes by the caller show up here and
        // through getExtraLaag.
        this.extraLaag = extraLagen;
        this.extraLaagId = extraLaagId;
    }

    public String getCbpids() {
        return cbpids;
    }

    public String getObpids() {
        return obpids;
    }

    public String getCbpnrs() {
        return cbpnrs;
    }

    public String getLayers() {
        return layers;
    }

    public String[] getExtraLaag() {
        return extraLaag;
    }

    public String getExtraLaagId() {
        return extraLaagId;
    }
}
