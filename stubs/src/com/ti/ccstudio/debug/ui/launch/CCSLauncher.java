// Stand-in for the host IDE's debug launcher: starts a debug session for the selected project. The debugger
// and the board are hardware, not to be had: a session is a job "Debug <project>", shown in the Progress view,
// that holds the configuration's program for the project's device and connection until the user stops it.
package com.ti.ccstudio.debug.ui.launch;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;

public class CCSLauncher {

    /** Launches a debug session for the project (or program) in the selection. */
    public static void launch(IStructuredSelection selection) throws CoreException {
        for (Object element : selection.toList()) {
            IProject project = Adapters.adapt(element, IProject.class);
            IConfiguration configuration = project == null ? null : CTIProjectCoreUtils.getActiveBuildConfiguration(project);
            if (configuration == null) {
                continue;
            }
            Device device = ProjectCoreUtils.getDevice(configuration);
            SystemSetupWriter.SetupItem connection = ProjectCoreUtils.getConnection(project);
            String session = CTIProjectCoreUtils.getBuildArtifactLocation(project) + " on " //$NON-NLS-1$
                + (device == null ? "?" : device.getName()) + " via " + (connection == null ? "?" : connection.name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            Job job = new Job("Debug " + project.getName()) { //$NON-NLS-1$
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    monitor.beginTask(session, IProgressMonitor.UNKNOWN);
                    while (!monitor.isCanceled()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException x) {
                            break;
                        }
                    }
                    return Status.OK_STATUS;
                }

                @Override
                public boolean belongsTo(Object family) {
                    return family == CCSLauncher.class;
                }
            };
            job.schedule();
        }
    }
}
