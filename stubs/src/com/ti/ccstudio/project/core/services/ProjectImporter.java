// Stand-in for the host IDE's project-import service.
package com.ti.ccstudio.project.core.services;

import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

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
        return null;
    }
}
