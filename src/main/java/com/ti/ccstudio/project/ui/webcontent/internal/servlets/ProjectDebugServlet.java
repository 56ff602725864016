/*
 * Serves GET /debugProjects, which launches a debug session for each named project, or for every
 * CCS project in the workspace when no names are given. Names are split on commas. A LinkedHashSet
 * drops duplicate projects while keeping request order, and names with no existing project are
 * skipped silently. The launches run under a progress dialog that cannot be cancelled, and a
 * failure is returned through endResponse.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.servlets;

import com.ti.ccstudio.debug.ui.launch.CCSLauncher;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseApiServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseUIApiServlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ProjectDebugServlet extends BaseUIApiServlet
{
	private static final long serialVersionUID = 1L;

	public static final String PATH__DEBUG_PROJECTS = "/debugProjects";

	@Override
	protected BaseApiHandler[] createApiHandlers()
	{
		return new BaseApiHandler[] {
				createHandler_debugProjects(),
		};
	}

	private BaseApiHandler createHandler_debugProjects()
	{
		return new BaseApiHandler(PATH__DEBUG_PROJECTS, "GET",
				"Launches a debug-session for specific or all projects in the workspace.",
				PATH__DEBUG_PROJECTS + "?" +
						" [projectNames=&lt;name1&gt;,&lt;name2&gt;,*]<br/>" +
				"\tprojectNames        [optional] Comma-separated list of project-names." +
				" If omitted, launches debug-sessions for all projects in the workspace.")
		{
			@Override
			public void handle(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
			{
				List<String> projectNames = getListParam(req, "projectNames", ",");
				try {
					final Set<IProject> projects = new LinkedHashSet<IProject>();
					// A missing or empty list selects all projects that pass the CCS check; named
					// projects are not filtered by that check.
					if (projectNames == null || projectNames.isEmpty()) {
						for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
							if (ProjectCoreUtils.isCCSProject(project))
								projects.add(project);
					}
					else {
						for (String projectName : projectNames) {
							IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
							// getProject returns a handle even for an absent project, so exists()
							// is what filters unknown names.
							if (!project.exists())
								continue;
							projects.add(project);
						}
					}

					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					Shell shell = window.getShell();

					// Runs in a forked, uncancellable thread. The first launch that throws stops
					// the loop, and its exception is wrapped for the catch below.
					new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException
						{
							try {
								for (IProject project : projects)
									CCSLauncher.launch(new StructuredSelection(project));
							}
							catch (Exception x) {
								throw new InvocationTargetException(x);
							}
						}
					});

					// Reached only after every launch returned, because the dialog's run blocks
					// until the runnable finishes.
					endResponse(res);
				}

				catch (InvocationTargetException e) {
					// The wrapped launch failure is passed to endResponse to end the request.
					endResponse(res, e);
				}

				catch (InterruptedException e) { /* ignore */ }
			}
		};
	}
}
