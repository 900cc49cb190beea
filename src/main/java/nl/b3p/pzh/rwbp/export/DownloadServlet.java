/*
 * Streams one export directory as a zip response and deletes it afterwards. doGet checks that the
 * user is signed in, resolves the requested name against the canonical working directory from
 * ExportConfigServlet, writes every file of that directory into the zip, optionally adds the
 * explanation file, closes the zip and then removes the directory with ShapeParser.deleteDir.
 */
package nl.b3p.pzh.rwbp.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.b3p.commons.services.StreamCopy;
import nl.b3p.pzh.rwbp.parse.ShapeParser;

/**
 * Sends an export working directory (?filename=name) to a signed-in user as one zip, with the
 * explanation file when toelichting=true, and then removes the directory.
 */
public class DownloadServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getUserPrincipal() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String filename = request.getParameter("filename");
        File workingDir = new File(ExportConfigServlet.getWorkingDir()).getCanonicalFile();
        File dir = filename == null ? null : new File(workingDir, filename).getCanonicalFile();
        // Both paths are canonical, so a name with .. or a link leading elsewhere is refused: the
        // result must sit directly inside the working directory. Example: working directory
        // /tmp/rwbp and filename 123_1 give /tmp/rwbp/123_1, accepted; a/b is refused because its
        // parent is /tmp/rwbp/a.
        if (dir == null || !dir.isDirectory() || !workingDir.equals(dir.getParentFile())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Export niet gevonden: " + filename);
            return;
        }
        // Headers are set before the output stream is used, since they cannot change once the body
        // has started.
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + dir.getName() + ".zip\"");
        ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
        try {
            addToZip(zip, dir, "");
            String explanation = ExportConfigServlet.getExplanationPath();
            // The explanation file goes in at the zip root under its own name; it is left out
            // unless the parameter is exactly true, a path is configured and the file exists.
            if ("true".equals(request.getParameter("toelichting")) && explanation != null && new File(explanation).isFile()) {
                addToZip(zip, new File(explanation), "");
            }
        } finally {
            // Closing the zip writes its central directory, without which the archive cannot be
            // opened; it also closes the response stream.
            zip.close();
        }
        // Reached only when writing succeeded; if writing throws, the exception leaves doGet first
        // and the directory stays on disk.
        ShapeParser.deleteDir(dir);
    }

    /**
     * Recurses depth-first and gives subdirectories their name plus a slash as path, so entries
     * keep their place relative to the top directory, whose own name is not included. Example:
     * dir/sub/a.shp becomes the entry sub/a.shp; an empty directory adds no entry.
     */
    private void addToZip(ZipOutputStream zip, File file, String path) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                addToZip(zip, child, child.isDirectory() ? path + child.getName() + "/" : path);
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(path + file.getName()));
        InputStream in = new FileInputStream(file);
        try {
            StreamCopy.copy(in, zip);
        } finally {
            in.close();
        }
        zip.closeEntry();
    }
}
