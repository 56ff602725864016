/*
 * Drives the SysConfig editor's embedded web page from the test thread through
 * SysConfigEditorDriver. Each test creates a project with project(), writes a .syscfg file and
 * opens it. It then calls window.eclipse* functions that the editor gives the page and checks
 * files, project settings, dialogs and window.appLog, where the page records the pinmux* calls the
 * editor makes into it. A call that opens a modal dialog is started with evalLater, the dialog is
 * answered from the test, and only then is the future read. Every test closes the editor without
 * saving in a finally block.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.SysConfigEditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.internal.CommonUIMessages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** C1-C14: the SysConfig editor and its web app, driven through the editor's browser. */
public class SysConfigEditorTest {

    /** C1 open: the page shows the design file and the CLI arguments, with the theme. */
    @Test
    public void opensDesignFileInWebApp() throws Exception {
        IProject project = project("sc_open");
        IFile file = file(project, "app.syscfg", "const x = 1;\n");
        // open waits for window.appReady, so the page's fields are filled before they are read.
        SysConfigEditorDriver d = open(file);
        try {
            assertEquals(Boolean.TRUE, d.eval("window.eclipseIsInitialized"));
            assertEquals("const x = 1;\n", d.eval("document.getElementById('design').value"));
            String args = (String) d.eval("document.getElementById('args').textContent");
            // The arguments begin with the board that project() set and end with the theme, light
            // here.
            assertTrue(args, args.startsWith("--board \"/ti/boards/DEMO_M4\"") && args.endsWith(" --theme light"));
        } finally {
            d.close();
        }
    }

    /** C1 open: a SysConfig product folder that is gone shows the "product deleted" text, not the page. */
    @Test
    public void showsDeletedProduct() throws Exception {
        IProject project = project("sc_deleted");
        File product = ProductsTest.product(new File(ProductsTest.SEARCH_PATH, "sysconfig_9.9.9"), "id=sysconfig",
                "name=SysConfig", "version=9.9.9");
        Http.get("/rediscoverProducts");
        CCSProjectSettings settings = CCSProjectSettings.load(project);
        settings.set(CCSProjectSettings.PRODUCTS, "sysconfig:9.9.9");
        settings.save(null);
        // product.properties is deleted first because Files.delete refuses a non-empty folder. The
        // folder is removed after the project's settings already refer to sysconfig:9.9.9.
        Files.delete(new File(product, "product.properties").toPath());
        Files.delete(product.toPath());
        // Uses openEditor rather than open, since this page is not expected to report appReady.
        // The check looks for a Text widget in the workbench window that names the missing folder.
        SysConfigEditorDriver d = openEditor(file(project, "app.syscfg", "x\n"));
        try {
            assertTrue(ui(() -> Dialogs.find(page().getWorkbenchWindow().getShell(), Text.class,
                t -> t.getText().contains(product.toString())) != null));
        } finally {
            d.close();
            // Rediscovers in finally so that the products are looked up again whether or not the
            // check passed.
            Http.get("/rediscoverProducts");
        }
    }

    /** C2 save / dirty: an edit marks the editor dirty; Save writes through either save call and cleans it. */
    @Test
    public void savesThroughWebApp() throws Exception {
        IProject project = project("sc_save");
        IFile file = file(project, "app.syscfg", "a\n");
        SysConfigEditorDriver d = open(file);
        try {
            // Setting value alone fires no input event, so one is dispatched to let the page
            // report the edit.
            d.execute("design.value = 'b\\n'; design.dispatchEvent(new Event('input'))");
            // Evaluating a trivially true expression makes one more round trip through the page,
            // so the dirty report has reached the editor before isDirty is read.
            d.waitFor("true");
            assertTrue(d.isDirty());
            // doSave must run on the UI thread. While pinmuxRequestSave exists, the save goes
            // through it, as the log check shows.
            ui(() -> { d.editor.doSave(null); return null; });
            assertFalse(d.isDirty());
            assertEquals("b\n", Files.readString(file.getLocation().toFile().toPath()));
            assertTrue(d.log().contains("pinmuxRequestSave()"));
            // With pinmuxRequestSave removed, the next save is expected to use
            // pinmuxGetJSONToSave. eclipseSetEditorDirty marks the editor dirty directly because
            // no input event is sent this time.
            d.execute("delete window.pinmuxRequestSave; design.value = 'c\\n'; window.eclipseSetEditorDirty(true)");
            d.waitFor("true");
            assertTrue(d.isDirty());
            ui(() -> { d.editor.doSave(null); return null; });
            assertFalse(d.isDirty());
            assertEquals("c\n", Files.readString(file.getLocation().toFile().toPath()));
            assertTrue(d.log().contains("pinmuxGetJSONToSave()"));
        } finally {
            d.close();
        }
    }

