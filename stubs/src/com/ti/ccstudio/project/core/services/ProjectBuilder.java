// Stand-in for the host IDE's project-build service.
package com.ti.ccstudio.project.core.services;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProjectBuilder {

    public static final ProjectBuilder INSTANCE = new ProjectBuilder();

    /** The compiler builds run: the machine's C compiler (the IDE's own compilers are not to be had). */
    private static final String COMPILER = "gcc"; //$NON-NLS-1$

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
