/*
 * Serves one GET endpoint that brings a project into the workspace. It either creates the project
 * from a projectspec file or imports an existing project folder, then selects it, writes an
 * optional cookie file and opens an optional editor. The handler turns the HTTP parameters into a
 * Request, builds a service callback and calls importProject, which runs the work inside a
 * progress dialog on the workbench shell and sends the project name back as a response header.
 * Failures inside the worker go into the callback instead of being thrown. A Request stored as
 * pending is replayed when the servlet is constructed, through a workbench job that calls the same
 * importProject path.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.servlets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseUIApiServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.common.PathResolver;
import com.ti.ccstudio.project.ui.webcontent.internal.dialogs.LocationSelectionDialog;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * Import servlet providing the following API:
 *
 * /importProject? location=<path> [&deviceId=<id>] [&connection=<file-name>]
 *                [&openFile=<path>] [&cookie=<string>] [&queryLocation=true]
 */
public class ProjectImportServlet extends BaseUIApiServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Path under which the single handler is registered in createApiHandlers.
     */
    public static final String PATH__IMPORT_PROJECT = "/importProject";

    /**
     * Snapshot of the query parameters. It extends SerializableRequest so it can be stored and
     * later reloaded by loadPending and removed by deletePending.
     */
    private static class Request extends SerializableRequest {
        private static final long serialVersionUID = 1L;

        public final String location;
        public final String deviceId;
        public final String connection;
        public final String cookie;
        public final String openFile;
        public final boolean queryLocation;

        /**
         * importProject treats a null field as "not given", so each optional parameter is simply
         * left unset when it is absent.
         */
        public Request(HttpServletRequest req) {
            super(req);

            location = getParam(req, "location");
            deviceId = getParam(req, "deviceId");
            connection = getParam(req, "connection");
            openFile = getParam(req, "openFile");
            cookie = getCookieParam(req, "cookie");
            queryLocation = getBooleanParam(req, "queryLocation");
        }

        /**
         * The cast is needed because the inherited loader returns the supertype. The result is
         * null when nothing is pending, which handlePendingRequestIfAny checks.
         */
        public static Request loadPending() {
            return (Request)loadPending(Request.class);
        }
    }

    /**
     * Looks for a stored pending import every time the servlet is constructed. The import itself
     * is deferred to a workbench job, so construction does not wait for it.
     */
    public ProjectImportServlet() {
        handlePendingRequestIfAny();
    }

    @Override
    protected BaseApiHandler[] createApiHandlers() {
        return new BaseApiHandler[] {
            createHandler_importProject(),
       };
    }

    /**
     * The long text is the endpoint's help description. 'sync' is not a Request field;
     * importProject reads it as req.sync from the inherited request state.
     */
    private BaseApiHandler createHandler_importProject() {
        return new BaseApiHandler(PATH__IMPORT_PROJECT, "GET",
            "Imports a CCS project (or .projectspec file) into the workspace." +
            " All files must exist, and their locations be passed in as absolute paths or paths" +
            " relative to '@ti-rex-content' token.",
            PATH__IMPORT_PROJECT + "?"+
            " location=&lt;path&gt; [&amp;deviceId=&lt;id&gt;] [&amp;connection=&lt;file-name&gt;]<br/>" +
            "\t\t\t\t[&amp;openFile=&lt;path&gt;] [&amp;cookie=&lt;string&gt;] [&amp;queryLocation=true]<br/><br/>"+
            "\tlocation            [required] Absolute path to the location of the project (or .projectspec file).<br/>"+
            "\tdeviceId            [optional] Specifies or overrides the device-ID. Applicable only when 'location'" +
            " points to a .projectspec file.<br/>"+
            "\tconnection          [optional] Overrides the connection. Applicable only when 'location' points" +
            " to a .projectspec file.<br/>"+
            "\topenFile            [optional] Project-relative path to a file to automatically open in an editor.<br/>"+
            "\tcookie              [optional] Arbitrary string, to be saved into a file named '.cookie' at the root" +
            " of the imported project.<br/>"+
            "\t\t\t\t\tSemicolons, in the string, would be replaced by newlines.<br/>" +
            "\tqueryLocation       [optional] Iff 'true', a pop-up dialog would allow user to select the destination" +
            " location for the imported project.<br/>"+
            "\tsync                [optional] Iff 'true', executes the operation synchronously and returns" +
            " the result as a JSON object.") {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
                // Only RequestException escapes importProject, and it becomes an error response.
                // Import failures are recorded in the callback and reported by endResponse.
                try {
                    Request request = new Request(req);
                    ApiServiceCallback callback = createServiceCallback(request);

                    IProject project = importProject(request, callback);

                    // Stays null when no project came back, for example when the location dialog
                    // was cancelled, the import failed or a restart was triggered, so no
                    // ProjectName header is sent.
                    Map<String,String> apiHeaders = null;
                    if (project != null) {
                        apiHeaders = Collections.singletonMap("ProjectName", project.getName());
                    }

                    endResponse(res, callback, apiHeaders);
                } catch (RequestException rx) {
                    endResponse(res, rx);
                }
            }
        };
    }

    /**
     * Returns the new project, or null after a cancelled dialog, an interruption, a failed import
     * or a scheduled restart. It throws RequestException only when location is missing, does not
     * exist on disk, or names a projectspec that cannot be parsed. Both the HTTP handler and the
     * pending-request job use it.
     */
    private IProject importProject(final Request req, final ApiServiceCallback callback) throws RequestException {
        // A one-element array lets the anonymous runnables pass their result back, because
        // captured locals must be effectively final.
        final IProject[] projectResult = new IProject[1];
        IProject project = null;
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        Shell shell = window.getShell();

        try {
            IPath location;

            if (req.location == null) {
                throw new RequestException(NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "location"));
            }

            // Resolves the parameter, which per the help text may be absolute or relative to the
            // '@ti-rex-content' token, before the existence check.
            location = PathResolver.INSTANCE.decodePath(req.location);
            if (!location.toFile().exists()) {
                throw new RequestException(NLS.bind(ProjectWebcontentMessages.msg_badLocation, location));
            }

            // The extension alone chooses the branch. 'blinky.projectspec' goes to project
            // creation; a folder or any other file goes to the importer.
            if (ProjectSpecParser.PROJECTSPEC_FILE_EXTENSION.equals(location.getFileExtension())) {
                // Project-spec file
                File projectspecFile = location.toFile();
                // Only a quick parse is done here, because just the device id and project name are
                // needed. A null result is reported as a bad file.
                ProjectSpecParser.ProjectSpecDescriptor projectspecDescriptor = new ProjectSpecParser(projectspecFile).quickParse();
                if (projectspecDescriptor == null) {
                    throw new RequestException(NLS.bind(ProjectWebcontentMessages.msg_badFile, location));
                }

                String deviceId = null;
                Device device = null;
                // An explicit deviceId overrides the projectspec's device. If Device.getInstance
                // finds nothing, device stays null but cmd.deviceId is still set, and the
                // connection lookup below falls back to the projectspec's device.
                if (req.deviceId != null) {
                    deviceId = req.deviceId;
                    device = Device.getInstance(deviceId);
                }

                // The connection name is resolved only against a real device's target. For a
                // non-real device, or when no device resolves, it stays null.
                SystemSetupWriter.SetupItem connection = null;
                if (req.connection != null) {
                    if (device != null) {
                        if (device.isReal()) {
                            connection = ((RealDevice)device).getTarget().findConnection(req.connection);
                        }
                    } else {
                        // Without a usable request device, the device named inside the projectspec
                        // is used to look up the connection.
                        Device projectspecDevice = Device.getInstance(projectspecDescriptor.deviceId);
                        if (projectspecDevice != null && projectspecDevice.isReal()) {
                            connection = ((RealDevice)projectspecDevice).getTarget().findConnection(req.connection);
                        }
                    }
                }

                final ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand(projectspecFile, device);
                cmd.deviceId = deviceId;
                cmd.connection = connection;

                // Cancelling returns before anything is created. If the dialog returns no
                // location, the command keeps its default location.
                if (req.queryLocation) {
                    LocationSelectionDialog locationDialog = new LocationSelectionDialog(shell, projectspecDescriptor.projectName);
                    if (locationDialog.open() !=  Window.OK) {
                        return null;
                    }
                    File newLocation = locationDialog.getSelectedLocation();
                    if (newLocation != null) {
                        cmd.location = Path.fromOSString(newLocation.getAbsolutePath());
                    }
                }

                // fork=true runs the creation off the UI thread and cancelable=false hides the
                // cancel button. Any exception is wrapped in InvocationTargetException to fit the
                // runnable signature, and is unwrapped into the callback further down.
                new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        try {
                            projectResult[0] = ProjectCreator.INSTANCE.createCCSProject(cmd, callback, monitor);
                        }
                        catch (Exception x) {
                            throw new InvocationTargetException(x);
                        }
                    }
                });
            } else {
                // By default the project is copied into the workspace and the projects it
                // references are imported too.
                final ProjectImporter.ProjectImportCommand cmd = new ProjectImporter.ProjectImportCommand(location);
                cmd.copyIntoWorkspace = true;
                cmd.autoImportReferencedProjects = true;

                if (req.queryLocation) {
                    LocationSelectionDialog locationDialog = new LocationSelectionDialog(shell, location.lastSegment());
                    if (locationDialog.open() !=  Window.OK) {
                        return null;
                    }
                    File newLocation = locationDialog.getSelectedLocation();
                    if (newLocation != null) {
                        // A chosen external destination replaces the workspace copy; the two copy
                        // options are never set together.
                        cmd.copyIntoWorkspace = false;
                        cmd.copyIntoExternalLocation = Path.fromOSString(newLocation.getAbsolutePath());
                    }
                }

                new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        try {
                            projectResult[0] = ProjectImporter.INSTANCE.importProject(cmd, callback, monitor);
                        }
                        catch (Exception x) {
                            throw new InvocationTargetException(x);
                        }
                    }
                });
            }

            // Creators may still return null, so every follow-up step below is guarded.
            project = projectResult[0];
            if (project != null) {
                ProjectUIUtils.selectAndReveal(project, null);

                // The cookie file is written only once a project exists.
                if (req.cookie != null) {
                    addCookieFile(project, req.cookie);
                }

                if (req.openFile != null) {
                    // openFile is project-relative. A file that is not accessible is skipped
                    // silently, and editor errors are swallowed, so a successful import is still
                    // reported.
                    IFile fileToOpen = project.getFile(req.openFile);
                    if (fileToOpen != null && fileToOpen.isAccessible()) {
                        try {
                            IDE.openEditors(window.getActivePage(), new IFile[] { fileToOpen });
                        } catch (Exception x) {
                            // IGNORE
                        }
                    }
                }
            }

            // When required products are missing and the handler agrees to proceed, the workbench
            // restarts and null is returned, so the response carries no project header.
            if (callback instanceof UIApiServiceCallback) {
                if (((UIApiServiceCallback)callback).hasMissingRequiredProducts()) {
                    if (handleMissingRequiredProducts((UIApiServiceCallback)callback, req, shell)) {
                        PlatformUI.getWorkbench().restart();
                        return null;
                    }
                }
            }
        } catch (InterruptedException e) {
            // IGNORE
        } catch (InvocationTargetException e) {
            // The wrapped cause's message is handed to the callback with code -1, so the caller
            // sees the failure as an issue, not an exception.
            Throwable t = e.getTargetException();
            callback.handleError(t.getLocalizedMessage(), -1, t);
        }

        // Synchronous callers receive the issues through endResponse, so the dialog is shown only
        // for asynchronous requests.
        if (!req.sync) {
            // For async requests, pop up the issue summary dialog directly here (not going
            // through the API caller).
            if (!callback.issues.isEmpty()) {
                callback.openSummaryDialog(CommonProjectUIMessages.summaryDialog_msg_projectImport, shell);
            }
        }

        return project;
    }

    /**
     * Locking on the class keeps two servlet constructions from loading the same pending request.
     * Deleting it before the job is scheduled means a later construction will not replay it.
     */
    private void handlePendingRequestIfAny() {
        synchronized (getClass()) {
            final Request pendingCmd = Request.loadPending();
            if (pendingCmd != null) {
                // Clear it
                pendingCmd.deletePending();

                // Schedule to run in a job
                (new WorkbenchJob(ProjectWebcontentMessages.task_importingPendingProjects) {
                    @Override
                    public IStatus runInUIThread(IProgressMonitor monitor) {
                        try {
                            // No HTTP response exists for a replayed request, so a
                            // RequestException can only be logged.
                            importProject(pendingCmd, createServiceCallback(pendingCmd));
                        } catch (RequestException rx) {
                            ProjectWebcontentPlugin.log(rx);
                        }
                        return Status.OK_STATUS;
                    }
                }).schedule();
            }
        }
    }

}