    /** C3 save as: the new file is created, the editor switches to it and the app writes it. */
    @Test
    public void savesAsNewFile() throws Exception {
        IProject project = project("sc_saveas");
        SysConfigEditorDriver d = open(file(project, "app.syscfg", "a\n"));
        try {
            d.execute("design.value = 'copied\\n'");
            // Uses asyncExec because Save As opens a modal dialog that would block a syncExec
            // until it closed; the test finds and answers the dialog from this thread.
            Display.getDefault().asyncExec(() -> d.editor.doSaveAs());
            Shell dialog = Dialogs.shell("Save As");
            ui(() -> {
                // The name field starts with the current file name, which is replaced by the new
                // name.
                Dialogs.find(dialog, Text.class, t -> t.getText().equals("app.syscfg")).setText("copy.syscfg");
                Dialogs.click(dialog, "OK");
                return null;
            });
            IFile copy = project.getFile("copy.syscfg");
            // The new file is written only after the dialog closes, so the test waits for the page
            // to log the save request.
            d.waitFor("window.appLog.indexOf('pinmuxRequestSave()') >= 0");
            assertEquals("copied\n", Files.readString(copy.getLocation().toFile().toPath()));
            // The editor's input and the page's design file location both switch to the copy,
            // while the original file keeps its old content.
            assertEquals(copy, ui(() -> ((IFileEditorInput) d.editor.getEditorInput()).getFile()));
            assertEquals(copy.getLocation().toOSString(), d.eval("window.eclipseGetDesignFileLocation()"));
            assertEquals("a\n", Files.readString(project.getFile("app.syscfg").getLocation().toFile().toPath()));
        } finally {
            d.close();
        }
    }

    /** C4 files: real files, relative paths against the build directory (the active configuration's folder). */
    @Test
    public void filesActOnTheBuildDirectory() throws Exception {
        IProject project = project("sc_files");
        IFile file = file(project, "app.syscfg", "x\n");
        // Relative paths that the page passes in resolve against Debug, the active configuration's
        // folder under the project.
        java.nio.file.Path build = project.getLocation().append("Debug").toFile().toPath();
        SysConfigEditorDriver d = open(file);
        try {
            assertEquals(project.getLocation().toOSString(), d.eval("window.eclipseGetProjectLocation()"));
            // An absolute path is read as given.
            assertEquals("x\n", d.eval("window.eclipseGetFileContents(" + js(file.getLocation()) + ")"));
            assertEquals(Boolean.TRUE, d.eval("window.eclipseMkdir('gen')"));
            d.eval("window.eclipsePutFileContents('gen/a.txt', 'hello')");
            assertEquals("hello", Files.readString(build.resolve("gen/a.txt")));
            assertEquals("hello", d.eval("window.eclipseGetFileContents('gen/a.txt')"));
            assertEquals(Boolean.TRUE, d.eval("window.eclipseFileExists('gen/a.txt')"));
            JSONObject stats = new JSONObject((String) d.eval("window.eclipseGetFileStats('gen/a.txt')"));
            assertEquals("a.txt", stats.getString("name"));
            // The size is in bytes: hello has 5.
            assertEquals(5, stats.getInt("size"));
            assertTrue(stats.getBoolean("isFile"));
            JSONArray children = new JSONArray((String) d.eval("window.eclipseGetDirContents('gen')"));
            assertEquals("a.txt", children.getJSONObject(0).getString("name"));
            assertEquals(1, children.length());
            // eclipseRm removes the folder together with its contents. Afterwards
            // eclipseFileExists answers false and eclipseGetFileStats answers null.
            d.eval("window.eclipseRm('gen')");
            assertFalse(Files.exists(build.resolve("gen")));
            assertEquals(Boolean.FALSE, d.eval("window.eclipseFileExists('gen/a.txt')"));
            assertNull(d.eval("window.eclipseGetFileStats('gen/a.txt')"));
        } finally {
            d.close();
        }
    }

