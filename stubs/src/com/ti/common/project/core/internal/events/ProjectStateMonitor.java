// Stand-in for the host IDE's project state events: the monitor that keeps project state listeners and the project core model.
package com.ti.common.project.core.internal.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

public final class ProjectStateMonitor {

    public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();

    private final List<AProjectStateAdapter> listeners = new CopyOnWriteArrayList<>();

    private ProjectStateMonitor() {
    }

    public void addListener(AProjectStateAdapter listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AProjectStateAdapter listener) {
        listeners.remove(listener);
    }

    public void updateProjectCoreModel(IProject project, IConfiguration configuration) {
    }
}
