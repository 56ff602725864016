// Stand-in for the host IDE's UI service callback: a collecting callback that can show its issues in a dialog.
package com.ti.ccstudio.project.ui.internal.services;

import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

public class CommonUIServiceCallback extends CommonServiceCallback {

    /** Shows the collected issues, under the given message, in an error dialog. Must run on the UI thread. */
    public void openSummaryDialog(String message, Shell shell) {
        // the dialog's reason line is the status' message: each issue on a line of its own
        StringBuilder reasons = new StringBuilder();
        for (IStatus issue : issues) {
            reasons.append(reasons.length() > 0 ? "\n" : "").append(issue.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        MultiStatus status = new MultiStatus(PLUGIN_ID, 0, issues.toArray(new IStatus[0]), reasons.toString(), null);
        ErrorDialog.openError(shell, CommonProjectUIMessages.summaryDialog_title, message, status,
            IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR | IStatus.CANCEL);
    }
}
