// Stand-in for the host IDE's reader of the resource-explorer breadcrumb file: path tokens and their locations.
// The tokens come from a setting: the Java-properties file (token=location lines) that the system property
// "ccs.tokens.file" names, and the system property "ti-rex-content" (e.g. -Dti-rex-content=<folder>).
package com.ti.common.project.core.internal.resexplorer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class ResourceExplorerBreadcrumbFileReader {

    public static final ResourceExplorerBreadcrumbFileReader INSTANCE = new ResourceExplorerBreadcrumbFileReader();

    private static final String TOKENS_FILE = "ccs.tokens.file"; //$NON-NLS-1$
    private static final String TI_REX_CONTENT = "ti-rex-content"; //$NON-NLS-1$

    protected ResourceExplorerBreadcrumbFileReader() {
    }

    public Map<String, IPath> getTokensToLocations() {
        Map<String, IPath> tokens = new LinkedHashMap<String, IPath>();
        String file = System.getProperty(TOKENS_FILE);
        if (file != null) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException x) {
                Platform.getLog(getClass()).warn("Cannot read the path tokens file " + file + ": " + x); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (String token : properties.stringPropertyNames()) {
                tokens.put(token, Path.fromOSString(properties.getProperty(token)));
            }
        }
        if (System.getProperty(TI_REX_CONTENT) != null) {
            tokens.put(TI_REX_CONTENT, Path.fromOSString(System.getProperty(TI_REX_CONTENT)));
        }
        return tokens;
    }
}
