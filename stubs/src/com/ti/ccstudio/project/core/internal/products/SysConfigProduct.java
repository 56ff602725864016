// Stand-in for the host IDE's project core: the SysConfig product, adapted from a product object, with its install location.
// The default location is the setting (system property) "sysconfig.location", else the stand-in web app packed
// in this bundle (sysconfig/, with dist/index.html), extracted.
package com.ti.ccstudio.project.core.internal.products;

import com.ti.common.project.core.products.reader.ProductDescriptor;

import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.FrameworkUtil;

public class SysConfigProduct {

    private final IPath location;

    private SysConfigProduct(IPath location) {
        this.location = location;
    }

    /** The SysConfig product a discovered product descriptor with the id "sysconfig" stands for, else null. */
    public static SysConfigProduct getAdapter(Object product) {
        if (product instanceof ProductDescriptor && "sysconfig".equals(((ProductDescriptor) product).id)) { //$NON-NLS-1$
            return new SysConfigProduct(((ProductDescriptor) product).location);
        }
        return null;
    }

    public static IPath getDefaultLocation() {
        String setting = System.getProperty("sysconfig.location"); //$NON-NLS-1$
        if (setting != null) {
            return new Path(setting);
        }
        try {
            return new Path(FileLocator.toFileURL(FrameworkUtil.getBundle(SysConfigProduct.class).getEntry("sysconfig/")) //$NON-NLS-1$
                .getPath()).removeTrailingSeparator();
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
    }

    public IPath getLocation() {
        return location;
    }
}
