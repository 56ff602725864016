// Stand-in for the host IDE's settings of a system project (a project grouping the per-core projects of one system).
package com.ti.ccstudio.project.core.internal.settings;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class SystemProjectSettings {

    /** Name of the system-definition file at the root of a system project. */
    private static final String SYSTEM_FILE = "system.xml"; //$NON-NLS-1$

    /** The system-definition file of the given system project, or null. */
    public static IFile findSystemFile(IProject systemProject) {
        IFile file = systemProject.getFile(SYSTEM_FILE);
        return file.exists() ? file : null;
    }
}
