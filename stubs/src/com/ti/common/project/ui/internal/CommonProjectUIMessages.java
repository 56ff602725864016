// Stand-in for the host IDE's common project UI messages (NLS bundle, texts in messages.properties).
package com.ti.common.project.ui.internal;

import org.eclipse.osgi.util.NLS;

public class CommonProjectUIMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ti.common.project.ui.internal.messages"; //$NON-NLS-1$

    public static String summaryDialog_title;
    public static String summaryDialog_msg_projectCreation;
    public static String summaryDialog_msg_projectImport;
    public static String summaryDialog_msg_projectBuild;
    public static String summaryDialog_msg_projectModification;

    static {
        NLS.initializeMessages(BUNDLE_NAME, CommonProjectUIMessages.class);
    }

    private CommonProjectUIMessages() {
    }
}
