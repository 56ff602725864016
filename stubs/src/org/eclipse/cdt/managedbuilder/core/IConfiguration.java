// Stand-in for Eclipse CDT's managed-build configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IConfiguration {

    IToolChain getToolChain();

    /** The resource settings for the given project-relative path; exactPath=false falls back to the nearest parent. */
    IResourceInfo getResourceInfo(IPath path, boolean exactPath);
}
