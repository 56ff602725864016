// Stand-in for the host IDE's project state events: the monitor that keeps project state listeners and the project
// core model. It tells the listeners when a project's settings file (CCSProjectSettings) changes: a new active
// configuration, else a modified one (e.g. by ProjectModifier or CTIProjectCoreUtils.setBuildOption).
package com.ti.common.project.core.internal.events;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.ProjectConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public final class ProjectStateMonitor {

    public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();

    private final List<AProjectStateAdapter> listeners = new CopyOnWriteArrayList<>();
    /** The name of each project's active configuration as last seen. */
    private final Map<IProject, String> activeConfigurations = new ConcurrentHashMap<>();

    private ProjectStateMonitor() {
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this::settingsChanged, IResourceChangeEvent.POST_CHANGE);
    }

    public void addListener(AProjectStateAdapter listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AProjectStateAdapter listener) {
        listeners.remove(listener);
    }

    /** The model is read from the settings file on each use; this notes the project's active configuration. */
    public void updateProjectCoreModel(IProject project, IConfiguration configuration) {
        activeConfigurations.put(project, ((ProjectConfiguration) configuration).getName());
    }

    private void settingsChanged(IResourceChangeEvent event) {
        for (IResourceDelta projectDelta : event.getDelta().getAffectedChildren()) {
            IProject project = (IProject) projectDelta.getResource();
            CCSProjectSettings settings = projectDelta.findMember(new Path(CCSProjectSettings.FILE_NAME)) == null ? null
                : CCSProjectSettings.load(project);
            if (settings == null || settings.getActiveConfiguration() == null) {
                continue;
            }
            ProjectConfiguration active = settings.getActiveConfiguration();
            String previous = activeConfigurations.put(project, active.getName());
            try {
                for (AProjectStateAdapter listener : listeners) {
                    if (previous != null && !previous.equals(active.getName())) {
                        listener.onActiveConfigurationChanged(() -> project, active, settings.getConfiguration(previous));
                    } else {
                        listener.onConfigurationModified(() -> project, active);
                    }
                }
            } catch (CoreException x) {
                Platform.getLog(ProjectStateMonitor.class).log(x.getStatus());
            }
        }
    }
}
