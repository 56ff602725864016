// Stand-in for the host IDE's project-import service: the Eclipse project in a folder (one holding .project) is
// copied into the workspace or into an outside folder, or else taken where it is, and opened.
package com.ti.ccstudio.project.core.services;

import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ProjectImporter {

    public static final ProjectImporter INSTANCE = new ProjectImporter();

    /** What to import: the project at a location, and where to copy it. */
    public static class ProjectImportCommand {

        public final IPath location;
        public boolean copyIntoWorkspace;
        /** Location outside the workspace to copy the project into; null for none. */
        public IPath copyIntoExternalLocation;
        public boolean autoImportReferencedProjects;

        public ProjectImportCommand(IPath location) {
            this.location = location;
        }
    }

    public IProject importProject(ProjectImportCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        if (!cmd.location.append(IProjectDescription.DESCRIPTION_FILE_NAME).toFile().isFile()) {
            callback.handleError("No project found at {0}", 0, cmd.location); //$NON-NLS-1$
            return null;
        }
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProjectDescription description = workspace.loadProjectDescription(cmd.location.append(IProjectDescription.DESCRIPTION_FILE_NAME));
        IProject project = workspace.getRoot().getProject(description.getName());
        if (project.exists()) {
            callback.handleError("A project named ''{0}'' already exists in the workspace", 0, project.getName()); //$NON-NLS-1$
            return null;
        }
        IPath location = cmd.location;
        if (cmd.copyIntoExternalLocation != null) {
            location = cmd.copyIntoExternalLocation;
        } else if (cmd.copyIntoWorkspace) {
            location = workspace.getRoot().getLocation().append(project.getName());
        }
        if (!location.equals(cmd.location)) {
            if (location.toFile().exists()) {
                callback.handleError("The folder {0} already exists", 0, location); //$NON-NLS-1$
                return null;
            }
            copyTree(cmd.location, location);
        }
        // A project folder right under the workspace folder takes the default location.
        description.setLocation(workspace.getRoot().getLocation().append(project.getName()).equals(location) ? null : location);
        workspace.run(m -> {
            project.create(description, m);
            project.open(m);
        }, monitor);
        return project;
    }

    private static void copyTree(IPath from, IPath to) throws CoreException {
        to.toFile().getParentFile().mkdirs();
        try (Stream<java.nio.file.Path> files = Files.walk(from.toFile().toPath())) {
            files.forEach(source -> {
                try {
                    Files.copy(source, to.toFile().toPath().resolve(from.toFile().toPath().relativize(source)),
                        StandardCopyOption.COPY_ATTRIBUTES);
                } catch (IOException x) {
                    throw new UncheckedIOException(x);
                }
            });
        } catch (IOException | UncheckedIOException x) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ti.ccstudio.project.core", x.getMessage(), x)); //$NON-NLS-1$
        }
    }
}
