// Stand-in for the host IDE's reference to a product by id and version (e.g. a product a project requires).
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.reader.ProductDescriptor;

import java.util.Objects;

public class ProductReference {

    public final String id;
    public final Version version;

    public ProductReference(String id, Version version) {
        this.id = id;
        this.version = version;
    }

    /** The discovered product this reference resolves to, or null when none is discovered. */
    public ProductDescriptor getProduct() {
        for (ProductDescriptor product : ProductDiscoveryManager.INSTANCE.getAllDiscoveredProductDescriptors()) {
            if (Objects.equals(id, product.id) && (version == null || version.equals(product.version))) {
                return product;
            }
        }
        return null;
    }

    public String getProductTypeDisplayName() {
        return id;
    }

    /** Returns "id version", or just the id when there is no version. */
    public String toDisplayString() {
        return version != null ? id + " " + version.toDisplayString() : String.valueOf(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProductReference)) {
            return false;
        }
        ProductReference other = (ProductReference) obj;
        return Objects.equals(id, other.id) && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }

    @Override
    public String toString() {
        return toDisplayString();
    }
}
