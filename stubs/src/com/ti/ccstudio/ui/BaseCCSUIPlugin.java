// Stand-in for the host IDE's UI plug-in base class: an AbstractUIPlugin whose start/stop call
// singletonInit/singletonDispose, with status and log helpers.
package com.ti.ccstudio.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public abstract class BaseCCSUIPlugin extends AbstractUIPlugin {

    protected abstract void singletonInit();

    protected abstract void singletonDispose();

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        singletonDispose();
        super.stop(context);
    }

    public IStatus doCreateStatus(int severity, int code, String msg, Throwable t) {
        return new Status(severity, getBundle().getSymbolicName(), code, msg == null ? "" : msg, t); //$NON-NLS-1$
    }

    public void doLog(IStatus status) {
        getLog().log(status);
    }

    public void doLog(Throwable t) {
        doLog(t.getLocalizedMessage(), t);
    }

    public void doLog(String message, Throwable t) {
        doLog(doCreateStatus(t == null ? IStatus.INFO : IStatus.ERROR, 0, message, t));
    }
}
