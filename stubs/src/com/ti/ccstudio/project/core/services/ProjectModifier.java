// Stand-in for the host IDE's project-modification service: changes the device (and core) in the project's
// settings file (CCSProjectSettings); the connection is kept when the new target supports it, else its default.
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProjectModifier {

    public static final ProjectModifier INSTANCE = new ProjectModifier();

    /** Key of the settings file holding the id of the device core the project is built for. */
    private static final String CORE = "core"; //$NON-NLS-1$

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
        CCSProjectSettings settings = CCSProjectSettings.load(cmd.project);
        if (settings == null) {
            callback.handleError("Not a CCS project: {0}", 0, cmd.project.getName()); //$NON-NLS-1$
            return;
        }
        if (cmd.device != null) {
            settings.set(CCSProjectSettings.DEVICE, cmd.device.getId());
            if (cmd.device.isReal()) {
                Target target = ((RealDevice) cmd.device).getTarget();
                String connection = settings.get(CCSProjectSettings.CONNECTION);
                if (connection == null || target.findConnection(connection) == null) {
                    settings.set(CCSProjectSettings.CONNECTION, target.pickDefaultConnection(target.getSupportedConnections()).fileName);
                }
            }
        }
        if (cmd.deviceCore != null) {
            settings.set(CORE, cmd.deviceCore.id);
        }
        settings.save(monitor);
    }
}
