// Stand-in for the host IDE's project core: its message strings.
package com.ti.ccstudio.project.core.internal;

import org.eclipse.osgi.util.NLS;

public class ProjectCoreMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ti.ccstudio.project.core.internal.messages"; //$NON-NLS-1$

    public static String makefileGenerator_msg_productDeleted;

    static {
        NLS.initializeMessages(BUNDLE_NAME, ProjectCoreMessages.class);
    }

    private ProjectCoreMessages() {
    }
}
