// Stand-in for Eclipse CDT's managed-build tool.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface ITool {

    ITool getSuperClass();

    /** The command-line flags of this tool, for the given input and output files (both may be null). */
    String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation);
}
