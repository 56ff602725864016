// Stand-in for the host IDE's provider of the SysConfig tool's output names.
package com.ti.ccstudio.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

public class SysConfigOutputNameProvider {

    /** The folder the SysConfig tool writes its output to; relative paths are relative to the build directory. */
    public static IPath getOutputFolderPath(ITool sysConfigTool) {
        return null;
    }
}
