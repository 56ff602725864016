// Stand-in for Eclipse CDT's managed-build configuration of a CCS project: one configuration named in the
// project's settings file (CCSProjectSettings), read back from it on each use.
package com.ti.ccstudio.project.core.internal.settings;

import java.util.Objects;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class ProjectConfiguration implements IConfiguration, ICConfigurationDescription {

    private final IProject project;
    private final String name;

    ProjectConfiguration(IProject project, String name) {
        this.project = project;
        this.name = name;
    }

    public IProject getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    /** The project's settings as last saved, or null when the project is gone or no longer a CCS project. */
    public CCSProjectSettings getSettings() {
        return CCSProjectSettings.load(project);
    }

    /** This configuration's value of the key (else the project-wide one), or null. */
    public String get(String key) {
        CCSProjectSettings settings = getSettings();
        return settings == null ? null : settings.get(name, key);
    }

    /** The folder the configuration builds into: "<project>/<configuration name>". */
    public IFolder getBuildFolder() {
        return project.getFolder(name);
    }

    /** The program the configuration builds: "<project>/<configuration name>/<project name>.out". */
    public IPath getBuildArtifactLocation() {
        return getBuildFolder().getLocation().append(project.getName() + ".out"); //$NON-NLS-1$
    }

    @Override
    public IToolChain getToolChain() {
        return new ProjectTool.ToolChain(this);
    }

    @Override
    public IResourceInfo getResourceInfo(IPath path, boolean exactPath) {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProjectConfiguration && project.equals(((ProjectConfiguration) obj).project)
            && name.equals(((ProjectConfiguration) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(project, name);
    }

    @Override
    public String toString() {
        return project.getName() + '/' + name;
    }
}
