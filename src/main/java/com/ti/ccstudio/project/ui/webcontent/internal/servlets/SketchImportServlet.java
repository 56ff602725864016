/*
 * Registers a single GET endpoint that turns a sketch file on disk into a new workspace project.
 * The handler reads the request parameters and stops early if the board ID or sketch path is
 * missing, or if the decoded path does not exist. It then runs the importer inside a progress
 * dialog on the active workbench window's shell. The importer returns the created project through
 * a one-element array and reports its issues to a callback object. Afterwards the project is
 * selected in the explorer, and the response carries the callback plus a ProjectName header when a
 * project exists.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.servlets;

import com.ti.ccstudio.energia.core.services.SketchImporter;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseApiServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseUIApiServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.common.PathResolver;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Servlet to allow import of an Energia sketch.
 *
 */
public class SketchImportServlet extends BaseUIApiServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The URL path of this servlet's handler.
     */
    public static final String PATH__IMPORT_SKETCH = "/importSketch";

    @Override
    protected BaseApiServlet.BaseApiHandler[] createApiHandlers() {

        // Only one handler is returned, so this servlet serves just the importSketch path.
        return new BaseApiServlet.BaseApiHandler[] { createHandler_importSketch() };
    }

    private BaseApiServlet.BaseApiHandler createHandler_importSketch() {
        return new BaseApiServlet.BaseApiHandler(PATH__IMPORT_SKETCH, "GET",
                    "Imports an Energia sketch converting it into a new CCS project in the workspace. The file must exist, and its location be passed in as absolute path or path relative to '@ti-rex-content' token.",
                    "/importSketch? boardId=&lt;id&gt; &sketchFile=&lt;path&gt; [&amp;projectName=&lt;name&gt;] [&amp;enableMultiTasking=true]<br/>\tboardId             [required] Specifies the board-ID.<br/>\tsketchFile          [required] Absolute path to the location of the sketch file.<br/>\tprojectName         [optional] Name for the new project. Defaults to the name of the sketch's primary .ino file minus the extension.<br/>\tenableMultiTasking  [optional] Iff 'true' enables multi-tasking support for those boards where it is optional.<br/>\tsync                [optional] Iff 'true', executes the operation synchronously and returns the result as a JSON object.")
        {
            @Override
            public void handle(HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
                String boardId = getParam(req, "boardId");
                String sketchFileParam = getParam(req, "sketchFile");
                // projectName is optional and is copied into the command unchanged, including when
                // it is null.
                String projectName = getParam(req, "projectName");
                boolean enableMultiTasking = getBooleanParam(req, "enableMultiTasking");
                boolean sync = getBooleanParam(req, "sync");
                // Each failed check writes a message and returns before any import starts. boardId
                // is checked first, so a request missing both values reports only boardId.
                if (boardId == null) {
                    endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "boardId"));
                    return;
                }
                if (sketchFileParam == null) {
                    endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "sketchFile"));
                    return;
                }
                // Existence is tested on the decoded path, not on the raw parameter, so relative
                // or token-based input is resolved before the check.
                IPath sketchFilePath = PathResolver.INSTANCE.decodePath(sketchFileParam);
                if (!sketchFilePath.toFile().exists()) {
                    endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_badLocation, sketchFilePath));
                    return;
                }

                final File sketchFile = sketchFilePath.toFile();

                try {
                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    // The shell parents the progress dialog and, later, the issues summary dialog.
                    Shell shell = window.getShell();

                    final SketchImporter.SketchImportCommand cmd = new SketchImporter.SketchImportCommand(sketchFile, boardId);
                    cmd.sketchName = projectName;
                    cmd.enableMultiTasking = enableMultiTasking;
                    final ApiServiceCallback callback = new ApiServiceCallback();

                    // A captured local must be effectively final, so this array lets the anonymous
                    // runnable hand the imported project back to the handler.
                    final IProject[] projectHolder = new IProject[1];
                    // The arguments fork the work off the UI thread and make it non-cancelable.
                    // run blocks until the runnable finishes, so projectHolder is filled before it
                    // is read below.
                    new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {

                        @Override
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException
                        {
                            try {
                                projectHolder[0] = SketchImporter.INSTANCE.importSketch(cmd, callback, monitor);
                            } catch(Exception x) {
                                throw new InvocationTargetException(x);
                            }
                        }
                    });
                    // The project is null when the importer returned none, and then selection and
                    // the header are both skipped.
                    IProject project = projectHolder[0];
                    if (project != null) {
                        // select new project in explorer
                        ProjectUIUtils.selectAndReveal(project, null);
                    }

                    // Issues are collected in either mode, but the blocking summary dialog opens
                    // only when sync is false and at least one issue was reported.
                    if (!sync && !callback.issues.isEmpty()) {
                        // show dialog only in async mode | can't do this in sync mode since dialog is blocking operation
                        callback.openSummaryDialog(CommonProjectUIMessages.summaryDialog_msg_projectImport, shell);
                    }

                    // Stays null without a project, so the response then carries no ProjectName
                    // header.
                    Map<String, String> apiHeaders = null;
                    if (project != null) {
                        apiHeaders = Collections.singletonMap("ProjectName", project.getName());
                    }

                    // The callback with its issues is written to the response in both sync and
                    // async modes.
                    endResponse(res, callback, apiHeaders);
                } catch (InvocationTargetException e) {
                    endResponse(res, e);
                } catch (InterruptedException e) {
                }
            }
        };
    }
}
