// Stand-in for the host IDE's debug launcher: starts a debug session for the selected project.
package com.ti.ccstudio.debug.ui.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;

public class CCSLauncher {

    /** Launches a debug session for the project (or program) in the selection. */
    public static void launch(IStructuredSelection selection) throws CoreException {
    }
}
