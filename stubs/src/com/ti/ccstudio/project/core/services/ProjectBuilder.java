// Stand-in for the host IDE's project-build service.
package com.ti.ccstudio.project.core.services;

import com.ti.common.project.core.services.CommonServiceCallback;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProjectBuilder {

    public static final ProjectBuilder INSTANCE = new ProjectBuilder();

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
    }
}
