// Stand-in for the host IDE's writer of system-project settings.
package com.ti.ccstudio.project.core.internal.settings;

import com.ti.ccstudio.system.setup.SystemSetupReader;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SystemProjectSettingsWriter {

    /** Rewrites the system file so that each configuration refers to its new core. */
    public static void migrateSystemFile(IFile systemFile, Map<IConfiguration, SystemSetupReader.Cpu> configurationsToCores,
            IProgressMonitor monitor) throws CoreException {
    }
}
