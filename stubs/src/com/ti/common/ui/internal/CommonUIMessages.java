// Stand-in for the host IDE's common UI messages (NLS bundle, texts in messages.properties).
package com.ti.common.ui.internal;

import org.eclipse.osgi.util.NLS;

public class CommonUIMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ti.common.ui.internal.messages"; //$NON-NLS-1$

    public static String messageBox_errorTitle;
    public static String btnBrowse_label;

    static {
        NLS.initializeMessages(BUNDLE_NAME, CommonUIMessages.class);
    }

    private CommonUIMessages() {
    }
}
