/*
 * Serves a GET endpoint that creates a project in the workspace, either from a .projectspec file
 * or from a project name and device id plus files to copy, then selects the project, optionally
 * writes a cookie file and opens a file in an editor. The handler parses the query into a Request,
 * builds a creation command, optionally asks the user for a destination, and runs the creation
 * under a progress dialog. A one-slot array carries the created project out of that runnable.
 * Failures during creation go to the service callback instead of being thrown, and a summary
 * dialog appears only for asynchronous requests with issues. Constructing the servlet also replays
 * a pending request, if one can be loaded, through a UI job.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.servlets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseApiServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseUIApiServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.common.PathResolver;
import com.ti.ccstudio.project.ui.webcontent.internal.dialogs.LocationSelectionDialog;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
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
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.progress.WorkbenchJob;

public class ProjectCreateServlet extends BaseUIApiServlet
{
	/**
	 * Holds the query parameters read at construction; createProject treats a null field as an
	 * absent parameter. It extends the serializable base so that loadPending can restore a stored
	 * request.
	 */
	private static class Request extends BaseApiServlet.SerializableRequest
	{
		private static final long serialVersionUID = 1L;

		public final String				projectName;
		public final String				deviceId;
		public final String				connection;
		public final String				projectSpec;
		public final List<String>		copyFiles;
		public final String				openFile;
		public final String				cookie;
		public final boolean			queryLocation;

		public Request(HttpServletRequest req)
		{
			super(req);
			projectName   = getParam(req, "projectName");
			deviceId      = getParam(req, "deviceId");
			connection    = getParam(req, "connection");
			projectSpec   = getParam(req, "projectSpec");
			// Splits the parameter on semicolons, so one query value can name several files.
			copyFiles     = getListParam(req, "copyFiles", ";");
			openFile      = getParam(req, "openFile");
			cookie        = getCookieParam(req, "cookie");
			queryLocation = getBooleanParam(req, "queryLocation");
		}

		/**
		 * The cast narrows the base result to this class; a null result means nothing is pending,
		 * and the caller checks for that.
		 */
		public static Request loadPending()
		{
			return (Request)loadPending(Request.class);
		}
	}

	private static final long serialVersionUID = 1L;

	public static final String PATH__CREATE_PROJECT = "/createProject";

	/**
	 * If the server had been shut-down when there was a pending project-creation request,
	 * execute it.
	 */
	public ProjectCreateServlet() {
		// Every instantiation checks for a pending request, so a request saved before a shutdown
		// runs once the servlet is created again.
		handlePendingRequestIfAny();
	}

	@Override
	protected BaseApiHandler[] createApiHandlers()
	{
		return new BaseApiHandler[] {
				createHandler_createProject(),
		};
	}

	private BaseApiHandler createHandler_createProject()
	{
		// Registers the handler for GET on /createProject; the strings are the help text published
		// with the endpoint.
		return new BaseApiHandler(PATH__CREATE_PROJECT, "GET",
				"Creates a new CCS project in the workspace." +
				" All files must exist, and their locations be passed in as absolute paths" +
				" or paths relative to '@ti-rex-content' token.",
				PATH__CREATE_PROJECT + "?" +
						" projectName=&lt;name&gt;" +
						" &amp;deviceId=&lt;id&gt;" +
						" [&amp;connection=&lt;file-name&gt;]" +
						" [&amp;projectSpec=&lt;path&gt;]" +
						" [&amp;copyFiles=&lt;path1&gt;;&lt;path2&gt;;*]<br/>" +
				"\t\t\t\t[&amp;openFile=&lt;path&gt;]" +
				" [&amp;cookie=&lt;string&gt;]" +
				" [&amp;queryLocation=true]" +
				" [&amp;sync=true]<br/><br/>" +
				"\tprojectName         [required] Name for the new project. Optional iff 'projectSpec' is specified.<br/>" +
				"\tdeviceId            [required] Specifies the device-ID. Optional iff 'projectSpec' is specified.<br/>" +
				"\tconnection          [optional] Specifies the connection. Overrides, iff 'projectSpec' is specified.<br/>" +
				"\tprojectSpec         [optional] Path to the location of a .projectspec file.<br/>" +
				"\tcopyFiles           [optional] Semicolon-separated list of absolute paths to locations of files to copy into the new project.<br/>" +
				"\t\t\t\t\tIgnored iff 'projectSpec' is specified.<br/>" +
				"\topenFile            [optional] Project-relative path to a file to automatically open in an editor.<br/>" +
				"\tcookie              [optional] Arbitrary string, to be saved into a file named '.cookie' at the root of the new project.<br/>" +
				"\t\t\t\t\tSemicolons, in the string, would be replaced by newlines.<br/>" +
				"\tqueryLocation       [optional] Iff 'true', a pop-up dialog would allow user to select the destination location for the new project.<br/>" +
				"\tsync                [optional] Iff 'true', executes the operation synchronously and returns the result as a JSON object.")
		{
			@Override
			public void handle(HttpServletRequest req, HttpServletResponse res)
					throws ServletException, IOException
			{
				try {
					Request request = new Request(req);
					ApiServiceCallback callback = createServiceCallback(request);
					// The result is null when the user cancels the location dialog, creation
					// fails, or a restart is triggered; in those cases no ProjectName header is
					// sent.
					IProject project = createProject(request, callback);
					Map<String,String> apiHeaders = null;
					if (project != null)
						apiHeaders = Collections.singletonMap("ProjectName", project.getName());
					// The callback is passed along so the response can carry whatever issues were
					// collected during creation.
					endResponse(res, callback, apiHeaders);
				}
				catch (RequestException rx) {
					// Validation failures such as a missing argument or a bad path end the
					// response with the exception instead of the callback.
					endResponse(res, rx);
				}
			}
		};
	}

	private IProject createProject(final Request req, final ApiServiceCallback callback)
	    throws RequestException
	{
		IProject project = null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Shell shell = window.getShell();

		try {

			// A one-element array lets the anonymous runnable hand back its result, because it can
			// only capture effectively final locals.
			final IProject[] createdProject = new IProject[1];

			// In the projectspec branch, copyFiles is never read.
			if (req.projectSpec != null) {

				// A path that does not exist fails the request before the file is parsed.
				IPath projectSpecLocation = PathResolver.INSTANCE.decodePath(req.projectSpec);
				if (!projectSpecLocation.toFile().exists())
					throw new RequestException(NLS.bind(ProjectWebcontentMessages.msg_badLocation, projectSpecLocation));

				File projectspecFile = projectSpecLocation.toFile();
		        // A null result from quickParse means the file is unusable as a projectspec, so
		        // the request fails with the bad-file message.
		        ProjectSpecParser.ProjectSpecDescriptor psd = new ProjectSpecParser(projectspecFile).quickParse();
		        if (psd == null)
		        	throw new RequestException(NLS.bind(ProjectWebcontentMessages.msg_badFile, projectSpecLocation));

		        String deviceId = null;
				Device device = null;
				// An explicit deviceId is used as given; without one, device and deviceId stay
				// null and are handed to the command that way.
				if (req.deviceId != null) {
		        	deviceId = req.deviceId;
		        	device = Device.getInstance(deviceId);
		        }

		        SystemSetupWriter.SetupItem connection = null;
		        // The connection is looked up on the requested device if it resolved, otherwise on
		        // the device named in the projectspec. Only real devices have a target to search.
		        // If a requested device resolves but is not real, the connection stays null and
		        // the projectspec device is not tried.
		        if (req.connection != null) {
		        	if (device != null) {
		        		if (device.isReal())
		        			connection = ((RealDevice)device).getTarget().findConnection(req.connection);
		        	}
		        	else {
		        		Device projectspecDevice = Device.getInstance(psd.deviceId);
		        		if (projectspecDevice != null && projectspecDevice.isReal())
		        			connection = ((RealDevice)projectspecDevice).getTarget().findConnection(req.connection);
		        	}
		        }

		        // projectName may be null here, matching the help text that makes it optional when
		        // a projectspec is given.
		        ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand(projectspecFile, req.projectName, device);
		        cmd.deviceId = deviceId;
		        cmd.connection = connection;

		        // The dialog suggests the projectspec's own project name. Cancelling returns null
		        // before anything is created, which also skips the summary dialog. A null
		        // selection keeps the command's default location.
		        if (req.queryLocation) {
			        LocationSelectionDialog d = new LocationSelectionDialog(shell, psd.projectName);
			        if (d.open() != Dialog.OK)
			            return null;
			        File newLocation = d.getSelectedLocation();
			        if (newLocation != null)
			        	cmd.location = Path.fromOSString(newLocation.getAbsolutePath());
			    }

				// Runs the creation in a forked thread that cannot be cancelled. Any exception is
				// wrapped in InvocationTargetException so that it reaches the catch below.
				new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress()
				{
					@Override
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException, InterruptedException
					{
						try {
							createdProject[0] = ProjectCreator.INSTANCE.createCCSProject(cmd, callback, monitor);
						}
						catch (Exception x) {
							throw new InvocationTargetException(x);
						}
					}
				});
			}
			else {
				// Without a projectspec there is nothing to fall back on, so both name and device
				// are required.
				if (req.projectName == null)
		        	throw new RequestException(NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "projectName"));
		        if (req.deviceId == null)
		            throw new RequestException(NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "deviceId"));

		        String deviceId = req.deviceId;
		        Device device = Device.getInstance(deviceId);
		        SystemSetupWriter.SetupItem connection = null;
		        // The connection is resolved only for a known real device; an unknown id or a
		        // non-real device leaves it null.
		        if (req.connection != null && device != null && device.isReal())
        			connection = ((RealDevice)device).getTarget().findConnection(req.connection);

				ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand(req.projectName, device);
				cmd.deviceId = deviceId;
				cmd.connection = connection;
				// Only this branch sets a tool chain; the projectspec branch leaves it to the
				// command.
				cmd.toolChain = getDefaultToolChain(device);

		        // copy necessary files into the new project
				if (req.copyFiles != null) {
	        		// Each path is checked in turn. The first missing one aborts the whole
	        		// request, and the command, including files already added, is discarded.
	        		for (String file : req.copyFiles) {
	    				IPath locationPath = PathResolver.INSTANCE.decodePath(file);
	    				if (!locationPath.toFile().exists())
	    					throw new RequestException(NLS.bind(ProjectWebcontentMessages.msg_badLocation, locationPath));
	    				URI location = locationPath.toFile().toURI();
	    				cmd.copyFile(location, null, null);
	        		}
				}

		        if (req.queryLocation) {
			        // select destination location for the new project
			        LocationSelectionDialog d = new LocationSelectionDialog(shell, req.projectName);
			        if (d.open() != Dialog.OK)
			            return null;
			        File newLocation = d.getSelectedLocation();
			        if (newLocation != null)
			        	cmd.location = Path.fromOSString(newLocation.getAbsolutePath());
		        }

				new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress()
				{
					@Override
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException, InterruptedException
					{
						try {
							createdProject[0] = ProjectCreator.INSTANCE.createCCSProject(cmd, callback, monitor);
						}
						catch (Exception x) {
							throw new InvocationTargetException(x);
						}
					}
				});
			}

			// Stays null if the creator returned null or the run ended in an exception or
			// interruption.
			project = createdProject[0];
			if (project != null) {
		        // select the new project in project-explorer
		        ProjectUIUtils.selectAndReveal(project, null);

		        // add the cookie file if one was requested
		        if (req.cookie != null)
		        	addCookieFile(project, req.cookie);

		        // open the requested file in an editor, if one was requested
		        if (req.openFile != null) {
		        	// openFile is resolved relative to the new project. Inaccessible files are
		        	// skipped, and editor failures are swallowed, so the request still succeeds.
		        	IFile fileToOpen = createdProject[0].getFile(req.openFile);
		        	if (fileToOpen != null && fileToOpen.isAccessible()) {
		        		try {
		        			IDE.openEditors(window.getActivePage(), new IFile[] { fileToOpen });
		        		} catch (Exception x) { /* ignore */ }
		        	}
		        }
			}

			// handle any missing-software issues
			if (callback instanceof UIApiServiceCallback && ((UIApiServiceCallback)callback).hasMissingRequiredProducts()) {
				// A true result triggers a workbench restart, and null is returned so that no
				// project header is sent.
				if (handleMissingRequiredProducts((UIApiServiceCallback)callback, req, shell)) {
					PlatformUI.getWorkbench().restart();
					return null;
				}
			}

		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
	    	// Unwraps the exception thrown inside the runnable and reports its message with code
	    	// -1.
	    	Throwable t = e.getTargetException();
	    	callback.handleError(t.getLocalizedMessage(), -1, t);
	    }

	    // if the request was made synchronously, we return now.
	    // if async, we need to open the summary-dialog if necessary.
	    if (!req.sync && !callback.issues.isEmpty())
	    	callback.openSummaryDialog(CommonProjectUIMessages.summaryDialog_msg_projectCreation, shell);

		return project;
	}

	/**
	 * Locking on the class object keeps two instances created at once from both loading the same
	 * pending request. The request is deleted before the job is scheduled, so a failed replay is
	 * not retried later.
	 */
	private void handlePendingRequestIfAny()
	{
		synchronized(getClass()) {
			final Request pendingCmd = Request.loadPending();
			if (pendingCmd != null) {
				pendingCmd.deletePending();
				// A WorkbenchJob runs in the UI thread, which createProject needs for its shell,
				// dialogs and editor opening.
				WorkbenchJob job = new WorkbenchJob(ProjectWebcontentMessages.task_importingPendingProjects) {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						try {
							createProject(pendingCmd, createServiceCallback(pendingCmd));
						}
						catch (RequestException rx) {
							// A replayed request has no HTTP response to end, so a validation
							// failure is only logged.
							ProjectWebcontentPlugin.log(rx);
						}

						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}
		}
	}

    /**
     * A null device gives a null tool chain; a device with no default of its own falls back to TI.
     */
    private static ICommonTypes.ToolChain getDefaultToolChain(Device device)
    {
        if (device == null)
            return null;

        ICommonTypes.ToolChain toolChain = device.getDefaultToolChain();
        if (toolChain == null)
            toolChain = ICommonTypes.ToolChain.TI;

        return toolChain;
    }
}
