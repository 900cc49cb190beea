/*
 * Answers an export request at once with a small JSON body and leaves the export itself to a
 * background thread. Stripes binds the plan ids and the two export flags onto the fields. The
 * default handler then checks them together with the signed-in user taken from the base bean,
 * builds the application's base URL from the request and starts the export thread with all of
 * them. The success flag only says that the thread was started, not that the export worked.
 */
package nl.b3p.pzh.rwbp.stripes;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.StrictBinding;
import net.sourceforge.stripes.validation.Validate;

import nl.b3p.pzh.rwbp.export.ExportBouwplannenThread;

import org.json.JSONObject;

/**
 * Starts the export of the selected plans for the signed-in user; the download link follows by
 * e-mail.
 */
@StrictBinding
public class ExportActionBean extends ViewerActionBean {

    @Validate
    private Integer[] plannen;
    @Validate
    private boolean exportvolledig;
    @Validate
    private boolean exporteenvoudig;

    @DefaultHandler
    public Resolution export() throws Exception {
        // success starts out false, so the refusing branch only has to add a message; a null user,
        // a missing plannen parameter and an empty array all take that branch.
        JSONObject json = new JSONObject();
        json.put("success", false);
        if (gebruiker == null || plannen == null || plannen.length == 0) {
            json.put("message", "Geen plannen geselecteerd");
        } else {
            HttpServletRequest request = context.getRequest();
            // Scheme, host, port and context path with a trailing slash; a request on port 8080
            // under context /rwbp, for example, gives a value ending in ":8080/rwbp/".
            String path = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
            // The thread is started but not joined, so the response goes out before any export
            // file exists; note the flag order, simple first and full second.
            new ExportBouwplannenThread(plannen, gebruiker, path, exporteenvoudig, exportvolledig).start();
            json.put("success", true);
            json.put("message", "De export wordt gemaakt. U ontvangt een e-mail met de link om te downloaden.");
        }
        return new StreamingResolution("application/json", json.toString());
    }

    public Integer[] getPlannen() {
        return plannen;
    }

    public void setPlannen(Integer[] plannen) {
        this.plannen = plannen;
    }

    public boolean isExportvolledig() {
        return exportvolledig;
    }

    public void setExportvolledig(boolean exportvolledig) {
        this.exportvolledig = exportvolledig;
    }

    public boolean isExporteenvoudig() {
        return exporteenvoudig;
    }

    public void setExporteenvoudig(boolean exporteenvoudig) {
        this.exporteenvoudig = exporteenvoudig;
    }
}
