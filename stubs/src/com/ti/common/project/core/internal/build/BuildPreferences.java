// Stand-in for the host IDE's global (workspace-wide) build preferences.
//
// Setting: the workbench preference "productSourceLookupPath" of the node "com.ti.common.project.core"
// (instance scope, or a default given by a plugin_customization.ini) lists the folders of the product
// source lookup-path, File.pathSeparator between them.
package com.ti.common.project.core.internal.build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class BuildPreferences {

    private static final String PREFERENCES_NODE = "com.ti.common.project.core"; //$NON-NLS-1$
    private static final String PRODUCT_SOURCE_LOOKUP_PATH = "productSourceLookupPath"; //$NON-NLS-1$

    public static final BuildPreferences INSTANCE = new BuildPreferences();

    protected BuildPreferences() {
    }

    public List<IPath> getProductSourceLookupPath() {
        List<IPath> lookupPath = new ArrayList<IPath>();
        String value = Platform.getPreferencesService().getString(PREFERENCES_NODE, PRODUCT_SOURCE_LOOKUP_PATH, "", null); //$NON-NLS-1$
        for (String folder : value.split(File.pathSeparator)) {
            if (!folder.isEmpty()) {
                lookupPath.add(Path.fromOSString(folder));
            }
        }
        return lookupPath;
    }
}
