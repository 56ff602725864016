// Stand-in for the host IDE's project core: the SysConfig product, adapted from a product object, with its install location.
package com.ti.ccstudio.project.core.internal.products;

import org.eclipse.core.runtime.IPath;

public class SysConfigProduct {

    public static SysConfigProduct getAdapter(Object product) {
        return product instanceof SysConfigProduct ? (SysConfigProduct) product : null;
    }

    public static IPath getDefaultLocation() {
        return null;
    }

    public IPath getLocation() {
        return null;
    }
}