    /** C5 build info: product manifests and CLI arguments from the configuration's SysConfig tool. */
    @Test
    public void buildInfoComesFromTheConfiguration() throws Exception {
        IProject project = project("sc_build");
        // The CONTEXT option makes the arguments include --context, between --board and --product.
        option(project, "CONTEXT", "CORE0");
        IFile file = file(project, "app.syscfg", "x\n");
        String manifest = project.getLocation() + "/sdk/.metadata/product.json";
        SysConfigEditorDriver d = open(file);
        try {
            assertEquals(new JSONArray().put(manifest).toString(), d.eval("window.eclipseGetProductFilePaths()"));
            // The string form resolves ${PROJECT_ROOT} in the product path and appends --script
            // with the design file and the theme. The array form below keeps the option text as
            // written and has neither --script nor --theme.
            assertEquals("--board \"/ti/boards/DEMO_M4\" --context \"CORE0\" --product \"" + manifest + "\" --script \""
                + file.getLocation() + "\" --theme light", d.eval("window.eclipseGetCLIArgsString()"));
            assertEquals(new JSONArray().put("--board").put("/ti/boards/DEMO_M4").put("--context").put("CORE0")
                .put("--product").put("${PROJECT_ROOT}/sdk/.metadata/product.json").toString(),
                d.eval("window.eclipseGetCLIArgs()"));
        } finally {
            d.close();
        }
    }

    /** C6 device: the project's target-database device and a target's display name. */
    @Test
    public void answersDevices() throws Exception {
        IProject project = project("sc_device");
        SysConfigEditorDriver d = open(file(project, "app.syscfg", "x\n"));
        try {
            // The current device is the project's own. The display-name lookup answers null for a
            // target it does not know.
            assertEquals("DemoM4LaunchPad", d.eval("window.eclipseGetCurrentTargetDBDevice()"));
            assertEquals("Demo C28 controlCARD", d.eval("window.eclipseGetTargetDBDeviceDisplayName('DEMO-C28-CONTROLCARD')"));
            assertNull(d.eval("window.eclipseGetTargetDBDeviceDisplayName('NO-SUCH-BOARD')"));
        } finally {
            d.close();
        }
    }

