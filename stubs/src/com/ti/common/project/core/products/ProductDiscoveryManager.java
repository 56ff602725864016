// Stand-in for the host IDE's product discovery: search-path, discovered products, install of missing ones.
package com.ti.common.project.core.products;

import com.ti.common.project.core.internal.tools.ADiscoveryManager;
import com.ti.common.project.core.products.reader.ProductDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProductDiscoveryManager extends ADiscoveryManager {

    public static final ProductDiscoveryManager INSTANCE = new ProductDiscoveryManager();

    protected ProductDiscoveryManager() {
    }

    public List<ProductDescriptor> getAllDiscoveredProductDescriptors() {
        return new ArrayList<ProductDescriptor>();
    }

    public void rediscover(IProgressMonitor monitor, boolean force) {
    }

    /** Sets a search-path used for the current session only, in addition to the persistent one. */
    public void setTransientProductDiscoverySearchPath(Collection<File> searchPath) {
    }

    public List<File> getProductDiscoverySearchPath(boolean unexpanded) {
        return new ArrayList<File>();
    }

    /** Maps each missing product that can be found on disk to its directory; unresolved ones are left out. */
    public Map<ProductReference, File> resolveMissingProducts(Set<ProductReference> missingProducts) {
        return new LinkedHashMap<ProductReference, File>();
    }

    /** Installs the products at the given locations; returns true when a restart is needed. */
    public boolean install(Collection<IPath> locations, IProgressMonitor monitor) throws CoreException {
        return false;
    }
}
