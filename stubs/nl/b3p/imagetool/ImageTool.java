/*
 * Stand-in for the image writer of the image-combining tool: writes an image with
 * ImageIO in the format of a mime type ("image/png" -> png).
 */
package nl.b3p.imagetool;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class ImageTool {

    public static void writeImage(BufferedImage img, String mimeType, OutputStream out) throws IOException {
        String format = mimeType == null ? "png" : mimeType.split(";")[0].trim().toLowerCase();
        format = format.substring(format.indexOf('/') + 1);
        if (format.isEmpty()) {
            format = "png";
        }
        if (img.getColorModel().hasAlpha() && !format.equals("png") && !format.equals("gif")) {
            // formats without alpha (jpeg, bmp): flatten first
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(img, 0, 0, java.awt.Color.WHITE, null);
            img = rgb;
        }
        if (!ImageIO.write(img, format, out)) {
            throw new IOException("Geen image writer voor " + mimeType);
        }
        out.flush();
    }
}