    /** C7 migrate: device, core, SysConfig options and the system file change; an unknown target is an error. */
    @Test
    public void migratesProject() throws Exception {
        IProject project = project("sc_migrate");
        option(project, "CONTEXT", "CORE0");
        IFile file = file(project, "app.syscfg", "x\n");
        IProject system = project("sc_migrate_system");
        file(system, "system.xml", "<system/>");
        // Linking the two projects lets the migration reach the system project, whose device and
        // system.xml are checked below.
        Fixture.reference(system, project);
        SysConfigEditorDriver d = open(file);
        try {
            // eclipseMigrateProject2 takes the target and board, plus the new context and core for
            // each script. The board and context land in the Debug configuration's SysConfig tool
            // settings.
            d.eval("window.eclipseMigrateProject2({targetDBDeviceName: 'DEMO-M4-DUAL-EVM', board: '/ti/boards/DUAL'}, "
                + "[{script: " + js(file.getLocation()) + ", context: 'CORE1', core: 'Cortex_M4_1'}])");
            assertEquals("Cortex M.DEMOM4DUAL", setting(project, "device"));
            assertEquals("Cortex_M4_1", setting(project, "core"));
            assertEquals("/ti/boards/DUAL", setting(project, "configuration.Debug.tool.com.ti.ccstudio.buildDefinitions.baseSysConfigTool.BOARD"));
            assertEquals("CORE1", setting(project, "configuration.Debug.tool.com.ti.ccstudio.buildDefinitions.baseSysConfigTool.CONTEXT"));
            assertEquals("Cortex M.DEMOM4DUAL", setting(system, "device"));
            String systemFile = Files.readString(system.getFile("system.xml").getLocation().toFile().toPath());
            assertTrue(systemFile, systemFile.contains("<core configuration=\"Debug\" id=\"Cortex_M4_1\" project=\"sc_migrate\"/>"));

            // The one-argument form takes only the target, moving the project back to
            // Fixture.DEVICE.
            d.eval("window.eclipseMigrateProject('DEMO-M4-LAUNCHPAD')");
            assertEquals(Fixture.DEVICE, setting(project, "device"));
            // An unknown target opens an error summary dialog, so the future is read only after
            // that dialog's OK is clicked, and the device stays unchanged.
            CompletableFuture<Object> unknown = d.evalLater("window.eclipseMigrateProject('NO-SUCH-BOARD')");
            Shell error = Dialogs.shell(CommonProjectUIMessages.summaryDialog_title);
            assertTrue(ui(() -> Dialogs.find(error, org.eclipse.swt.widgets.Label.class,
                l -> l.getText().contains("Unknown target: NO-SUCH-BOARD")) != null));
            ui(() -> { Dialogs.click(error, "OK"); return null; });
            unknown.get(60, TimeUnit.SECONDS);
            assertEquals(Fixture.DEVICE, setting(project, "device"));
        } finally {
            d.close();
        }
    }

    /** C8 dialogs: the file and folder choosers answer what their user picks. */
    @Test
    public void browseDialogsAnswerThePick() throws Exception {
        IProject project = project("sc_dialogs");
        IFile pick = file(project, "pick.txt", "p\n");
        project.getFolder("sub").create(true, true, null);
        SysConfigEditorDriver d = open(file(project, "app.syscfg", "x\n"));
        try {
            // The file chooser is native, so type enters the path into it, and the page's call
            // answers with that path.
            CompletableFuture<Object> file = d.evalLater("window.eclipseOpenBrowseFileDialog('Pick', "
                + js(project.getLocation()) + ", '*.txt')");
            type(pick.getLocation().toOSString());
            assertEquals(pick.getLocation().toOSString(), file.get(60, TimeUnit.SECONDS));
            CompletableFuture<Object> folder = d.evalLater("window.eclipseOpenBrowseFolderDialog('Pick', "
                + js(project.getFolder("sub").getLocation()) + ")");
            // The answer is expected without the trailing slash that was typed.
            type(project.getFolder("sub").getLocation().toOSString() + "/");
            assertEquals(project.getFolder("sub").getLocation().toOSString(), folder.get(60, TimeUnit.SECONDS));
        } finally {
            d.close();
        }
    }

    /** Types the location (Ctrl+L, the text, Enter) into the native dialog just opened, once it is up. */
    private static void type(String location) throws Exception {
        // The native dialog is not looked up, so a fixed wait gives it time to open before keys
        // are sent.
        Thread.sleep(3000);
        // Ctrl+L opens the location field of the native chooser before the path is typed.
        key(SWT.KeyDown, SWT.CTRL, '\0');
        key(SWT.KeyDown, 'l', 'l');
        key(SWT.KeyUp, 'l', 'l');
        key(SWT.KeyUp, SWT.CTRL, '\0');
        Thread.sleep(500);
        // The appended carriage return is sent as SWT.CR to confirm the location. Every other
        // character is sent as both key code and character.
        for (char c : (location + "\r").toCharArray()) {
            key(SWT.KeyDown, c == '\r' ? SWT.CR : c, c);
            key(SWT.KeyUp, c == '\r' ? SWT.CR : c, c);
        }
    }

    /**
     * Display.post puts the event in the system's input queue, so it reaches whichever window has
     * focus, here the native dialog.
     */
    private static void key(int type, int keyCode, char character) {
        Event e = new Event();
        e.type = type;
        e.keyCode = keyCode;
        e.character = character;
        Display.getDefault().post(e);
    }

