// Stand-in for the host IDE's service callback: collects the issues (IStatus) reported by a project service.
package com.ti.common.project.core.services;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class CommonServiceCallback {

    protected static final String PLUGIN_ID = "com.ti.common.project.core"; //$NON-NLS-1$

    /** Issues reported so far, in order; each is an IStatus. */
    public final List<IStatus> issues = new CopyOnWriteArrayList<IStatus>();

    /**
     * Adds an ERROR status. A Throwable among the args becomes the status' exception; the other
     * args, if any, are bound into the message's {0}, {1}, ... placeholders.
     */
    public void handleError(String message, int code, Object... args) {
        Throwable exception = null;
        List<Object> bindings = new ArrayList<Object>();
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable && exception == null) {
                    exception = (Throwable) arg;
                } else {
                    bindings.add(arg);
                }
            }
        }
        if (message == null) {
            message = exception != null ? String.valueOf(exception) : ""; //$NON-NLS-1$
        } else if (!bindings.isEmpty()) {
            message = NLS.bind(message, bindings.toArray());
        }
        issues.add(new Status(IStatus.ERROR, PLUGIN_ID, code, message, exception));
    }

    public boolean hasErrors() {
        for (IStatus issue : issues) {
            if (issue.matches(IStatus.ERROR)) {
                return true;
            }
        }
        return false;
    }

    /** A MultiStatus holding all issues; its severity is the highest among them (OK when none). */
    public MultiStatus getMultiStatus() {
        return new MultiStatus(PLUGIN_ID, 0, issues.toArray(new IStatus[0]), "Summary", null); //$NON-NLS-1$
    }
}
