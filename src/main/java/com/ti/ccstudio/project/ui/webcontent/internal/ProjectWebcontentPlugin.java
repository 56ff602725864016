/*
 * Plug-in activator that keeps its running instance in a static field between singletonInit and
 * singletonDispose, and exposes static helpers that forward status creation and logging to that
 * instance.
 */
package com.ti.ccstudio.project.ui.webcontent.internal;

import com.ti.ccstudio.ui.BaseCCSUIPlugin;

import org.eclipse.core.runtime.IStatus;

public class ProjectWebcontentPlugin extends BaseCCSUIPlugin {

    public static final String PLUGIN_ID = "com.ti.ccstudio.project.ui.webcontent";

    /**
     * Null before the base class calls singletonInit and again after singletonDispose; each static
     * helper below dereferences it, so they work only while the plug-in is active.
     */
    private static ProjectWebcontentPlugin plugin = null;
    
    public static ProjectWebcontentPlugin getDefault() {
        return plugin;
    }
    
    @Override
    protected void singletonInit() {
        plugin = this;
    }

    @Override
    protected void singletonDispose() {
        plugin = null;
    }

    public static IStatus createStatus(int severity, int code, String msg, Throwable t) {
        return getDefault().doCreateStatus(severity, code, msg, t);
    }

    public static void log(IStatus status) {
        getDefault().doLog(status);
    }
    
    public static void log(Throwable t) {
        getDefault().doLog(t);
    }
    
    public static void log(String message, Throwable t) {
        getDefault().doLog(message, t);
    }
}
