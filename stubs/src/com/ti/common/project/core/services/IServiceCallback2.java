// Stand-in for the host IDE's service-callback extension that collects required products found missing.
package com.ti.common.project.core.services;

import com.ti.common.project.core.products.ProductReference;

import java.util.Set;

public interface IServiceCallback2 {

    void addMissingRequiredProduct(ProductReference product);

    boolean hasMissingRequiredProducts();

    Set<ProductReference> getMissingRequiredProducts();
}
