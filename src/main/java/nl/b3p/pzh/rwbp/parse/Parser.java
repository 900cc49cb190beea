package nl.b3p.pzh.rwbp.parse;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.io.InputStream;
import java.util.List;

import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.Gebruiker;

/**
 * Reads plans from an uploaded file. The plans are returned unsaved.
 */
public abstract class Parser {

    /**
     * EPSG:28992. Every accepted geometry gets this SRID.
     */
    public static final int SRID = 28992;

    public abstract List<Bouwplan> parse(InputStream is, Gebruiker gebruiker) throws Exception;

    /**
     * A valid Polygon in EPSG:28992; a MultiPolygon of one part is unwrapped, anything else is
     * refused.
     */
    protected Polygon correctGeometry(Geometry geom) throws Exception {
        // No geometry is allowed and passes as null, so a plan can be stored without one.
        if (geom == null) {
            return null;
        }
        // A MultiPolygon of two or more parts is not unwrapped and is refused below.
        if (geom instanceof MultiPolygon && geom.getNumGeometries() == 1) {
            geom = geom.getGeometryN(0);
        }
        if (!(geom instanceof Polygon)) {
            throw new Exception("Geometrie is geen polygoon maar " + geom.getGeometryType());
        }
        // Validity is checked after unwrapping, on the single polygon.
        if (!geom.isValid()) {
            throw new Exception("Geometrie is niet valide");
        }
        // Only the SRID label is set. Coordinates are not reprojected, so they must already be in
        // 28992.
        geom.setSRID(SRID);
        return (Polygon) geom;
    }
}
