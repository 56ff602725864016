/*
 * Checks the route listing page, the IDE-info answer and the adapter's startup line in the
 * platform log.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.webcontent.CCSHttpServer;

import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.json.JSONObject;
import org.junit.Test;

/** A1 listing, A11 IDE info, A20 startup line. */
public class IdeRouteTest {

    /**
     * These are the routes the listing must show; the count check below also fails if the page
     * lists any route beyond these.
     */
    private static final String[] ROUTES = { "/createProject", "/importProject", "/importSketch", "/buildProjects",
            "/debugProjects", "/deleteProjects", "/findContextProject", "/findOwnerProject", "/getProjectProperties",
            "/getIDEInfo", "/getCompilers", "/getProducts", "/rediscoverProducts", "/syncProductDiscoveryPath",
            "/getBuildPreferences", "/registerListener" };

    @Test
    public void listingShowsEveryRoute() throws Exception {
        Http listing = Http.get("/");
        assertEquals(200, listing.status);
        for (String route : ROUTES) {
            assertTrue(route, listing.body.contains("<b>" + route + "</b>"));
        }
        // Splitting on rowspan='3' gives one piece more than the number of matches, so 16 routes
        // give 17 pieces; each listed route is expected to own exactly one such cell.
        assertEquals(ROUTES.length, listing.body.split("rowspan='3'").length - 1);
    }

    @Test
    public void ideInfoAnswersVersionAndLocation() throws Exception {
        JSONObject info = new JSONObject(Http.get("/getIDEInfo").body);
        assertTrue(info.getString("version").matches("\\d+\\.\\d+\\.\\d+.*"));
        // The install location's URL path loses its trailing slash before the comparison, so
        // /opt/ccs/ is compared as /opt/ccs.
        assertEquals(Platform.getInstallLocation().getURL().getPath().replaceAll("/$", ""), info.getString("location"));
        assertTrue(info.has("buildTimestamp"));
    }

    @Test
    public void startupLineIsLogged() throws Exception {
        // Reads the whole platform log and looks for the start line with the live port in it.
        String log = new String(Files.readAllBytes(Platform.getLogFileLocation().toFile().toPath()));
        assertTrue(log, log.contains("CCS HTTP adapter started! [ccs.port:" + CCSHttpServer.getPort() + "]"));
    }
}
