// Stand-in for the host IDE's core plug-in: the activator of the stand-in bundle, giving the IDE
// services (the product version is this bundle's, the install location the Eclipse install area) and
// content-type checks by file name.
package com.ti.common.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.content.IContentType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class CommonCorePlugin extends Plugin {

    private static CommonCorePlugin plugin;

    public static CommonCorePlugin getDefault() {
        return plugin;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public IIDEServices getIDEServices() {
        return new IIDEServices() {
            @Override
            public Version getVersion() {
                return getBundle().getVersion();
            }

            @Override
            public IPath getInstallLocation() {
                return new Path(new java.io.File(Platform.getInstallLocation().getURL().getPath()).getAbsolutePath());
            }
        };
    }

    public static boolean isFileOfContentType(String fileName, String contentTypeId) {
        IContentType contentType = Platform.getContentTypeManager().getContentType(contentTypeId);
        return contentType != null && contentType.isAssociatedWith(fileName);
    }
}
