/*
 * Serves four GET endpoints over workspace projects: deleting projects, reporting the selected
 * project, finding the project that owns a path, and reporting a project's build properties. Each
 * handler reads its parameters, queries the workspace root or project utilities, and ends with an
 * empty response, a JSON object or an error. All three lookup responses include the same name and
 * location keys. getProjectProperties adds device, connection, tool-version and lookup-path data
 * through encodeProjectProperties. No state is kept between requests other than the workspace
 * itself.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.servlets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseApiServlet;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Project-manipulation servlet providing the following API:
 *
 * /deleteProjects? [projectNames=<name1>,<name2>,*]
 * /findContextProject
 * /findOwnerProject? resourcePath=<path>
 * /getProjectProperties? projectName=<name>
 */
public class ProjectServlet extends BaseApiServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Request paths; each is registered by the matching createHandler method.
     */
    public static final String PATH__DELETE_PROJECTS = "/deleteProjects";
    public static final String PATH__FIND_CONTEXT_PROJECT = "/findContextProject";
    public static final String PATH__FIND_OWNER_PROJECT = "/findOwnerProject";
    public static final String PATH__GET_PROJECT_PROPERTIES = "/getProjectProperties";

    @Override
    protected BaseApiHandler[] createApiHandlers() {
        return new BaseApiHandler[] {
            createHandler_deleteProjects(),
            createHandler_findContextProject(),
            createHandler_findOwnerProject(),
            createHandler_getProjectProperties(),
        };
    }

    /**
     * With no projectNames, or an empty list, every workspace project is deleted. Names that do
     * not exist are skipped without error. The LinkedHashSet drops duplicates while keeping order,
     * so "a,a,b" deletes a and then b, once each. delete(true, true, null) also removes contents
     * on disk and forces the delete. The first CoreException ends the loop, so projects already
     * deleted stay deleted and the rest are left.
     */
    private BaseApiHandler createHandler_deleteProjects() {
        return new BaseApiHandler(PATH__DELETE_PROJECTS, "GET",
            "Deletes specific or all projects in the workspace.",
            PATH__DELETE_PROJECTS + "?"+
            " [projectNames=&lt;name1&gt;,&lt;name2&gt;,*]<br/>"+
            "\tprojectNames        [optional] Comma-separated list of project-names."+
            " If omitted, deletes all projects in the workspace.") {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
                List<String> projectNames = getListParam(req, "projectNames", ",");
                try {
                    Set<IProject> projects = new LinkedHashSet<>();
                    if (projectNames == null || projectNames.isEmpty()) {
                        projects.addAll(Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects()));
                    } else {
                        for (String projectName: projectNames) {
                            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                            if (!project.exists()) {
                                continue;
                            }
                            projects.add(project);
                        }
                    }
                    for (IProject project: projects) {
                        project.delete(true, true, null);
                    }
                    endResponse(res);
                } catch (CoreException cx) {
                    endResponse(res, cx);
                }
            }
        };
    }

    /**
     * Returns an empty success rather than an error when no project is in context, as the help
     * text promises.
     */
    private BaseApiHandler createHandler_findContextProject() {
        return new BaseApiHandler(PATH__FIND_CONTEXT_PROJECT, "GET",
            "Returns a JSON object containing the name and location of the project currently"+
            " selected in the IDE."+
            " Returns a successful empty response if the context project cannot be determined.",
            PATH__FIND_CONTEXT_PROJECT) {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
                try {
                    IProject project = ProjectUIUtils.findContextProject();
                    if (project == null) {
                        endResponse(res);
                        return;
                    }

                    JSONObject jsProject = new JSONObject();
                    jsProject.put("name", project.getName());
                    jsProject.put("location", project.getLocation().toString());

                    endResponse(res, jsProject);
                } catch (Exception x) {
                    endResponse(res, x);
                }
            }
        };
    }

    /**
     * A relative resourcePath is appended to the workspace root location, so "proj/Debug/app.out"
     * becomes <workspace-root>/proj/Debug/app.out before the owner lookup. A null owner gives an
     * empty success.
     */
    private BaseApiHandler createHandler_findOwnerProject() {
        return new BaseApiHandler(PATH__FIND_OWNER_PROJECT, "GET",
            "Returns a JSON object containing the name and location of the project that owns"+
            " a given resource."+
            " Returns a successful empty response if the owner project cannot be determined.",
            PATH__FIND_OWNER_PROJECT + "?" +
            " resourcePath=&lt;path&gt;<br/>" +
            "\tresourcePath        [required] Absolute, or workspace-relative, path to" +
            " the location of a file-system resource.") {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
                String resourcePathParam = getParam(req, "resourcePath");
                // A missing parameter is reported through endResponse with the bound message,
                // without reaching the lookup.
                if (resourcePathParam == null) {
                    endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "resourcePath"));
                    return;
                }

                try {
                    IPath resourcePath = Path.fromOSString(resourcePathParam);
                    if (!resourcePath.isAbsolute()) {
                        resourcePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(resourcePath);
                    }
                    IProject project = ProjectCoreUtils.findBuildArtifactOwner(resourcePath);
                    if (project == null) {
                        endResponse(res);
                        return;
                    }

                    JSONObject jsProject = new JSONObject();
                    jsProject.put("name", project.getName());
                    jsProject.put("location", project.getLocation().toString());

                    endResponse(res, jsProject);
                } catch (Exception x) {
                    endResponse(res, x);
                }
            }
        };
    }

    /**
     * The checks run in order: missing name, then a project that does not exist, then a null
     * result from encodeProjectProperties, each with its own message.
     */
    private BaseApiHandler createHandler_getProjectProperties() {
        return new BaseApiHandler(PATH__GET_PROJECT_PROPERTIES, "GET",
            "Returns a JSON object containing common properties for the specified project.",
                PATH__GET_PROJECT_PROPERTIES + "?"+
                " projectName=&lt;name&gt;<br/>" +
                "\tprojectName         [required] Name of the project.") {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
                String projectName = getParam(req, "projectName");
                if (projectName == null) {
                    endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "projectName"));
                    return;
                }

                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                if (!project.exists()) {
                    endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_projectDoesNotExist, projectName));
                    return;
                }

                try {
                    JSONObject jsProject = encodeProjectProperties(project);
                    if (jsProject == null) {
                        endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_projectNotRecognized, projectName));
                        return;
                    }

                    endResponse(res, jsProject);
                } catch (Exception x) {
                    endResponse(res, x);
                }
            }
        };
    }

    /**
     * Returns null when the project has no active build configuration or no device can be found
     * from it; the caller reports that as "not recognized".
     */
    private static JSONObject encodeProjectProperties(IProject project) throws Exception {
        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }

        Device device = ProjectCoreUtils.getDevice(configuration);
        if (device == null) {
            return null;
        }

        CCSConfigurationSettings settings = new CCSConfigurationSettings(configuration);

        JSONObject jsProject = new JSONObject();
        jsProject.put("name", project.getName());
        jsProject.put("location", project.getLocation().toString());
        // The build artifact location is read directly from the project, not from the
        // configuration fetched above.
        jsProject.put("buildArtifactLocation", CTIProjectCoreUtils.getBuildArtifactLocation(project).toString());
        jsProject.put("deviceFamily", device.getISAFamily().toCommonType().toString());
        jsProject.put("deviceName", device.getName());
        // The connection keys appear only for a real device whose target lists at least one
        // supported connection. Otherwise supportedConnections, defaultConnection and
        // connectionName are all absent.
        if (device.isReal()) {
            RealDevice realDevice = (RealDevice)device;
            Target target = realDevice.getTarget();
            Set<SystemSetupWriter.SetupItem> supportedConnections = target.getSupportedConnections();
            if (!supportedConnections.isEmpty()) {
                JSONArray jsSupportedConnections = new JSONArray();
                for (SystemSetupWriter.SetupItem supportedConnection: supportedConnections) {
                    jsSupportedConnections.put(supportedConnection.name);
                }
                jsProject.put("supportedConnections", jsSupportedConnections);

                // The default is picked from the same supported set that was just listed, and is
                // omitted when the target picks none.
                SystemSetupWriter.SetupItem defaultConnection = target.pickDefaultConnection(supportedConnections);
                if (defaultConnection != null) {
                    jsProject.put("defaultConnection", defaultConnection.name);
                }

                // The project's own connection is read from the project, not the configuration. It
                // is reported only inside the real-device branch.
                SystemSetupWriter.SetupItem connection = ProjectCoreUtils.getConnection(project);
                if (connection != null) {
                    jsProject.put("connectionName", connection.name);
                }
            }
        }
        // toolVersion is always written. effectiveToolVersion is a second lookup with extra flags
        // and is left out when it returns null.
        Version toolVersion = ProjectCoreUtils.getCodegenVersion(configuration, false);
        jsProject.put("toolVersion", toolVersion.toDisplayString(true));
        Version effectiveToolVersion = ProjectCoreUtils.getCodegenVersion(configuration, true, true);
        if (effectiveToolVersion != null) {
            jsProject.put("effectiveToolVersion", effectiveToolVersion.toDisplayString(true));
        }
        // The same array is stored under both productSourceLookupPath and packagePath, so the two
        // keys always hold identical values.
        JSONArray jsLookupPath = new JSONArray();
        for (IPath location: settings.getProductSourceLookupPath()) {
            jsLookupPath.put(location.toString());
        }
        jsProject.put("productSourceLookupPath", jsLookupPath);
        jsProject.put("packagePath", jsLookupPath);
        return jsProject;
    }

}
