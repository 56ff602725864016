// Stand-in for the host IDE's CCS-specific settings of one build configuration, read from the project's
// settings file (CCSProjectSettings).
package com.ti.ccstudio.project.core.internal.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CCSConfigurationSettings {

    private final IConfiguration configuration;

    public CCSConfigurationSettings(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Locations where the sources of the configuration's products are looked up. */
    public List<IPath> getProductSourceLookupPath() {
        List<IPath> lookupPath = new ArrayList<IPath>();
        String value = configuration instanceof ProjectConfiguration
            ? ((ProjectConfiguration) configuration).get(CCSProjectSettings.PRODUCT_SOURCE_LOOKUP_PATH) : null;
        if (value != null) {
            for (String location : value.split(File.pathSeparator)) {
                if (!location.isEmpty()) {
                    lookupPath.add(Path.fromOSString(location));
                }
            }
        }
        return lookupPath;
    }
}
