package com.ti.ccstudio.project.ui.webcontent.tests;

import static com.ti.ccstudio.project.ui.webcontent.tests.SysConfigEditorDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.Test;

/** C1-C14: the SysConfig editor and its web app, driven through the editor's browser. */
public class SysConfigEditorTest {

    /** C1 open. */
    @Test
    public void opensDesignFileInWebApp() throws Exception {
        IProject project = project("sc_open");
        IFile file = file(project, "app.syscfg", "const x = 1;\n");
        SysConfigEditorDriver d = open(file);
        try {
            assertEquals(Boolean.TRUE, d.eval("window.eclipseIsInitialized"));
            assertEquals("const x = 1;\n", d.eval("document.getElementById('design').value"));
            assertEquals(file.getLocation().toOSString(), d.eval("window.eclipseGetDesignFileLocation()"));
        } finally {
            d.close();
        }
    }

    /** C2 save / dirty. */
    @Test
    public void savesThroughWebApp() throws Exception {
        IProject project = project("sc_save");
        IFile file = file(project, "app.syscfg", "a\n");
        SysConfigEditorDriver d = open(file);
        try {
            d.eval("window.eclipseSetEditorDirty(true)");
            assertTrue(d.isDirty());
            d.execute("document.getElementById('design').value = 'b\\n'");
            ui(() -> { d.editor.doSave(null); return null; });
            assertFalse(d.isDirty());
            assertEquals("b\n", Files.readString(file.getLocation().toFile().toPath()));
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
            CompletableFuture<Object> file = d.evalLater("window.eclipseOpenBrowseFileDialog('Pick', "
                + js(project.getLocation()) + ", '*.txt')");
            type(pick.getLocation().toOSString());
            assertEquals(pick.getLocation().toOSString(), file.get(60, TimeUnit.SECONDS));
            CompletableFuture<Object> folder = d.evalLater("window.eclipseOpenBrowseFolderDialog('Pick', "
                + js(project.getFolder("sub").getLocation()) + ")");
            type(project.getFolder("sub").getLocation().toOSString() + "/");
            assertEquals(project.getFolder("sub").getLocation().toOSString(), folder.get(60, TimeUnit.SECONDS));
        } finally {
            d.close();
        }
    }

    /** Types the location (Ctrl+L, the text, Enter) into the native dialog just opened, once it is up. */
    private static void type(String location) throws Exception {
        Thread.sleep(3000);
        key(SWT.KeyDown, SWT.CTRL, '\0');
        key(SWT.KeyDown, 'l', 'l');
        key(SWT.KeyUp, 'l', 'l');
        key(SWT.KeyUp, SWT.CTRL, '\0');
        Thread.sleep(500);
        for (char c : (location + "\r").toCharArray()) {
            key(SWT.KeyDown, c == '\r' ? SWT.CR : c, c);
            key(SWT.KeyUp, c == '\r' ? SWT.CR : c, c);
        }
    }

    private static void key(int type, int keyCode, char character) {
        Event e = new Event();
        e.type = type;
        e.keyCode = keyCode;
        e.character = character;
        Display.getDefault().post(e);
    }

    /** C11 watch: file changes under a watched folder reach the callback, until it is unregistered. */
    @Test
    public void watchedDirectoryReportsChanges() throws Exception {
        IProject project = project("sc_watch");
        SysConfigEditorDriver d = open(file(project, "app.syscfg", "x\n"));
        java.nio.file.Path dir = Files.createDirectories(project.getLocation().toFile().toPath().resolve("watched"));
        try {
            d.eval("window.eclipseWatchDirectory(" + js(dir) + ", 'onEclipseCallback')");
            Files.writeString(dir.resolve("a.txt"), "a");
            d.waitFor("window.appLog.indexOf('onEclipseCallback(' + JSON.stringify(" + js(dir.resolve("a.txt"))
                + ") + ',\"ENTRY_CREATE\")') >= 0");
            Files.createDirectory(dir.resolve("sub"));
            Thread.sleep(1000);
            Files.writeString(dir.resolve("sub/b.txt"), "b");
            d.waitFor("window.appLog.join().indexOf(" + js(dir.resolve("sub/b.txt")) + ") >= 0");
            d.eval("window.eclipseWatchDirectory(" + js(dir) + ", null)");
            Files.writeString(dir.resolve("c.txt"), "c");
            Files.writeString(dir.resolve("sub/d.txt"), "d");
            Thread.sleep(2000);
            assertFalse(d.log(), d.log().contains("c.txt") || d.log().contains("d.txt"));
        } finally {
            d.close();
        }
    }

    /** C12 navigate: Go to marker and a collaborating script selected in the Project Explorer reach the app. */
    @Test
    public void navigatesToMarkerAndSelectedScript() throws Exception {
        IProject project = project("sc_navigate");
        IFile file = file(project, "app.syscfg", "x\n");
        IFile other = file(project, "other.syscfg", "y\n");
        SysConfigEditorDriver d = open(file);
        try {
            IMarker marker = file.createMarker(IMarker.PROBLEM);
            marker.setAttribute("location", "/ti/drivers/GPIO/LED");
            ui(() -> { IDE.gotoMarker(d.editor, marker); return null; });
            d.waitFor("window.appLog.indexOf('pinmuxNavigateToValidationMsg(/ti/drivers/GPIO/LED)') >= 0");
            ui(() -> {
                try {
                    CommonNavigator explorer = (CommonNavigator) page().showView(IPageLayout.ID_PROJECT_EXPLORER);
                    explorer.selectReveal(new StructuredSelection(other));
                } catch (PartInitException x) {
                    throw new RuntimeException(x);
                }
                return null;
            });
            d.waitFor("window.appLog.indexOf('pinmuxNavigateToScript(' + " + js(other.getLocation()) + " + ')') >= 0");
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
            System.setOut(new PrintStream(trace, true));
            d.eval("window.eclipseGetProjectLocation()");
            IMarker marker = file.createMarker(IMarker.PROBLEM);
            marker.setAttribute("location", "/ti/x");
            ui(() -> { IDE.gotoMarker(d.editor, marker); return null; });
            d.waitFor("window.appLog.indexOf('pinmuxNavigateToValidationMsg(/ti/x)') >= 0");
        } finally {
            System.setOut(out);
            d.close();
        }
        assertTrue(trace.toString(), trace.toString().contains("Received API call: eclipseGetProjectLocation()"));
        assertTrue(trace.toString(), trace.toString().contains("Making API call: pinmuxNavigateToValidationMsg(/ti/x)"));
    }
}
