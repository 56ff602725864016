// Stand-in for the host IDE's store of a CCS project's settings: one Java-properties file at the project root.
// A project is a CCS project when it holds this file. Keys (lists are comma-separated):
//
//   device=<device id>                            (see com.ti.ccstudio.devicemodel.Device)
//   connection=<connection file name>             (a connection of the device's target)
//   toolChain=TI|GNU
//   codegenVersion=<major.minor.micro[.qualifier]>  compiler version the project asks for
//   products=<id>[:<version>],...                 product references (required products)
//   productSourceLookupPath=<dir><path separator><dir>...
//   configurations=<name>,...                     build configurations
//   activeConfiguration=<name>
//   configuration.<name>.<key>=<value>            a value of one configuration; where a configuration has
//                                                 none, the project-wide <key> above applies. Room for, e.g.,
//                                                 configuration.Debug.tool.<tool base id>.<option tag>=<value>
//                                                 and configuration.Debug.env.<NAME>=<value>.
//
// A configuration builds into the folder "<project>/<configuration name>" (ProjectConfiguration).
package com.ti.ccstudio.project.core.internal.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CCSProjectSettings {

    public static final String FILE_NAME = ".ccsproject.properties"; //$NON-NLS-1$

    public static final String DEVICE = "device"; //$NON-NLS-1$
    public static final String CONNECTION = "connection"; //$NON-NLS-1$
    public static final String TOOL_CHAIN = "toolChain"; //$NON-NLS-1$
    public static final String CODEGEN_VERSION = "codegenVersion"; //$NON-NLS-1$
    public static final String PRODUCTS = "products"; //$NON-NLS-1$
    public static final String PRODUCT_SOURCE_LOOKUP_PATH = "productSourceLookupPath"; //$NON-NLS-1$
    public static final String CONFIGURATIONS = "configurations"; //$NON-NLS-1$
    public static final String ACTIVE_CONFIGURATION = "activeConfiguration"; //$NON-NLS-1$
    private static final String CONFIGURATION_PREFIX = "configuration."; //$NON-NLS-1$

    private final IProject project;
    private final Properties values = new Properties();

    private CCSProjectSettings(IProject project) {
        this.project = project;
    }

    /** Settings for a new project, empty until set and saved. */
    public static CCSProjectSettings create(IProject project) {
        return new CCSProjectSettings(project);
    }

    /** The settings of the project as last saved, or null when it is not an open CCS project. */
    public static CCSProjectSettings load(IProject project) {
        if (project == null || !project.isOpen() || project.getLocation() == null) {
            return null;
        }
        File file = project.getLocation().append(FILE_NAME).toFile();
        if (!file.isFile()) {
            return null;
        }
        CCSProjectSettings settings = new CCSProjectSettings(project);
        try (InputStream in = new FileInputStream(file)) {
            settings.values.load(in);
        } catch (IOException x) {
            return null;
        }
        return settings;
    }

    /** The project-wide value of the key, or null. */
    public String get(String key) {
        return values.getProperty(key);
    }

    /** Sets (or, for null, removes) the project-wide value of the key. */
    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    /** The configuration's value of the key, else the project-wide one, else null. */
    public String get(String configuration, String key) {
        return values.getProperty(CONFIGURATION_PREFIX + configuration + '.' + key, get(key));
    }

    /** Sets (or, for null, removes) the configuration's own value of the key. */
    public void set(String configuration, String key, String value) {
        set(CONFIGURATION_PREFIX + configuration + '.' + key, value);
    }

    /** The comma-separated items of the value, empty when there is none. */
    public static List<String> split(String value) {
        List<String> list = new ArrayList<String>();
        if (value != null) {
            for (String item : Arrays.asList(value.split(","))) { //$NON-NLS-1$
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    public List<String> getConfigurationNames() {
        return split(get(CONFIGURATIONS));
    }

    /** The configuration with the given name, or null when the project has none of that name. */
    public ProjectConfiguration getConfiguration(String name) {
        return getConfigurationNames().contains(name) ? new ProjectConfiguration(project, name) : null;
    }

    /** The active configuration, else the first one, else null. */
    public ProjectConfiguration getActiveConfiguration() {
        ProjectConfiguration active = getConfiguration(get(ACTIVE_CONFIGURATION));
        if (active == null && !getConfigurationNames().isEmpty()) {
            active = getConfiguration(getConfigurationNames().get(0));
        }
        return active;
    }

    /** Writes the settings to the project's settings file. */
    public void save(IProgressMonitor monitor) throws CoreException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            values.store(out, "CCS project settings (stand-in)"); //$NON-NLS-1$
        } catch (IOException x) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ti.ccstudio.project.core", x.getMessage(), x)); //$NON-NLS-1$
        }
        IFile file = project.getFile(FILE_NAME);
        if (file.exists()) {
            file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, monitor);
        } else {
            file.create(new ByteArrayInputStream(out.toByteArray()), true, monitor);
        }
    }
}
