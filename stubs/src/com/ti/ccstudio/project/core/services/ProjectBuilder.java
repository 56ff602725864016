// Stand-in for the host IDE's project-build service. The IDE's compilers are not to be had: a build runs the
// machine's C compiler on the project's C sources, into the configuration's folder "<project>/<configuration>",
// and links them into the configuration's program. Command lines and compiler output go to the project's
// build-console document (CUIPlugin); each compiler error or warning becomes a problem marker.
// Before it compiles, a build stands in for the SysConfig tool's validation of the project's .syscfg scripts (the
// tool is a host program that is not to be had): see validateScripts.
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.ProjectConfiguration;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class ProjectBuilder {

    public static final ProjectBuilder INSTANCE = new ProjectBuilder();

    /** The compiler builds run: the machine's C compiler (the IDE's own compilers are not to be had). */
    private static final String COMPILER = "gcc"; //$NON-NLS-1$

    /** A compiler diagnostic: "file:line[:column]: error|warning: message". */
    private static final Pattern DIAGNOSTIC = Pattern.compile("^(.+?):(\\d+):(?:\\d+:)? (fatal error|error|warning): (.*)$"); //$NON-NLS-1$

    /** A name that a SysConfig script gives an instance: "<instance>.$name = "<NAME>"". */
    private static final Pattern SCRIPT_NAME = Pattern.compile("^\\s*(\\w+)\\.\\$name\\s*=\\s*\"([^\"]*)\""); //$NON-NLS-1$

    private static final Pattern C_IDENTIFIER = Pattern.compile("[A-Za-z_]\\w*"); //$NON-NLS-1$

    private static Version compilerVersion;

    public enum BuildType {
        CLEAN,
        FULL,
        INCREMENTAL
    }

    /** What to build: the projects, the configuration (null: the active one) and the kind of build. */
    public static class ProjectBuildCommand {

        public final Set<IProject> projects;
        public String configurationName;
        public BuildType buildType = BuildType.INCREMENTAL;

        public ProjectBuildCommand(Set<IProject> projects) {
            this.projects = projects;
        }
    }

    public void buildProjects(ProjectBuildCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, "Building projects", cmd.projects.size()); //$NON-NLS-1$
        for (IProject project : cmd.projects) {
            progress.subTask(project.getName());
            build(project, cmd, callback, progress.split(1));
        }
    }

    private void build(IProject project, ProjectBuildCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        CCSProjectSettings settings = CCSProjectSettings.load(project);
        if (settings == null) {
            callback.issues.add(new Status(IStatus.WARNING, "com.ti.ccstudio.project.core", //$NON-NLS-1$
                "Not a CCS project, not built: " + project.getName())); //$NON-NLS-1$
            return;
        }
        ProjectConfiguration configuration = cmd.configurationName == null ? settings.getActiveConfiguration()
            : settings.getConfiguration(cmd.configurationName);
        if (configuration == null) {
            callback.handleError("Project ''{0}'' has no build configuration ''{1}''", 0, project.getName(), cmd.configurationName); //$NON-NLS-1$
            return;
        }
        IFolder folder = configuration.getBuildFolder();
        StringBuilder console = new StringBuilder();
        console.append("**** " + cmd.buildType + " build of configuration " + configuration.getName() //$NON-NLS-1$ //$NON-NLS-2$
            + " for project " + project.getName() + " ****\n"); //$NON-NLS-1$ //$NON-NLS-2$
        project.deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_INFINITE);
        if (cmd.buildType != BuildType.INCREMENTAL && folder.exists()) {
            console.append("Removing " + folder.getLocation() + '\n'); //$NON-NLS-1$
            folder.delete(true, monitor);
        }
        try {
            if (cmd.buildType != BuildType.CLEAN) {
                validateScripts(project, settings.getConfigurationNames(), console);
                compileAndLink(configuration, settings, console);
            }
        } catch (IOException x) {
            callback.handleError("Cannot run {0}: {1}", 0, COMPILER, x.getMessage()); //$NON-NLS-1$
        } finally {
            folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
            console.append("**** Build finished ****\n"); //$NON-NLS-1$
            CUIPlugin.getDefault().getConsoleManager().getConsoleDocument(project).set(console.toString());
        }
    }

    private void compileAndLink(ProjectConfiguration configuration, CCSProjectSettings settings, StringBuilder console)
            throws CoreException, IOException {
        IProject project = configuration.getProject();
        IPath buildLocation = configuration.getBuildFolder().getLocation();
        List<String> objects = new ArrayList<String>();
        boolean failed = false;
        boolean compiled = false;
        for (IFile source : findSources(project, settings.getConfigurationNames(), "c")) { //$NON-NLS-1$
            IPath relative = source.getProjectRelativePath();
            File object = buildLocation.append(relative.removeFileExtension().addFileExtension("o")).toFile(); //$NON-NLS-1$
            objects.add(object.getPath());
            if (object.lastModified() >= source.getLocation().toFile().lastModified()) {
                continue;
            }
            object.getParentFile().mkdirs();
            compiled = true;
            failed |= !run(project, console, COMPILER, "-c", "-g", "-I.", "-o", object.getPath(), relative.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        File program = configuration.getBuildArtifactLocation().toFile();
        if (!failed && !objects.isEmpty() && (compiled || !program.exists())) {
            List<String> link = new ArrayList<String>(Arrays.asList(COMPILER, "-o", program.getPath())); //$NON-NLS-1$
            link.addAll(objects);
            run(project, console, link.toArray(new String[0]));
        }
    }

    /**
     * Stands in for the SysConfig tool's validation: each name that a .syscfg script gives an instance must be a C
     * identifier that the script gives only once. Each name that breaks the rule becomes an error marker on the
     * script, at the place "/<instance>/<NAME>" of the design, and a line on the build console.
     */
    private static void validateScripts(IProject project, List<String> configurations, StringBuilder console)
            throws CoreException, IOException {
        for (IFile script : findSources(project, configurations, "syscfg")) { //$NON-NLS-1$
            List<String> lines = Files.readAllLines(script.getLocation().toFile().toPath(), StandardCharsets.UTF_8);
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < lines.size(); i++) {
                Matcher m = SCRIPT_NAME.matcher(lines.get(i));
                if (!m.find()) {
                    continue;
                }
                String name = m.group(2);
                String message = !C_IDENTIFIER.matcher(name).matches() ? "'" + name + "' is not a valid C identifier" //$NON-NLS-1$ //$NON-NLS-2$
                    : !names.add(name) ? "The name '" + name + "' is used more than once" : null; //$NON-NLS-1$ //$NON-NLS-2$
                if (message != null) {
                    console.append(script.getProjectRelativePath() + ":" + (i + 1) + ": error: " + message + '\n'); //$NON-NLS-1$ //$NON-NLS-2$
                    mark(script, i + 1, message, true).setAttribute(IMarker.LOCATION, "/" + m.group(1) + "/" + name); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /** The project's files of the extension, outside the build folders of its configurations. */
    private static List<IFile> findSources(IProject project, List<String> configurations, String extension) throws CoreException {
        List<IFile> sources = new ArrayList<IFile>();
        project.accept(resource -> {
            if (resource.getType() == IResource.FOLDER && resource.getParent() == project
                    && configurations.contains(resource.getName())) {
                return false;
            }
            if (resource.getType() == IResource.FILE && extension.equals(resource.getFileExtension())) {
                sources.add((IFile) resource);
            }
            return true;
        });
        return sources;
    }

    /** Runs the command in the project's folder; its diagnostics become markers. False when it failed. */
    private static boolean run(IProject project, StringBuilder console, String... command) throws CoreException, IOException {
        console.append(String.join(" ", command)).append('\n'); //$NON-NLS-1$
        Process process = new ProcessBuilder(command).directory(project.getLocation().toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException x) {
            process.destroy();
            throw new IOException(x);
        }
        console.append(output);
        boolean errorMarked = false;
        for (String line : output.split("\n")) { //$NON-NLS-1$
            Matcher m = DIAGNOSTIC.matcher(line);
            if (m.matches()) {
                boolean error = !"warning".equals(m.group(3)); //$NON-NLS-1$
                IResource resource = project.findMember(m.group(1));
                mark(resource != null ? resource : project, Integer.parseInt(m.group(2)), m.group(4), error);
                errorMarked |= error;
            }
        }
        if (exitCode != 0 && !errorMarked) {
            mark(project, -1, command[0] + " failed with exit code " + exitCode, true); //$NON-NLS-1$
        }
        return exitCode == 0;
    }

    private static IMarker mark(IResource resource, int line, String message, boolean error) throws CoreException {
        IMarker marker = resource.createMarker(IMarker.PROBLEM);
        marker.setAttribute(IMarker.MESSAGE, message);
        marker.setAttribute(IMarker.SEVERITY, error ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
        if (line > 0) {
            marker.setAttribute(IMarker.LINE_NUMBER, line);
        }
        return marker;
    }

    /** The version of the compiler builds run, or null when it cannot be run. */
    public static synchronized Version getCompilerVersion() {
        if (compilerVersion == null) {
            try {
                Process process = new ProcessBuilder(COMPILER, "-dumpfullversion").redirectErrorStream(true).start(); //$NON-NLS-1$
                String version = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (process.waitFor() == 0) {
                    compilerVersion = new Version(version);
                }
            } catch (IOException | InterruptedException x) {
                return null;
            }
        }
        return compilerVersion;
    }
}
