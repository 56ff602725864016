/*
 * Exercises /createProject and /importProject: creation from a device id with copied files, from a
 * projectspec, in sync and async modes, with a token in the spec path, and through the Select
 * Location dialog. Results are read from the JSON body, the CCS-API-ProjectName header, the
 * workspace and /getProjectProperties. Dialog cases run the request on a thread of its own, wait
 * for the shell by title, and answer it on the UI thread before reading the reply.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.json.JSONObject;
import org.junit.Test;

/** A2 create project, A10 properties, A18 sync/async, A19 token paths, B1 location dialog. */
public class ProjectCreateTest {

    @Test
    public void createFromNameAndDevice() throws Exception {
        File dir = dir();
        File main = write(dir, "main.c", "int main(void) { return 0; }\n");
        File header = write(dir, "util.h", "#define ANSWER 42\n");
        // copyFiles is one ';'-joined list of paths and cookie uses ";;" between entries; both are
        // URL-encoded so ';' and '=' reach the server intact.
        Http res = Http.get("/createProject?sync=true&projectName=a2&deviceId=" + q(DEVICE) + "&copyFiles=" + q(main + ";" + header)
            + "&openFile=main.c&cookie=" + q("user=me;;lang=c") + "&connection=" + q("Demo JTAG Emulator"));
        assertEquals(res.body, "OK", new JSONObject(res.body).getString("result"));
        assertEquals("a2", res.connection.getHeaderField("CCS-API-ProjectName"));
        IProject project = project("a2");
        assertTrue(project.getFile("main.c").exists() && project.getFile("util.h").exists());
        // The ";;" separators become newlines in the project's .cookie file, so "user=me;;lang=c"
        // gives two lines.
        assertEquals("user=me\nlang=c", read(project.getFile(".cookie").getLocation().toFile()));
        // A one-slot array lets the UI-thread lambda hand back a value; it keeps the last open
        // editor, which must be main.c from openFile.
        String[] editors = new String[1];
        Display.getDefault().syncExec(() -> {
            for (IEditorReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
                editors[0] = ref.getName();
            }
        });
        assertEquals("main.c", editors[0]);
        JSONObject props = new JSONObject(Http.get("/getProjectProperties?projectName=a2").body);
        // The connection passed on creation is reported as the project's connection.
        assertEquals("Demo JTAG Emulator", props.getString("connectionName"));
    }

    @Test
    public void propertiesOfProjectFromSpec() throws Exception {
        File dir = dir();
        write(dir, "src/blink.c", "int main(void) { return 1; }\n");
        // targetDirectory puts blink.c under app in the project, and the lookup path sdk is taken
        // relative to the spec's folder.
        File spec = spec(dir, "a10", DEVICE_430, "<file path='src/blink.c' targetDirectory='app'/><lookupPath path='sdk'/>"
            + "<product id='demo.sdk' version='2.1.0'/>");
        // After the rename the file name no longer matches, so the project name must come from the
        // name attribute inside the spec.
        spec.renameTo(new File(dir, "other.projectspec"));
        String body = Http.get("/createProject?sync=true&projectSpec=" + q(new File(dir, "other.projectspec"))).body;
        // The missing demo.sdk is reported in the sync answer, yet the project is still made.
        assertTrue(body, body.contains("demo.sdk 2.1.0"));
        IProject project = project("a10");
        assertTrue(project.getFile("app/blink.c").exists());
        JSONObject props = new JSONObject(Http.get("/getProjectProperties?projectName=a10").body);
        assertEquals("a10", props.getString("name"));
        assertEquals(project.getLocation().toString(), props.getString("location"));
        // The artifact is Debug/<name>.out under the project's location.
        assertEquals(project.getLocation() + "/Debug/a10.out", props.getString("buildArtifactLocation"));
        // The device id "MSP430.DEMO430G25" is reported as family MSP430 and name DEMO430G25.
        assertEquals("MSP430", props.getString("deviceFamily"));
        assertEquals("DEMO430G25", props.getString("deviceName"));
        // With no connection given, the device's only supported connection becomes both the
        // default and the chosen one.
        assertEquals("[\"Demo eZ-FET USB Probe\"]", props.getJSONArray("supportedConnections").toString());
        assertEquals("Demo eZ-FET USB Probe", props.getString("defaultConnection"));
        assertEquals("Demo eZ-FET USB Probe", props.getString("connectionName"));
        assertTrue(props.getString("toolVersion").matches("\\d+\\.\\d+\\.\\d+"));
        // sdk resolves against the folder that holds the spec.
        assertEquals(new File(dir, "sdk").getPath(), props.getJSONArray("productSourceLookupPath").getString(0));
    }

