// Stand-in for the host IDE's settings of a system project (a project grouping the per-core projects of one system).
package com.ti.ccstudio.project.core.internal.settings;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class SystemProjectSettings {

    /** The system-definition file of the given system project, or null. */
    public static IFile findSystemFile(IProject systemProject) {
        return null;
    }
}
