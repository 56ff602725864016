// Stand-in for the host IDE's project-creation service.
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.File;
import java.net.URI;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProjectCreator {

    public static final ProjectCreator INSTANCE = new ProjectCreator();

    /** What to create: a new CCS project, either from scratch or from a .projectspec file. */
    public static class CCSProjectCreationCommand {

        public final File projectSpecFile;
        public final String projectName;
        public final Device device;

        public String deviceId;
        public SystemSetupWriter.SetupItem connection;
        /** Location of the new project; null for the default location in the workspace. */
        public IPath location;
        public ICommonTypes.ToolChain toolChain;

        /** Creates the project named by the .projectspec file. */
        public CCSProjectCreationCommand(File projectSpecFile, Device device) {
            this(projectSpecFile, null, device);
        }

        /** Creates the project from the .projectspec file, with the given name (null: the file's). */
        public CCSProjectCreationCommand(File projectSpecFile, String projectName, Device device) {
            this.projectSpecFile = projectSpecFile;
            this.projectName = projectName;
            this.device = device;
        }

        /** Creates a new project from scratch. */
        public CCSProjectCreationCommand(String projectName, Device device) {
            this(null, projectName, device);
        }

        /** Adds a file to copy into the new project. */
        public void copyFile(URI location, IPath targetFolder, String targetName) {
        }
    }

    public IProject createCCSProject(CCSProjectCreationCommand cmd, CommonServiceCallback callback,
            IProgressMonitor monitor) throws CoreException {
        return null;
    }
}
