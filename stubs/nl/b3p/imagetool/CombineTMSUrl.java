/*
 * Stand-in for a TMS layer of the image-combining tool: the base url of a tile service
 * (tiles at url + zoom/x/y.extension) with its extent, tile size and resolutions.
 */
package nl.b3p.imagetool;

public class CombineTMSUrl extends CombineImageUrl {

    private Bbox serviceBbox;
    private int tileWidth = 256;
    private int tileHeight = 256;
    private String extension = "png";
    private Double[] resolutions;

    public Bbox getServiceBbox() {
        return serviceBbox;
    }

    public void setServiceBbox(Bbox serviceBbox) {
        this.serviceBbox = serviceBbox;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public void setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public Double[] getResolutions() {
        return resolutions;
    }

    public void setResolutions(Double[] resolutions) {
        this.resolutions = resolutions;
    }
}
