// Stand-in for the host IDE's global (workspace-wide) build preferences.
package com.ti.common.project.core.internal.build;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class BuildPreferences {

    public static final BuildPreferences INSTANCE = new BuildPreferences();

    protected BuildPreferences() {
    }

    public List<IPath> getProductSourceLookupPath() {
        return new ArrayList<IPath>();
    }
}
