/*
 * Unmarshals the whole upload with JAXB into Bouwplannen, then builds one unsaved Bouwplan per
 * element. Names of gemeente, plantype and status are resolved by queries on the current
 * Stripersist EntityManager, a missing status falls back to Statusproject.ONBEKEND_ID, and the
 * geometry text is read as WKT and checked by Parser.correctGeometry. Any error aborts the whole
 * parse with an Exception, so no partial list is returned.
 */
package nl.b3p.pzh.rwbp.parse;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import nl.b3p.pzh.rwbp.entity.Bouwplan;
import nl.b3p.pzh.rwbp.entity.Gebruiker;
import nl.b3p.pzh.rwbp.entity.Gebruikgegevens;
import nl.b3p.pzh.rwbp.entity.Gemeente;
import nl.b3p.pzh.rwbp.entity.Plantype;
import nl.b3p.pzh.rwbp.entity.Statusproject;

import org.stripesstuff.stripersist.Stripersist;

/**
 * Reads plans from XML: a &lt;bouwplannen&gt; root with &lt;bouwplan&gt; elements whose children are
 * named after the simple fields of Bouwplan; gemeente, plantype and statusproject by name and the
 * geometry (the_geom) as WKT in EPSG:28992. The defaults are those of the shape import.
 */
public class XMLParser extends Parser {

    @Override
    public List<Bouwplan> parse(InputStream is, Gebruiker gebruiker) throws Exception {
        Bouwplannen xml;
        try {
            // A new JAXBContext is built on each call, and the whole stream is read here before
            // any database lookup.
            xml = (Bouwplannen) JAXBContext.newInstance(Bouwplannen.class).createUnmarshaller().unmarshal(is);
        } catch (JAXBException e) {
            // the reason is mostly only in the linked exception; the page shows messages unescaped
            // as MessageFormat patterns, so "<{}bouwplannen>" is shown as "bouwplannen"
            Throwable cause = e.getLinkedException() != null ? e.getLinkedException() : e;
            // String.valueOf keeps a null message from throwing; it then reads as the text null.
            throw new Exception("XML-bestand kan niet worden gelezen: " + String.valueOf(cause.getMessage()).replaceAll("[{}<>]", ""), e);
        }
        EntityManager em = Stripersist.getEntityManager();
        // The factory stamps SRID 28992 on every geometry read, with JTS's default floating
        // precision model.
        WKTReader wkt = new WKTReader(new GeometryFactory(new PrecisionModel(), SRID));

        List<Bouwplan> bouwplannen = new ArrayList<Bouwplan>();
        for (XmlBouwplan x : xml.bouwplannen) {
            Bouwplan b = new Bouwplan();
            b.setNaam(x.naam);
            b.setPlaatsnaam(x.plaatsnaam);
            b.setReferentienummer(x.referentienummer);
            b.setBestemmingsplannaam(x.bestemmingsplannaam);
            b.setImronummer(x.imronummer);
            b.setMasterplan(x.masterplan);
            b.setKnelpunten(x.knelpunten);
            // A missing element leaves these Integer fields null.
            b.setJaar_eerste_oplevering(x.jaar_eerste_oplevering);
            b.setJaar_laatste_oplevering(x.jaar_laatste_oplevering);
            b.setTotaalcapaciteit(x.totaalcapaciteit);
            b.setRestcapaciteit(x.restcapaciteit);
            // Lookups match the exact name; when several rows match, first takes the one the query
            // returns first, and no match leaves the field null.
            if (x.gemeente != null) {
                b.setGemeente(first(em.createQuery("FROM Gemeente where naam=:n", Gemeente.class).setParameter("n", x.gemeente).getResultList()));
            }
            if (x.plantype != null) {
                b.setPlantype(first(em.createQuery("FROM Plantype where type=:t", Plantype.class).setParameter("t", x.plantype).getResultList()));
            }
            if (x.statusproject != null) {
                b.setStatusproject(first(em.createQuery("FROM Statusproject where type=:t", Statusproject.class).setParameter("t", x.statusproject).getResultList()));
            }
            // Runs both when no status was given and when the given name matched no row.
            if (b.getStatusproject() == null) {
                b.setStatusproject(em.find(Statusproject.class, Statusproject.ONBEKEND_ID));
            }
            // Every XML plan gets the Gebruikgegevens row with id 3; the XML has no element for
            // it, and BouwplanUtils.isAuthorized bases visibility on that row's naam.
            b.setGebruikgegevens(em.find(Gebruikgegevens.class, 3));
            // Set to the import time, not read from the file.
            b.setDatumlaatstewijziging(new Date());
            // An absent or blank the_geom leaves the plan without geometry instead of failing.
            if (x.the_geom != null && x.the_geom.trim().length() > 0) {
                try {
                    b.setThe_geom(correctGeometry(wkt.read(x.the_geom)));
                } catch (Exception cause) {
                    // Wraps both WKT syntax errors and correctGeometry refusals with the plan's
                    // naam; the plans built so far are dropped as the exception leaves parse.
                    throw new Exception("Fout bij laden geometry van plan met naam: " + b.getNaam() + ". Reden: " + cause.getMessage(), cause);
                }
            }
            bouwplannen.add(b);
        }
        return bouwplannen;
    }

    /**
     * The first row, or null for an empty list.
     */
    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * JAXB root: with field access each bouwplan child becomes one XmlBouwplan in document order.
     */
    @XmlRootElement(name = "bouwplannen")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Bouwplannen {

        @XmlElement(name = "bouwplan")
        List<XmlBouwplan> bouwplannen = new ArrayList<XmlBouwplan>();
    }

    /**
     * With field access and no annotations each field maps to a child element of the same name, so
     * element names must match these names exactly, underscores included.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class XmlBouwplan {

        String naam;
        String gemeente;
        String plaatsnaam;
        String referentienummer;
        String bestemmingsplannaam;
        String imronummer;
        String masterplan;
        String plantype;
        String statusproject;
        String knelpunten;
        Integer jaar_eerste_oplevering;
        Integer jaar_laatste_oplevering;
        Integer totaalcapaciteit;
        Integer restcapaciteit;
        String the_geom;
    }
}
