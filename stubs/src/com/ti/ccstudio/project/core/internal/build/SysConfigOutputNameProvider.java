// Stand-in for the host IDE's provider of the SysConfig tool's output names.
package com.ti.ccstudio.project.core.internal.build;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class SysConfigOutputNameProvider {

    /** The tool's default output folder, in the build directory. */
    private static final String DEFAULT_OUTPUT_FOLDER = "syscfg"; //$NON-NLS-1$

    /** The folder the SysConfig tool writes its output to (its OUTPUT_DIR option, else "syscfg"); relative paths are relative to the build directory. */
    public static IPath getOutputFolderPath(ITool sysConfigTool) {
        String folder = CTIProjectCoreUtils.getOptionByTag(sysConfigTool, "OUTPUT_DIR").getStringValue(); //$NON-NLS-1$
        return new Path(folder.isEmpty() ? DEFAULT_OUTPUT_FOLDER : folder);
    }
}
