// Stand-in for the host IDE's project UI messages (NLS bundle, texts in messages.properties).
package com.ti.ccstudio.project.ui.internal;

import org.eclipse.osgi.util.NLS;

public class ProjectUIMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ti.ccstudio.project.ui.internal.messages"; //$NON-NLS-1$

    public static String resourceExplorerProjectDelegate_locationSelectionDialog_title;
    public static String resourceExplorerProjectDelegate_locationSelectionDialog_radSaveIntoWorkspace;
    public static String resourceExplorerProjectDelegate_locationSelectionDialog_radSpecifyLocation;

    static {
        NLS.initializeMessages(BUNDLE_NAME, ProjectUIMessages.class);
    }

    private ProjectUIMessages() {
    }
}
