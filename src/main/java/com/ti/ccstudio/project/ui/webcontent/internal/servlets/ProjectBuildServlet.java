/*
 * Builds workspace projects on request and answers with the build console text and a count of
 * failed projects. The single handler turns its parameters into a set of projects and a
 * ProjectBuildCommand, then runs ProjectBuilder under a modal progress dialog parented to the
 * active workbench window's shell. After the build it answers with the callback when the combined
 * status is an error, and otherwise with JSON whose output comes from encodeOutput and whose
 * verdict comes from encodeVerdict. encodeOutput walks project references through
 * collectProjectDependencySet to gather console text for the whole dependency closure, while
 * encodeVerdict counts only the projects that were requested.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.servlets;

import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseUIApiServlet;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.cdt.ui.IBuildConsoleManager;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IDocument;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Project-build routes.
 */
@SuppressWarnings("nls")
public class ProjectBuildServlet extends BaseUIApiServlet {

    /*
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /*
     * 'Build projects' route.
     */
    static public final String PATH__BUILD_PROJECTS = "/buildProjects";

    @Override
    protected BaseApiHandler[] createApiHandlers() {
        return new BaseApiHandler[] { createHandler_buildProjects() };
    }

    private BaseApiHandler createHandler_buildProjects() {
        return new BaseApiHandler(PATH__BUILD_PROJECTS, "GET", "Builds specific or all projects in the workspace.",
                "/buildProjects?" + " [projectNames=&lt;name1&gt;,&lt;name2&gt;,*]" + " [&amp;configurationName=&lt;name&gt;]" + " [&amp;buildType=clean|full|incremental]<br/>" + "\tprojectNames        [optional] Comma-separated list of project-names. If omitted, builds all projects in the workspace.<br/>" + "\tconfigurationName   [optional] Name of the build-configuration to build. If omitted, builds the active build-configuration.<br/>" + "\tbuildType           [optional] One of 'clean', 'full', or 'incremental'. Defaults to 'incremental'.<br/>" + "\tsync                [optional] Iff 'true', executes the operation synchronously and returns the result as a JSON object.") {

            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

                // The projectNames parameter is split on ',', so "a,b" names projects a and b.
                List<String> projectNames = getListParam(req, "projectNames", ",");
                String configurationName = getParam(req, "configurationName");
                String buildType = getParam(req, "buildType");
                final boolean sync = getBooleanParam(req, "sync");

                try {

                    final Set<IProject> projects = new LinkedHashSet<IProject>();

                    // Parse build-request into command
                    if (projectNames != null && !projectNames.isEmpty()) {

                        // Build only the specified projects
                        for (String projectName : projectNames) {
                            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                            // getProject returns a handle even for an unknown name, so names that
                            // do not exist are skipped without error. If every named project is
                            // missing, the set is empty; the handler does not fall back to
                            // building all projects.
                            if (!project.exists()) {
                                continue;
                            }
                            projects.add(project);
                        }

                    } else {

                        // Build all projects in the workspace
                        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {

                            // With no names given, only projects that
                            // ProjectCoreUtils.isCCSProject accepts are built, not every project
                            // in the workspace.
                            if (ProjectCoreUtils.isCCSProject(project)) {
                                projects.add(project);
                            }
                        }
                    }

                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    // This shell is the parent of both the progress dialog and the summary dialog.
                    final Shell shell = window.getShell();
                    final ProjectBuilder.ProjectBuildCommand cmd = new ProjectBuilder.ProjectBuildCommand(projects);

                    cmd.configurationName = configurationName;
                    // The match is case-sensitive, so a missing value or any other text, such as
                    // "Clean", gives an incremental build.
                    if ("clean".equals(buildType)) {
                        cmd.buildType = ProjectBuilder.BuildType.CLEAN;
                    } else if ("full".equals(buildType)) {
                        cmd.buildType = ProjectBuilder.BuildType.FULL;
                    } else {
                        cmd.buildType = ProjectBuilder.BuildType.INCREMENTAL;
                    }

                    // Delegate to service, via progress-monitor-dialog
                    final ApiServiceCallback callback = new ApiServiceCallback();
                    // run(true, false, ...) runs the build on a separate thread and gives it no
                    // cancel button, and the call returns only after the build has finished.
                    new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {

                        @Override
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                            try {
                                ProjectBuilder.INSTANCE.buildProjects(cmd, callback, monitor);
                            } catch (Exception x) {
                                // Wrapped failures leave the dialog's run as
                                // InvocationTargetException and are answered by the outer catch.
                                throw new InvocationTargetException(x);
                            }
                        }
                    });

                    // Display the summary dialog if there were any issues
                    if (!sync && !callback.issues.isEmpty()) {
                        // The summary dialog opens only for non-sync requests that reported
                        // issues, so sync callers get their answer without a modal dialog.
                        callback.openSummaryDialog(CommonProjectUIMessages.summaryDialog_msg_projectBuild, shell);
                    }

                    // Only error severity returns the callback itself. Warnings or a clean build
                    // still produce the output-and-verdict JSON.
                    if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
                        endResponse(res, callback);
                    } else {
                        try {
                            JSONObject jsBody = new JSONObject();
                            jsBody.put("output", encodeOutput(projects));
                            jsBody.put("verdict", encodeVerdict(projects));
                            endResponse(res, jsBody);
                        } catch (JSONException x) {
                            endResponse(res, x);
                        }
                    }

                } catch (InvocationTargetException e) {
                    // On InterruptedException no response is written by this handler.
                    endResponse(res, e);
                } catch (InterruptedException e) {
                    // Cancelled
                }
            }
        };
    }

    /**
     * For requested A and D, where A references B and B references C, the console text is gathered
     * in the order C, B, A, D.
     */
    private static String encodeOutput(Set<IProject> projectsThatTriggeredBuild) {

        // Collect all projects related to the project that triggered the build,
        // even indirect relationships (A depends on B depends on C -> A is related to C)
        Set<IProject> affectedProjects = new LinkedHashSet<IProject>();
        for (IProject project : projectsThatTriggeredBuild) {
            // Each requested project starts with a fresh visited set, so a dependency shared
            // between roots is walked again, and the LinkedHashSet keeps it once at its first
            // position.
            affectedProjects.addAll(collectProjectDependencySet(project, new HashSet<IProject>()));
        }

        // Collect all console streams for
        // the affected projects
        StringBuilder output = new StringBuilder();
        IBuildConsoleManager consoleManager = CUIPlugin.getDefault().getConsoleManager();
        for (IProject project : affectedProjects) {
            IDocument doc = consoleManager.getConsoleDocument(project);
            // Console documents are joined with no separator between projects.
            output.append(doc.get());
        }

        return output.toString();
    }

    private static JSONObject encodeVerdict(Set<IProject> projectsThatTriggeredBuild) {

        JSONObject verdict = null;

        try {

            // Determine the number of projects with errors
            int numberOfProjectsWithErrors = 0;
            for (IProject project : projectsThatTriggeredBuild) {
                // A project counts as failed when its highest problem-marker severity is error.
                // Dependencies are not counted, so 3 requested projects with 1 in error give total
                // 3 and failed 1.
                if (project.findMaxProblemSeverity(IMarker.PROBLEM, true, IMarker.SEVERITY_ERROR) == IMarker.SEVERITY_ERROR) {
                    ++numberOfProjectsWithErrors;
                }
            }

            verdict = new JSONObject();
            verdict.put("total", projectsThatTriggeredBuild.size());
            verdict.put("failed", numberOfProjectsWithErrors);
            // The summary message is filled with the failed count first and then the total.
            verdict.put("summary", NLS.bind(ProjectWebcontentMessages.projectBuildServlet_verdict, numberOfProjectsWithErrors, projectsThatTriggeredBuild.size()));

        } catch (Exception x) {
            // Nothing to do - if something goes wrong while
            // initializing this field, just omit it
        }

        // If any step throws, null is returned, and org.json's put with a null value leaves the
        // 'verdict' key out of the response.
        return verdict;
    }

    private static Set<IProject> collectProjectDependencySet(IProject project, Set<IProject> visited) {

        // The recursion adds dependencies before the project itself, so for A -> B -> C the set is
        // [C, B, A]. A dependency shared by several projects appears once, and a project already
        // visited (a reference cycle) is not entered again.
        Set<IProject> set = new LinkedHashSet<IProject>();
        // The visited set is shared across one whole traversal. It stops cycles, and a project
        // reached a second time contributes nothing new.
        if (!visited.add(project)) {
            return set;
        }

        try {

            // Process all 1st-degree dependencies
            for (IProject referencedProject : project.getReferencedProjects()) {
                // Recursively collect dependency-sets of the 1st-degree dependencies
                set.addAll(collectProjectDependencySet(referencedProject, visited));
            }
        } catch (CoreException cx) {
            // A CoreException is logged, and the project is still added with whatever dependencies
            // were collected before the failure.
            ProjectWebcontentPlugin.log(cx);
        }

        // Return the dependency-set of this project
        set.add(project);
        // The project is added after its dependencies, so each set ends with the project it was
        // computed for.
        return set;
    }
}
