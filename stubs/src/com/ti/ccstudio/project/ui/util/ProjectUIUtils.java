// Stand-in for the host IDE's project UI helpers: revealing resources and finding the context project.
package com.ti.ccstudio.project.ui.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ProjectUIUtils {

    private ProjectUIUtils() {
    }

    /** Selects and reveals the resource in the project explorer, then runs the optional completion callback. */
    public static void selectAndReveal(IResource resource, Runnable done) {
        selectAndReveal(resource, false, done);
    }

    /** As above; force reveals even when the explorer is not the active view. */
    public static void selectAndReveal(IResource resource, boolean force, Runnable done) {
        if (done != null) {
            done.run();
        }
    }

    /** The project selected (or whose resource is being edited) in the IDE; null when there is none. */
    public static IProject findContextProject() {
        return null;
    }
}
