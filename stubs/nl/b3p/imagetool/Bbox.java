/*
 * Stand-in for the bounding box of the image-combining tool: an extent
 * "minx,miny,maxx,maxy" in map units.
 */
package nl.b3p.imagetool;

public class Bbox {

    private final double minx, miny, maxx, maxy;

    public Bbox(String bbox) throws Exception {
        String[] t = bbox == null ? new String[0] : bbox.split(",");
        if (t.length != 4) {
            throw new Exception("Bbox moet minx,miny,maxx,maxy zijn: " + bbox);
        }
        minx = Double.parseDouble(t[0].trim());
        miny = Double.parseDouble(t[1].trim());
        maxx = Double.parseDouble(t[2].trim());
        maxy = Double.parseDouble(t[3].trim());
    }

    public double getMinx() {
        return minx;
    }

    public double getMiny() {
        return miny;
    }

    public double getMaxx() {
        return maxx;
    }

    public double getMaxy() {
        return maxy;
    }

    @Override
    public String toString() {
        return minx + "," + miny + "," + maxx + "," + maxy;
    }
}
