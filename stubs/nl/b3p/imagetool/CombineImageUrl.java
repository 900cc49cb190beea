/*
 * Stand-in for a layer of the image-combining tool: the url of one image source
 * (a WMS GetMap request or a TMS tile service) to draw into the combined image.
 */
package nl.b3p.imagetool;

public abstract class CombineImageUrl {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
