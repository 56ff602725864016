// Stand-in for the host IDE's reader of the resource-explorer breadcrumb file: path tokens and their locations.
package com.ti.common.project.core.internal.resexplorer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class ResourceExplorerBreadcrumbFileReader {

    public static final ResourceExplorerBreadcrumbFileReader INSTANCE = new ResourceExplorerBreadcrumbFileReader();

    protected ResourceExplorerBreadcrumbFileReader() {
    }

    public Map<String, IPath> getTokensToLocations() {
        return new LinkedHashMap<String, IPath>();
    }
}