    /** C9 take ownership: generated files copied into the chosen folder, include path added; a file there -> error. */
    @Test
    public void takesOwnershipOfGeneratedFiles() throws Exception {
        IProject project = project("sc_own");
        SysConfigEditorDriver d = open(file(project, "app.syscfg", "x\n"));
        try {
            // The arguments are the header's name and content, then the source's name and content.
            String call = "window.eclipseTakeOwnershipOfFiles('ti_drivers_config.h', '#define LED 1\\n', 'ti_drivers_config.c', 'int led;\\n')";
            CompletableFuture<Object> answer = d.evalLater(call);
            Shell dialog = Dialogs.shell("Select Folder");
            // Accepting the folder dialog's default writes the files to the project root. The
            // compiler include path of the Release configuration becomes ${PROJECT_ROOT}/.
            ui(() -> { Dialogs.click(dialog, "OK"); return null; });
            assertEquals(Boolean.TRUE, answer.get(60, TimeUnit.SECONDS));
            assertEquals("#define LED 1\n", Files.readString(project.getFile("ti_drivers_config.h").getLocation().toFile().toPath()));
            assertEquals("int led;\n", Files.readString(project.getFile("ti_drivers_config.c").getLocation().toFile().toPath()));
            assertEquals("${PROJECT_ROOT}/", setting(project, "configuration.Release.tool.com.ti.ccstudio.buildDefinitions.compiler.INCLUDE_PATH"));

            // The same call again finds ti_drivers_config.h already present. An error dialog names
            // it, and the call answers false.
            answer = d.evalLater(call);
            Shell again = Dialogs.shell("Select Folder");
            ui(() -> { Dialogs.click(again, "OK"); return null; });
            Shell error = Dialogs.shell(CommonUIMessages.messageBox_errorTitle);
            assertTrue(ui(() -> Dialogs.find(error, org.eclipse.swt.widgets.Label.class,
                l -> l.getText().contains("ti_drivers_config.h")) != null));
            ui(() -> { Dialogs.click(error, "OK"); return null; });
            assertEquals(Boolean.FALSE, answer.get(60, TimeUnit.SECONDS));
        } finally {
            d.close();
        }
    }

    /** C10 processes: commands run in the build directory with the build environment; exit code, output, stdin. */
    @Test
    public void spawnsProcesses() throws Exception {
        IProject project = project("sc_spawn");
        SysConfigEditorDriver d = open(file(project, "app.syscfg", "x\n"));
        try {
            // pwd shows that the command runs in Debug, and $ConfigName shows the build
            // environment. stderr comes back apart from output, and exit 3 becomes exitCode.
            JSONObject sync = new JSONObject((String) d.eval(
                "window.eclipseSpawnSync('sh -c \"pwd; echo $ConfigName; echo oops >&2; exit 3\"')"));
            assertEquals(3, sync.getInt("exitCode"));
            assertEquals(project.getLocation().append("Debug") + "\nDebug\n", sync.getString("output"));
            assertEquals("oops\n", sync.getString("error"));

            // eclipseSpawn takes the name of a global callback. onDone stores the result in
            // window.done for waitFor to see.
            d.execute("window.onDone = function(r) { window.done = r; }");
            d.eval("window.eclipseSpawn('sh -c \"echo hi; exit 2\"', 'onDone')");
            d.waitFor("window.done !== undefined");
            assertEquals(2, ((Number) d.eval("window.done.exitCode")).intValue());
            assertEquals("hi\n", d.eval("window.done.output"));

            d.execute("delete window.done");
            // eclipseSpawn2 returns the process id, which eclipseWriteToStdin needs. head -n 1
            // exits after one line, and its output reaches onEclipseCallback, which the page logs.
            Number pid = (Number) d.eval("window.eclipseSpawn2('head -n 1', 'onDone', 'onEclipseCallback', 'onEclipseCallback')");
            d.eval("window.eclipseWriteToStdin(" + pid.longValue() + ", 'abc\\n')");
            d.waitFor("window.done !== undefined");
            assertEquals(0, ((Number) d.eval("window.done.exitCode")).intValue());
            // After the Java and JS escapes, the searched text holds a backslash and n, matching
            // the quoted form in which the log shows abc plus a newline.
            d.waitFor("window.appLog.indexOf('onEclipseCallback(\"abc\\\\n\")') >= 0");
        } finally {
            d.close();
        }
    }