    @Test
    public void asyncIssuesOpenSummaryDialogSyncAnswersJsonOnly() throws Exception {
        // One spec requiring an absent product serves both the sync and the async request.
        File spec = spec(dir(), "a18", DEVICE, "<product id='absent.sdk' version='1.0.0'/>");
        // In sync mode no dialog opens; the missing product comes back in the JSON error.
        Http sync = Dialogs.request("/createProject?sync=true&projectName=a18s&projectSpec=" + q(spec)).get(30, TimeUnit.SECONDS);
        assertTrue(sync.body, new JSONObject(sync.body).getString("error").contains("absent.sdk 1.0.0"));
        // Without sync the request waits on the Summary dialog.
        Future<Http> async = Dialogs.request("/createProject?projectName=a18a&projectSpec=" + q(spec));
        Shell summary = Dialogs.shell("Summary");
        Display.getDefault().syncExec(() -> {
            // The dialog's label must name the missing product.
            assertTrue(Dialogs.find(summary, Label.class, l -> l.getText().contains("could not be found: absent.sdk")) != null);
            Dialogs.click(summary, "OK");
        });
        JSONObject answer = new JSONObject(async.get(30, TimeUnit.SECONDS).body);
        assertTrue(answer.toString(), answer.getString("error").contains("could not be found: absent.sdk 1.0.0"));
        // Only the sync request leaves a project; the async one does not create it after the
        // summary is acknowledged.
        assertTrue(project("a18s").exists() && !project("a18a").exists());
    }

    @Test
    public void tokenPathsResolve() throws Exception {
        // The ti-rex-content system property names the folder that the @ti-rex-content token in
        // the spec path resolves to.
        File content = new File(System.getProperty("ti-rex-content"), "examples");
        write(content, "lib.c", "int lib(void) { return 2; }\n");
        spec(content, "a19", DEVICE, "<file path='lib.c'/>");
        Http res = Http.get("/createProject?sync=true&projectSpec=" + q("@ti-rex-content/examples/a19.projectspec"));
        assertEquals(res.body, "a19", res.connection.getHeaderField("CCS-API-ProjectName"));
        assertTrue(project("a19").getFile("lib.c").exists());
    }

    @Test
    public void locationDialogPlacesProjectAndRemembersFolder() throws Exception {
        File parent = dir();
        // queryLocation=true makes the request wait on the Select Location dialog.
        Future<Http> res = Dialogs.request("/createProject?sync=true&queryLocation=true&projectName=b1&deviceId=" + q(DEVICE));
        Shell dialog = Dialogs.shell("Select Location");
        Display.getDefault().syncExec(() -> {
            // Dialogs.click selects this radio button and clears its siblings, then the dialog's
            // first Text field gets parent/b1.
            Dialogs.click(dialog, "Specify a location:");
            Dialogs.find(dialog, Text.class, t -> true).setText(new File(parent, "b1").getPath());
            Dialogs.click(dialog, "OK");
        });
        assertEquals("OK", new JSONObject(res.get(30, TimeUnit.SECONDS).body).getString("result"));
        // The project sits in the chosen folder, outside the workspace.
        assertEquals(new File(parent, "b1").getPath(), project("b1").getLocation().toOSString());

        // A folder holding only a .project file, outside parent, to be imported.
        File folder = new File(dir(), "b1import");
        write(folder, ".project", "<?xml version='1.0'?><projectDescription><name>b1import</name></projectDescription>");
        res = Dialogs.request("/importProject?sync=true&queryLocation=true&location=" + q(folder));
        Shell again = Dialogs.shell("Select Location");
        String[] shown = new String[1];
        Display.getDefault().syncExec(() -> {
            shown[0] = Dialogs.find(again, Text.class, t -> true).getText();
            Dialogs.click(again, "OK");
        });
        // The dialog proposes parent/b1import, the folder chosen last time joined with this
        // project's name.
        assertEquals(new File(parent, "b1import").getPath(), shown[0]);
        assertEquals("b1import", res.get(30, TimeUnit.SECONDS).connection.getHeaderField("CCS-API-ProjectName"));
        // Accepting that location leaves the project's .project under parent, and the workspace
        // project points there.
        assertTrue(new File(parent, "b1import/.project").isFile());
        assertEquals(new File(parent, "b1import").getPath(), project("b1import").getLocation().toOSString());
    }
}
