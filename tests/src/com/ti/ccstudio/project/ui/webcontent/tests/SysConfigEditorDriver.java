package com.ti.ccstudio.project.ui.webcontent.tests;

import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.webcontent.internal.sysconfig.SysConfigEditor;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** Opens .syscfg files of test projects in the SysConfig editor and drives its page from the test thread. */
public class SysConfigEditorDriver {

    public final SysConfigEditor editor;

    private SysConfigEditorDriver(SysConfigEditor editor) {
        this.editor = editor;
    }

    /** Opens the file in the SysConfig editor. */
    public static SysConfigEditorDriver openEditor(IFile file) {
        return new SysConfigEditorDriver(ui(() -> {
            try {
                return (SysConfigEditor) IDE.openEditor(page(), file, SysConfigEditor.ID);
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
        }));
    }

    /** Opens the file in the SysConfig editor and waits until the page has shown it. */
    public static SysConfigEditorDriver open(IFile file) throws Exception {
        SysConfigEditorDriver driver = openEditor(file);
        driver.waitFor("window.appReady === true");
        return driver;
    }

    public static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Runs on the UI thread and returns the result. */
    public static <T> T ui(Supplier<T> supplier) {
        AtomicReference<T> result = new AtomicReference<>();
        Display.getDefault().syncExec(() -> result.set(supplier.get()));
        return result.get();
    }

    /** The value of a JS expression evaluated in the editor's page. */
    public Object eval(String expression) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Display.getDefault().syncExec(() -> editor.getBrowser().asyncEvaluate(expression, result::complete));
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Starts evaluating, for calls that open a dialog; the answer comes when it is closed. */
    public CompletableFuture<Object> evalLater(String expression) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Display.getDefault().syncExec(() -> editor.getBrowser().asyncEvaluate(expression, result::complete));
        return result;
    }

    public void execute(String script) {
        Display.getDefault().syncExec(() -> editor.getBrowser().execute(script));
    }

    /** Waits until the JS expression is true. */
    public void waitFor(String expression) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!Boolean.TRUE.equals(eval(expression))) {
            assertTrue("timed out waiting for " + expression, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** The page's log of the IDE's pinmux* calls and the callbacks, one per line. */
    public String log() throws Exception {
        return (String) eval("window.appLog.join('\\n')");
    }

    public boolean isDirty() {
        return ui(editor::isDirty);
    }

    public void close() {
        ui(() -> page().closeEditor(editor, false));
    }

    /** A JS string literal of the text. */
    public static String js(Object text) {
        return org.json.JSONObject.quote(String.valueOf(text));
    }

    /** A new CCS project on the M4 LaunchPad device whose SysConfig tool has a board and a product manifest. */
    public static IProject project(String name) throws Exception {
        CommonServiceCallback callback = new CommonServiceCallback();
        IProject project = ProjectCreator.INSTANCE.createCCSProject(
            new ProjectCreator.CCSProjectCreationCommand(name, Device.getInstance(Fixture.DEVICE)), callback, null);
        assertTrue(callback.getMultiStatus().toString(), project != null);
        option(project, "BOARD", "/ti/boards/DEMO_M4");
        option(project, "PRODUCTS", "${PROJECT_ROOT}/sdk/.metadata/product.json");
        return project;
    }

    /** Sets an option of the SysConfig tool (or the compiler's include path) of the active configuration. */
    public static void option(IProject project, String tag, String value) {
        IToolChain toolChain = CTIProjectCoreUtils.getActiveBuildConfiguration(project).getToolChain();
        ITool tool = tag.equals("INCLUDE_PATH") ? CTIProjectCoreUtils.getCompilerTool(toolChain)
            : CTIProjectCoreUtils.getSysConfigTool(toolChain);
        CTIProjectCoreUtils.setBuildOption(tool, CTIProjectCoreUtils.getOptionByTag(tool, tag), value);
    }

    /** A value of the project's settings file. */
    public static String setting(IProject project, String key) throws Exception {
        Properties settings = new Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(project.getLocation().append(".ccsproject.properties").toFile())) {
            settings.load(in);
        }
        return settings.getProperty(key);
    }

    public static IFile file(IProject project, String path, String content) throws Exception {
        IFile file = project.getFile(path);
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
        return file;
    }
}
