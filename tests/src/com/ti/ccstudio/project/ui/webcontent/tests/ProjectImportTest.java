/*
 * Imports a project folder, a project spec and a sketch through the HTTP routes, then checks the
 * workspace. Each request uses sync=true. The CCS-API-ProjectName response header reports the name
 * that the import chose, and the tests look that name up as a workspace project.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;

/** A3 import project, A4 import sketch. */
public class ProjectImportTest {

    @Test
    public void importFolderAndProjectspec() throws Exception {
        File dir = dir();
        File folder = new File(dir, "a3");
        write(folder, ".project", "<?xml version='1.0'?><projectDescription><name>a3</name></projectDescription>");
        write(folder, "notes/readme.txt", "hello");
        // The name comes from the folder's .project file, not from the folder. The whole tree,
        // notes/readme.txt included, is brought in, and the project is then expected to sit in the
        // workspace root under that name.
        Http res = Http.get("/importProject?sync=true&location=" + q(folder));
        assertEquals(res.body, "a3", res.connection.getHeaderField("CCS-API-ProjectName"));
        IProject project = project("a3");
        assertTrue(project.isOpen() && project.getFile("notes/readme.txt").exists());
        assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("a3"), project.getLocation());

        write(dir, "start.c", "int start;\n");
        File spec = spec(dir, "a3spec", DEVICE, "<file path='start.c'/>");
        // The spec names DEVICE but the request passes DEVICE_430, and the project's properties
        // are then expected to contain DEMO430G25.
        res = Http.get("/importProject?sync=true&location=" + q(spec) + "&deviceId=" + q(DEVICE_430));
        assertEquals(res.body, "a3spec", res.connection.getHeaderField("CCS-API-ProjectName"));
        assertTrue(project("a3spec").getFile("start.c").exists());
        assertTrue(Http.get("/getProjectProperties?projectName=a3spec").body.contains("DEMO430G25"));
    }

    @Test
    public void importSketch() throws Exception {
        File sketch = write(dir(), "Blink.ino", "void setup() {}\nvoid loop() {}\n");
        Http res = Http.get("/importSketch?sync=true&boardId=" + BOARD + "&sketchFile=" + q(sketch));
        assertEquals(res.body, "Blink", res.connection.getHeaderField("CCS-API-ProjectName"));
        assertTrue(project("Blink").getFile("Blink.ino").exists());
        // Without projectName, the sketch's file name without .ino names the project, here Blink.
        // With projectName, the given name is used and the sketch file keeps its own name.
        res = Http.get("/importSketch?sync=true&boardId=" + BOARD + "&sketchFile=" + q(sketch) + "&projectName=Blinky");
        assertTrue(res.body, project("Blinky").getFile("Blink.ino").exists());
    }
}
