/*
 * Exercises the bouwplanImage event of EditActionBean against a stub WMS served by the JDK HTTP
 * server. The server starts once for the class, after the data is reloaded. It records every query
 * string it receives and always returns the same 10 by 10 red PNG, so a red pixel in the result
 * shows that the WMS layer was drawn, and the recorded query shows which layer, size and bounding
 * box were asked for. The tests build an image from the plan's own geometry, one from stored
 * settings found by key, and one without any plan.
 */
package nl.b3p.pzh.rwbp.stripes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.stripes.mock.MockRoundtrip;

import nl.b3p.imagetool.CombineImageSettings;
import nl.b3p.pzh.rwbp.TestSupport;
import nl.b3p.pzh.rwbp.entity.Bouwplan;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plan's map image, with a local map server on port 8081 that answers a red image to every
 * WMS request and has no tiles.
 */
public class BouwplanImageTest {

    private static HttpServer server;
    /**
     * Tests read only its last entry, which is the query of the request just made.
     */
    private static final List<String> wmsQueries = new ArrayList<String>();

    @BeforeClass
    public static void mapServer() throws Exception {
        TestSupport.resetDatabase();
        // The PNG is encoded once, and the same bytes are sent in every response.
        BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 10, 10);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // Port 8081 matches the WMS and tile URLs in TestSupport's init parameters; no context
        // exists for /tiles, so tile requests get the server's 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        server.createContext("/wms", exchange -> {
            wmsQueries.add(exchange.getRequestURI().getQuery());
            // The body length is sent up front, so the response is not chunked.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static BufferedImage image(String... params) throws Exception {
        MockRoundtrip trip = TestSupport.trip(EditActionBean.class, "gemeente");
        for (int i = 0; i < params.length; i += 2) {
            trip.setParameter(params[i], params[i + 1]);
        }
        trip.execute("bouwplanImage");
        // The handler's output bytes are decoded as an image; ImageIO returns null if they are not
        // one.
        return ImageIO.read(new ByteArrayInputStream(trip.getOutputBytes()));
    }

    @Test
    public void planImageCombinesTheMapLayers() throws Exception {
        BufferedImage img = image("bouwplan.id", "1", "width", "300", "height", "200");
        assertEquals(300, img.getWidth());
        assertEquals(200, img.getHeight());
        // Checked at the centre pixel of the 300 by 200 result, so the stub's red layer must reach
        // the middle of the image.
        assertEquals(Color.RED.getRGB(), img.getRGB(150, 100));
        String query = wmsQueries.get(wmsQueries.size() - 1);
        // For plan 1 the bbox spans 2000 by 2000 map units, from 152000,462000 to 154000,464000.
        assertTrue(query, query.contains("layers=bouwplan_openbaar") && query.contains("width=300") && query.contains("height=200")
                && query.contains("bbox=152000.0,462000.0,154000.0,464000.0") && query.contains("transparent=true"));
    }

    @Test
    public void storedSettingsAreReusedAtANewSize() throws Exception {
        Bouwplan plan = new Bouwplan();
        plan.setThe_geom((Polygon) new WKTReader().read("POLYGON((150000 460000, 151000 460000, 151000 461000, 150000 461000, 150000 460000))"));
        // Settings for another polygon and layer, sent as key through their hashCode; the query
        // must then show that layer and that polygon's corner at the new width, so the stored
        // settings were used instead of plan 1.
        CombineImageSettings cis = EditActionBean.createCombineImageSettings(plan, "http://localhost:8081/wms", "bouwplan_gemeente",
                100, 100, "", "http://localhost:8081/tiles/");
        BufferedImage img = image("bouwplan.id", "1", "key", "" + cis.hashCode(), "width", "120", "height", "80");
        assertEquals(120, img.getWidth());
        String query = wmsQueries.get(wmsQueries.size() - 1);
        assertTrue(query, query.contains("layers=bouwplan_gemeente") && query.contains("width=120") && query.contains("bbox=150000.0,460000.0"));

        // a key that is not (or no longer) known: the image is made from the plan itself
        img = image("bouwplan.id", "1", "key", "onbekend", "width", "60", "height", "40");
        assertEquals(60, img.getWidth());
        query = wmsQueries.get(wmsQueries.size() - 1);
        assertTrue(query, query.contains("layers=bouwplan_openbaar") && query.contains("bbox=152000.0,462000.0"));
    }

    @Test
    public void withoutGeometryTheImageIsWhite() throws Exception {
        // No plan id is sent, so there is no geometry; the image still has the requested size and
        // a white centre.
        BufferedImage img = image("width", "50", "height", "40");
        assertEquals(50, img.getWidth());
        assertEquals(40, img.getHeight());
        assertEquals(Color.WHITE.getRGB(), img.getRGB(25, 20));
    }
}
