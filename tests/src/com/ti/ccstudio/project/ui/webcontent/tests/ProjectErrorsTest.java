/*
 * Checks that the request handlers reject bad input. A missing argument, a missing location, an
 * unreadable file or an unknown project yields status 400 with a message in the body, and
 * assertBadRequest checks both. An unknown device, or a folder with no project in it, sent with
 * sync=true, comes back instead as a JSON object whose error field names the problem.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** The mistakes the servlets check: missing arguments, bad locations and files, unknown names. */
public class ProjectErrorsTest {

    /**
     * Uses the route as the message for the status check and the whole body as the message for the
     * text check, so a failure shows which request failed and what came back.
     */
    private static void assertBadRequest(String route, String message) throws Exception {
        Http res = Http.get(route);
        assertEquals(route, 400, res.status);
        assertTrue(res.body, res.body.contains(message));
    }

    @Test
    public void missingArguments() throws Exception {
        // Each expected message contains &apos; where a quote appears, so the body is matched in
        // its escaped form.
        assertBadRequest("/createProject?deviceId=" + q(DEVICE), "Missing argument: &apos;projectName&apos;");
        assertBadRequest("/createProject?projectName=m1", "Missing argument: &apos;deviceId&apos;");
        assertBadRequest("/importProject?sync=true", "Missing argument: &apos;location&apos;");
        assertBadRequest("/importSketch?sketchFile=x.ino", "Missing argument: &apos;boardId&apos;");
        assertBadRequest("/findOwnerProject", "Missing argument: &apos;resourcePath&apos;");
    }

    @Test
    public void badLocationsFilesAndNames() throws Exception {
        File dir = dir();
        File missing = new File(dir, "missing.c");
        assertBadRequest("/createProject?projectName=e1&deviceId=" + q(DEVICE) + "&copyFiles=" + q(missing), "Location does not exist: " + missing);
        File junk = write(dir, "junk.projectspec", "not xml");
        assertBadRequest("/createProject?projectSpec=" + q(junk), "Not a valid file: " + junk);
        assertBadRequest("/importProject?location=" + q(junk), "Not a valid file: " + junk);
        assertBadRequest("/getProjectProperties?projectName=nosuch", "Project &apos;nosuch&apos; does not exist");
        // Unlike the 400 cases above, these answers are read as JSON, and the error text has plain
        // quotes.
        JSONObject res = new JSONObject(Http.get("/createProject?sync=true&projectName=e2&deviceId=nosuch").body);
        assertEquals("Unknown device 'nosuch'", res.getString("error"));
        res = new JSONObject(Http.get("/importProject?sync=true&location=" + q(dir)).body);
        assertEquals("No project found at " + dir, res.getString("error"));
    }
}
