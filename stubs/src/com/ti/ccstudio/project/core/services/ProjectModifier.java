// Stand-in for the host IDE's project-modification service.
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProjectModifier {

    public static final ProjectModifier INSTANCE = new ProjectModifier();

    /** What to change in an existing CCS project; null fields are left unchanged. */
    public static class CCSProjectModificationCommand {

        public final IProject project;
        public Device device;
        public SystemSetupReader.Cpu deviceCore;

        public CCSProjectModificationCommand(IProject project) {
            this.project = project;
        }
    }

    public void modifyCCSProject(CCSProjectModificationCommand cmd, CommonServiceCallback callback,
            IProgressMonitor monitor) throws CoreException {
    }
}
