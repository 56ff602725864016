// Stand-in for the host IDE's product discovery: search-path, discovered products, install of missing ones.
//
// Setting: the system property "ccs.products.path" lists the folders of the product search-path
// (File.pathSeparator between them); setTransientProductDiscoverySearchPath adds more for the session.
// The search-path is expanded 3 levels deep: each of its folders, their sub-folders and those
// sub-folders' sub-folders. A product is a folder of the expanded search-path that holds a
// "product.properties" file:
//   id=<id>   name=<name>   version=<major.minor.micro[.qualifier]>   style=<standard or legacy, default standard>
//   restartRequired=<true when installing it needs a restart of the IDE, default false>
// A product is installed once install() has been called with its folder; the installed folders are
// remembered in "installed-products.txt" in the stand-in bundle's state location.
package com.ti.common.project.core.products;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.tools.ADiscoveryManager;
import com.ti.common.project.core.products.reader.ProductDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class ProductDiscoveryManager extends ADiscoveryManager {

    private static final String SEARCH_PATH_PROPERTY = "ccs.products.path"; //$NON-NLS-1$

    private static final String DESCRIPTOR_FILE = "product.properties"; //$NON-NLS-1$
    private static final String INSTALLED_FILE = "installed-products.txt"; //$NON-NLS-1$
    private static final int SEARCH_PATH_DEPTH = 3;

    public static final ProductDiscoveryManager INSTANCE = new ProductDiscoveryManager();

    private List<File> transientSearchPath = new ArrayList<File>();
    /** The products found by the last scan; null until the first one. */
    private List<ProductDescriptor> discovered;

    protected ProductDiscoveryManager() {
    }

    public List<ProductDescriptor> getAllDiscoveredProductDescriptors() {
        rediscover(null, false);
        synchronized (this) {
            return new ArrayList<ProductDescriptor>(discovered);
        }
    }

    /**
     * Scans the search-path (force=false: only when it has not been scanned yet) and calls every
     * listener's itemsChanged when the products found differ from those known before.
     */
    public void rediscover(IProgressMonitor monitor, boolean force) {
        boolean changed;
        synchronized (this) {
            if (discovered != null && !force) {
                return;
            }
            List<ProductDescriptor> found = scan();
            changed = !describe(found).equals(describe(discovered != null ? discovered : new ArrayList<ProductDescriptor>()));
            discovered = found;
        }
        if (changed) {
            fireItemsChanged();
        }
    }

    /** Sets a search-path used for the current session only, in addition to the persistent one. */
    public synchronized void setTransientProductDiscoverySearchPath(Collection<File> searchPath) {
        transientSearchPath = new ArrayList<File>(searchPath);
    }

    public synchronized List<File> getProductDiscoverySearchPath(boolean unexpanded) {
        Set<File> searchPath = new LinkedHashSet<File>();
        for (String folder : getFolders(SEARCH_PATH_PROPERTY)) {
            searchPath.add(new File(folder).getAbsoluteFile());
        }
        for (File folder : transientSearchPath) {
            searchPath.add(folder.getAbsoluteFile());
        }
        if (unexpanded) {
            return new ArrayList<File>(searchPath);
        }
        Set<File> expanded = new LinkedHashSet<File>();
        for (File folder : searchPath) {
            expand(folder, 1, expanded);
        }
        return new ArrayList<File>(expanded);
    }

    private static void expand(File folder, int level, Set<File> expanded) {
        if (!folder.isDirectory()) {
            return;
        }
        expanded.add(folder);
        File[] subFolders = folder.listFiles(File::isDirectory);
        if (level < SEARCH_PATH_DEPTH && subFolders != null) {
            Arrays.sort(subFolders);
            for (File subFolder : subFolders) {
                expand(subFolder, level + 1, expanded);
            }
        }
    }

    private List<ProductDescriptor> scan() {
        Set<String> installed = readInstalled();
        List<ProductDescriptor> found = new ArrayList<ProductDescriptor>();
        for (File folder : getProductDiscoverySearchPath(false)) {
            Properties descriptor = readDescriptor(new File(folder, DESCRIPTOR_FILE));
            if (descriptor == null) {
                continue;
            }
            found.add(new ProductDescriptor(descriptor.getProperty("id"), descriptor.getProperty("name"), //$NON-NLS-1$ //$NON-NLS-2$
                new Version(descriptor.getProperty("version")), new Path(folder.getAbsolutePath()), //$NON-NLS-1$
                ProductDescriptor.ProductStyle.valueOf(descriptor.getProperty("style", "standard").trim().toUpperCase(Locale.ENGLISH)), //$NON-NLS-1$ //$NON-NLS-2$
                installed.contains(folder.getAbsolutePath()) ? ProductDescriptor.ProductStatus.INSTALLED
                    : ProductDescriptor.ProductStatus.NOT_INSTALLED));
        }
        return found;
    }

    private static List<String> describe(List<ProductDescriptor> products) {
        List<String> description = new ArrayList<String>();
        for (ProductDescriptor product : products) {
            description.add(product.location + "|" + product.id + '|' + product.name + '|' + product.version + '|' //$NON-NLS-1$
                + product.style + '|' + product.status);
        }
        return description;
    }

    /** Maps each missing product that can be found on disk to its directory; unresolved ones are left out. */
    public Map<ProductReference, File> resolveMissingProducts(Set<ProductReference> missingProducts) {
        Map<ProductReference, File> resolved = new LinkedHashMap<ProductReference, File>();
        List<ProductDescriptor> products = getAllDiscoveredProductDescriptors();
        for (ProductReference missingProduct : missingProducts) {
            for (ProductDescriptor product : products) {
                if (product.id != null && product.id.equals(missingProduct.id)) {
                    resolved.put(missingProduct, product.location.toFile());
                    break;
                }
            }
        }
        return resolved;
    }

    /** Installs the products at the given locations; returns true when a restart is needed. */
    public boolean install(Collection<IPath> locations, IProgressMonitor monitor) throws CoreException {
        boolean restartNeeded = false;
        Set<String> installed = readInstalled();
        for (IPath location : locations) {
            Properties descriptor = readDescriptor(new File(location.toFile(), DESCRIPTOR_FILE));
            if (descriptor == null) {
                throw new CoreException(new Status(IStatus.ERROR, CommonCorePlugin.getDefault().getBundle().getSymbolicName(),
                    "No product at " + location.toOSString())); //$NON-NLS-1$
            }
            installed.add(location.toFile().getAbsolutePath());
            restartNeeded |= Boolean.parseBoolean(descriptor.getProperty("restartRequired", "false").trim()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            Files.write(getInstalledFile().toPath(), installed, StandardCharsets.UTF_8);
        } catch (IOException x) {
            throw new CoreException(new Status(IStatus.ERROR, CommonCorePlugin.getDefault().getBundle().getSymbolicName(),
                x.getMessage(), x));
        }
        rediscover(monitor, true);
        return restartNeeded;
    }

    private static Set<String> readInstalled() {
        Set<String> installed = new LinkedHashSet<String>();
        try {
            if (getInstalledFile().isFile()) {
                installed.addAll(Files.readAllLines(getInstalledFile().toPath(), StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
        return installed;
    }

    private static File getInstalledFile() {
        return CommonCorePlugin.getDefault().getStateLocation().append(INSTALLED_FILE).toFile();
    }
}
