/*
 * Creates projects through /createProject and builds them synchronously through /buildProjects,
 * checking the JSON verdict, the console output, the problem markers of a failing file, and the
 * build artifact with its removal by a clean. A last check links two projects to each other and
 * builds only one. Debugging is checked through the launch job that /debugProjects starts.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.debug.ui.launch.CCSLauncher;

import java.io.File;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.json.JSONObject;
import org.junit.Test;

/** A5 build, A6 debug. */
public class ProjectBuildTest {

    @Test
    public void buildCleanAndFull() throws Exception {
        create("good", write(dir(), "main.c", "int main(void) { return 0; }\n"));
        create("bad", write(dir(), "bad.c", "int main(void) {\n  return missing;\n}\n"));
        // nosuch is no project and is left out of the count, so the summary speaks of 2 projects.
        JSONObject res = new JSONObject(Http.get("/buildProjects?sync=true&projectNames=good,bad,nosuch").body);
        assertEquals("1 of 2 project(s) failed to build", res.getJSONObject("verdict").getString("summary"));
        String output = res.getString("output");
        // The compile line puts the object file in the project's Debug folder.
        assertTrue(output, output.contains("gcc -c -g -I. -o " + project("good").getLocation() + "/Debug/main.o main.c"));
        assertTrue(output, output.contains("bad.c:2:10: error: "));
        IMarker marker = project("bad").findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)[0];
        assertEquals("bad.c", marker.getResource().getName());
        assertEquals(2, marker.getAttribute(IMarker.LINE_NUMBER, 0));
        assertEquals(IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.SEVERITY, 0));
        File program = project("good").getLocation().append("Debug/good.out").toFile();
        assertTrue(program.isFile());

        Http.get("/buildProjects?sync=true&projectNames=good&buildType=clean");
        // Clean removes the program and the whole Debug folder; a full build makes the program
        // again.
        assertTrue(!program.exists() && !project("good").getFolder("Debug").exists());
        Http.get("/buildProjects?sync=true&projectNames=good&buildType=full");
        assertTrue(program.isFile());

        // Projects that reference each other: the output still covers both.
        reference(project("good"), project("bad"));
        reference(project("bad"), project("good"));
        // With good and bad referencing each other, a build named only good must still report
        // bad's error.
        res = new JSONObject(Http.get("/buildProjects?sync=true&projectNames=good").body);
        assertTrue(res.toString(), res.getString("output").contains("bad.c:2:10: error: "));
    }

    @Test
    public void debugLaunchesSession() throws Exception {
        create("dbg", write(dir(), "main.c", "int main(void) { return 0; }\n"));
        // The unknown nosuch must not turn the answer into an error.
        assertEquals(200, Http.get("/debugProjects?projectNames=dbg,nosuch").status);
        // Launch jobs are found by the CCSLauncher family; there must be exactly one, named for
        // dbg.
        Job[] sessions = Job.getJobManager().find(CCSLauncher.class);
        assertEquals(1, sessions.length);
        assertEquals("Debug dbg", sessions[0].getName());
        // Cancelled so the debug session does not outlive the test.
        sessions[0].cancel();
    }
}
