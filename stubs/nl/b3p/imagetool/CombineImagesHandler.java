/*
 * Stand-in for the combining part of the image-combining tool: draws the WMS images and
 * TMS tiles of the settings, in order, into one image of the asked size and writes it.
 * A layer or tile that cannot be fetched or read is left out with a log line.
 */
package nl.b3p.imagetool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CombineImagesHandler {

    private static final Log log = LogFactory.getLog(CombineImagesHandler.class);

    public static void combineImage(OutputStream out, CombineImageSettings settings, String mimeType, int timeout) throws Exception {
        int width = settings.getWidth();
        int height = settings.getHeight();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        Bbox bbox = settings.getBbox() == null ? null : new Bbox(settings.getBbox());
        for (CombineImageUrl ciu : settings.getUrls()) {
            if (ciu.getUrl() == null) {
                continue;
            }
            if (ciu instanceof CombineTMSUrl) {
                if (bbox != null) {
                    drawTiles(g, (CombineTMSUrl) ciu, bbox, width, height, timeout);
                }
            } else {
                String url = ciu.getUrl();
                url = setParam(url, "width", "" + width);
                url = setParam(url, "height", "" + height);
                if (bbox != null) {
                    url = setParam(url, "bbox", settings.getBbox());
                }
                BufferedImage layer = fetch(url, timeout);
                if (layer != null) {
                    g.drawImage(layer, 0, 0, width, height, null);
                }
            }
        }
        g.dispose();
        ImageTool.writeImage(img, mimeType != null ? mimeType : settings.getMimeType(), out);
    }

    private static void drawTiles(Graphics2D g, CombineTMSUrl tms, Bbox bbox, int width, int height, int timeout) {
        Double[] resolutions = tms.getResolutions();
        Bbox service = tms.getServiceBbox();
        if (resolutions == null || resolutions.length == 0 || service == null || width <= 0 || height <= 0) {
            log.warn("TMS laag zonder resoluties, service bbox of afmeting overgeslagen: " + tms.getUrl());
            return;
        }
        double bw = bbox.getMaxx() - bbox.getMinx();
        double bh = bbox.getMaxy() - bbox.getMiny();
        double wanted = bw / width;
        int zoom = 0;
        for (int i = 1; i < resolutions.length; i++) {
            if (Math.abs(Math.log(resolutions[i] / wanted)) < Math.abs(Math.log(resolutions[zoom] / wanted))) {
                zoom = i;
            }
        }
        double spanX = tms.getTileWidth() * resolutions[zoom];
        double spanY = tms.getTileHeight() * resolutions[zoom];
        int x0 = Math.max(0, (int) Math.floor((bbox.getMinx() - service.getMinx()) / spanX));
        int x1 = (int) Math.ceil((bbox.getMaxx() - service.getMinx()) / spanX) - 1;
        int y0 = Math.max(0, (int) Math.floor((bbox.getMiny() - service.getMiny()) / spanY));
        int y1 = (int) Math.ceil((bbox.getMaxy() - service.getMiny()) / spanY) - 1;
        double sx = width / bw;
        double sy = height / bh;
        String base = tms.getUrl().endsWith("/") ? tms.getUrl() : tms.getUrl() + "/";
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                BufferedImage tile = fetch(base + zoom + "/" + x + "/" + y + "." + tms.getExtension(), timeout);
                if (tile == null) {
                    continue;
                }
                double tminx = service.getMinx() + x * spanX;
                double tmaxy = service.getMiny() + (y + 1) * spanY;
                int px = (int) Math.round((tminx - bbox.getMinx()) * sx);
                int py = (int) Math.round((bbox.getMaxy() - tmaxy) * sy);
                int pw = (int) Math.round((tminx + spanX - bbox.getMinx()) * sx) - px;
                int ph = (int) Math.round((bbox.getMaxy() - tmaxy + spanY) * sy) - py;
                g.drawImage(tile, px, py, pw, ph, null);
            }
        }
    }

    /** Fetch and decode an image; null (with a log line) when that fails. */
    private static BufferedImage fetch(String url, int timeout) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + code);
            }
            try (InputStream in = con.getInputStream()) {
                BufferedImage img = javax.imageio.ImageIO.read(in);
                if (img == null) {
                    throw new IOException("geen leesbaar image (" + con.getContentType() + ")");
                }
                return img;
            }
        } catch (Exception e) {
            log.warn("Image niet opgehaald, overgeslagen: " + url + ": " + e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /** Replace (case-insensitive) or add a query parameter of a url. */
    private static String setParam(String url, String name, String value) {
        int q = url.indexOf('?');
        String base = q < 0 ? url : url.substring(0, q);
        String query = q < 0 ? "" : url.substring(q + 1);
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (String p : query.split("&")) {
            if (p.isEmpty()) {
                continue;
            }
            String key = p.contains("=") ? p.substring(0, p.indexOf('=')) : p;
            if (key.equalsIgnoreCase(name)) {
                if (found) {
                    continue;
                }
                p = key + "=" + value;
                found = true;
            }
            sb.append(sb.length() > 0 ? "&" : "").append(p);
        }
        if (!found) {
            sb.append(sb.length() > 0 ? "&" : "").append(name).append("=").append(value);
        }
        return base + "?" + sb;
    }
}
