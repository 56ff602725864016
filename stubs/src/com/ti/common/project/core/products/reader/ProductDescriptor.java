// Stand-in for the host IDE's descriptor of a discovered product (as read from its product descriptor file,
// see ProductDiscoveryManager).
package com.ti.common.project.core.products.reader;

import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;

public class ProductDescriptor {

    /** How the product is packaged. */
    public enum ProductStyle {
        STANDARD,
        LEGACY
    }

    /** Whether the product is installed in the IDE or only found on the discovery search-path. */
    public enum ProductStatus {
        INSTALLED,
        NOT_INSTALLED
    }

    public final String id;
    public final String name;
    public final Version version;
    public final IPath location;
    public final ProductStyle style;
    public final ProductStatus status;

    public ProductDescriptor(String id, String name, Version version, IPath location, ProductStyle style,
            ProductStatus status) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.location = location;
        this.style = style;
        this.status = status;
    }
}
