// Stand-in for the host IDE's project state events: a listener whose notifications do nothing until overridden.
package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.CoreException;

public abstract class AProjectStateAdapter {

    public void onConfigurationModified(ICProjectDescription project,
            ICConfigurationDescription configuration) throws CoreException {
    }

    public void onActiveConfigurationChanged(ICProjectDescription project,
            ICConfigurationDescription newActiveConfiguration,
            ICConfigurationDescription previousActiveConfiguration) throws CoreException {
    }
}