    /** C11 watch: file changes under a watched folder reach the callback, until it is unregistered. */
    @Test
    public void watchedDirectoryReportsChanges() throws Exception {
        IProject project = project("sc_watch");
        SysConfigEditorDriver d = open(file(project, "app.syscfg", "x\n"));
        // The folder is created under Debug because the relative path watched resolves against the
        // build folder.
        java.nio.file.Path dir = Files.createDirectories(project.getLocation().append("Debug/watched").toFile().toPath());
        try {
            d.eval("window.eclipseWatchDirectory('watched', 'onEclipseCallback')");
            Files.writeString(dir.resolve("a.txt"), "a");
            // Each change reaches the callback with the file's absolute path and the event kind,
            // logged as a JSON-quoted path followed by ENTRY_CREATE.
            d.waitFor("window.appLog.indexOf('onEclipseCallback(' + JSON.stringify(" + js(dir.resolve("a.txt"))
                + ") + ',\"ENTRY_CREATE\")') >= 0");
            Files.createDirectory(dir.resolve("sub"));
            // The pause lets the watch pick up the new subfolder before a file is written inside
            // it, since changes in sub must be reported too.
            Thread.sleep(1000);
            Files.writeString(dir.resolve("sub/b.txt"), "b");
            d.waitFor("window.appLog.join().indexOf(" + js(dir.resolve("sub/b.txt")) + ") >= 0");
            // A null callback unregisters the watch. After two seconds, neither new file, at
            // either level, may appear in the log.
            d.eval("window.eclipseWatchDirectory('watched', null)");
            Files.writeString(dir.resolve("c.txt"), "c");
            Files.writeString(dir.resolve("sub/d.txt"), "d");
            Thread.sleep(2000);
            assertFalse(d.log(), d.log().contains("c.txt") || d.log().contains("d.txt"));
        } finally {
            d.close();
        }
    }

    /** C12 navigate: Go to a marker that a build made, to a script from the app, a script selected in the Project Explorer. */
    @Test
    public void navigatesToScriptsAndMarkers() throws Exception {
        IProject project = project("sc_navigate");
        IFile file = file(project, "app.syscfg", "const LED = GPIO.addInstance();\nLED.$name = \"1LED\";\n");
        IFile other = file(project, "other.syscfg", "LED.$name = \"LED\";\nBUTTON.$name = \"BUTTON\";\n");
        SysConfigEditorDriver d = open(file);
        try {
            // The build is expected to fail once, leaving a problem marker on app.syscfg and none
            // on other.syscfg.
            JSONObject res = new JSONObject(Http.get("/buildProjects?sync=true&projectNames=sc_navigate").body);
            assertEquals(1, res.getJSONObject("verdict").getInt("failed"));
            assertEquals(0, other.findMarkers(IMarker.PROBLEM, false, 0).length);
            IMarker marker = file.findMarkers(IMarker.PROBLEM, false, 0)[0];
            // Going to that marker makes the editor call pinmuxNavigateToValidationMsg with
            // /LED/1LED.
            ui(() -> { IDE.gotoMarker(d.editor, marker); return null; });
            d.waitFor("window.appLog.indexOf('pinmuxNavigateToValidationMsg(/LED/1LED)') >= 0");

            // Navigating to another script selects it in the Project Explorer and switches the
            // editor's --script to it.
            d.eval("window.eclipseNavigateToScript(" + js(other.getLocation()) + ")");
            assertEquals(other, ui(() -> ((IStructuredSelection) page().getSelection(IPageLayout.ID_PROJECT_EXPLORER)).getFirstElement()));
            assertTrue(((String) d.eval("window.eclipseGetCLIArgsString()")).contains("--script \"" + other.getLocation() + "\""));

            // Selecting a .syscfg file in the Project Explorer makes the editor call
            // pinmuxNavigateToScript with that file's location.
            ui(() -> {
                try {
                    ((CommonNavigator) page().showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(file));
                } catch (PartInitException x) {
                    throw new RuntimeException(x);
                }
                return null;
            });
            d.waitFor("window.appLog.indexOf('pinmuxNavigateToScript(' + " + js(file.getLocation()) + " + ')') >= 0");
        } finally {
            d.close();
        }
    }

