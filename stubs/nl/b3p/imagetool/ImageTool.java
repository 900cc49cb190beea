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
        if (!ImageIO.write(img, format, out)) {
            throw new IOException("Geen image writer voor " + mimeType);
        }
        out.flush();
    }
}
