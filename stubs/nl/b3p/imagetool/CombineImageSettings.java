/*
 * Stand-in for the settings of the image-combining tool: size, extent, srid, mime type
 * and the layers (urls) to draw, in order, into one image.
 */
package nl.b3p.imagetool;

import java.util.ArrayList;
import java.util.List;

public class CombineImageSettings {

    private int width;
    private int height;
    private String mimeType = "image/png";
    private String bbox;
    private int srid;
    private final List<CombineImageUrl> urls = new ArrayList<>();

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getBbox() {
        return bbox;
    }

    public void setBbox(String bbox) {
        this.bbox = bbox;
    }

    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

    public List<CombineImageUrl> getUrls() {
        return urls;
    }

    public void addUrl(CombineImageUrl url) {
        urls.add(url);
    }
}