    /** C13 refresh: a configuration or theme change restarts the app when the CLI arguments change. */
    @Test
    public void restartsAppWhenArgumentsChange() throws Exception {
        IProject project = project("sc_refresh");
        IFile file = file(project, "app.syscfg", "x\n");
        // A refresh before the page has loaded does nothing.
        SysConfigEditorDriver d = ui(() -> { SysConfigEditorDriver e = openEditor(file); e.editor.refresh(); return e; });
        try {
            d.waitFor("window.appReady === true");
            // An include path change leaves the arguments unchanged, so no restart may be logged
            // after a second.
            option(project, "INCLUDE_PATH", "${PROJECT_ROOT}/inc");
            Thread.sleep(1000);
            assertFalse(d.log().contains("pinmuxRestartFromEclipse()"));
            // A new board changes --board, so the app restarts and shows the new arguments.
            option(project, "BOARD", "/ti/boards/OTHER");
            d.waitFor("document.getElementById('args').textContent.indexOf('/ti/boards/OTHER') >= 0");
            assertTrue(d.log().contains("pinmuxRestartFromEclipse()"));
            CCSProjectSettings settings = CCSProjectSettings.load(project);
            // project() set the board only in the configuration that was active, so after the
            // switch to Release, --board disappears.
            settings.set(CCSProjectSettings.ACTIVE_CONFIGURATION, "Release");
            settings.save(null);
            d.waitFor("document.getElementById('args').textContent.indexOf('--board') < 0");

            // The theme engine is read from the Display under this key. Switching to a dark theme
            // changes --theme, and the inner finally restores the previous theme so later tests
            // see --theme light.
            IThemeEngine engine = (IThemeEngine) ui(() -> Display.getDefault().getData("org.eclipse.e4.ui.css.swt.theme"));
            ITheme light = ui(engine::getActiveTheme);
            ITheme dark = engine.getThemes().stream().filter(t -> t.getId().contains("dark")).findFirst().get();
            try {
                ui(() -> { engine.setTheme(dark, false); return null; });
                d.waitFor("document.getElementById('args').textContent.indexOf('--theme dark') >= 0");
            } finally {
                ui(() -> { engine.setTheme(light, false); return null; });
            }
        } finally {
            d.close();
        }
    }

    /** C14 tracing: with the debug option on, each call of the app and of the editor is traced. */
    @Test
    public void tracesApiCalls() throws Exception {
        IProject project = project("sc_trace");
        IFile file = file(project, "app.syscfg", "x\n");
        SysConfigEditorDriver d = open(file);
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        try {
            // System.out is redirected only around the calls to be traced, and it is restored in
            // finally before the editor closes.
            System.setOut(new PrintStream(trace, true));
            d.eval("window.eclipseFileExists('app.txt')");
            IMarker marker = file.createMarker(IMarker.PROBLEM);
            marker.setAttribute("location", "/ti/x");
            ui(() -> { IDE.gotoMarker(d.editor, marker); return null; });
            d.waitFor("window.appLog.indexOf('pinmuxNavigateToValidationMsg(/ti/x)') >= 0");
        } finally {
            System.setOut(out);
            d.close();
        }
        // Calls from the page are traced as Received API call, and calls into the page as Making
        // API call, each with its arguments.
        assertTrue(trace.toString(), trace.toString().contains("Received API call: eclipseFileExists(app.txt)"));
        assertTrue(trace.toString(), trace.toString().contains("Making API call: pinmuxNavigateToValidationMsg(/ti/x)"));
    }
}
