// Stand-in for the host IDE's CCS-specific settings of one build configuration.
package com.ti.ccstudio.project.core.internal.settings;

import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;

public class CCSConfigurationSettings {

    private final IConfiguration configuration;

    public CCSConfigurationSettings(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Locations where the sources of the configuration's products are looked up. */
    public List<IPath> getProductSourceLookupPath() {
        return Collections.emptyList();
    }
}
