// Stand-in for the host IDE's project-creation service: a new CCS project (an Eclipse project with the settings
// file of CCSProjectSettings) from a name and a device of the device database, or from a .projectspec file.
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.products.reader.ProductDescriptor;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.services.IServiceCallback2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ProjectCreator {

    public static final ProjectCreator INSTANCE = new ProjectCreator();

    /** The build configurations of a new project whose projectspec names none. */
    private static final String DEFAULT_CONFIGURATIONS = "Debug,Release"; //$NON-NLS-1$

    /** What to create: a new CCS project, either from scratch or from a .projectspec file. */
    public static class CCSProjectCreationCommand {

        public final File projectSpecFile;
        public final String projectName;
        public final Device device;

        public String deviceId;
        public SystemSetupWriter.SetupItem connection;
        /** Location of the new project; null for the default location in the workspace. */
        public IPath location;
        public ICommonTypes.ToolChain toolChain;

        private final List<File> filesToCopy = new ArrayList<File>();
        private final List<String> targetFolders = new ArrayList<String>();
        private final List<String> targetNames = new ArrayList<String>();

        /** Creates the project named by the .projectspec file. */
        public CCSProjectCreationCommand(File projectSpecFile, Device device) {
            this(projectSpecFile, null, device);
        }

        /** Creates the project from the .projectspec file, with the given name (null: the file's). */
        public CCSProjectCreationCommand(File projectSpecFile, String projectName, Device device) {
            this.projectSpecFile = projectSpecFile;
            this.projectName = projectName;
            this.device = device;
        }

        /** Creates a new project from scratch. */
        public CCSProjectCreationCommand(String projectName, Device device) {
            this(null, projectName, device);
        }

        /** Adds a file to copy into the new project. */
        public void copyFile(URI location, IPath targetFolder, String targetName) {
            filesToCopy.add(new File(location));
            targetFolders.add(targetFolder == null ? "" : targetFolder.toString()); //$NON-NLS-1$
            targetNames.add(targetName);
        }
    }

    public IProject createCCSProject(CCSProjectCreationCommand cmd, CommonServiceCallback callback,
            IProgressMonitor monitor) throws CoreException {
        ProjectSpecParser.ProjectSpecDescriptor spec = null;
        if (cmd.projectSpecFile != null) {
            spec = new ProjectSpecParser(cmd.projectSpecFile).quickParse();
            if (spec == null) {
                callback.handleError("Not a valid project-spec file: {0}", 0, cmd.projectSpecFile); //$NON-NLS-1$
                return null;
            }
            for (int i = 0; i < spec.files.size(); i++) {
                cmd.filesToCopy.add(spec.files.get(i));
                cmd.targetFolders.add(spec.targetDirectories.get(i));
                cmd.targetNames.add(null);
            }
        }
        String name = cmd.projectName != null ? cmd.projectName : spec != null ? spec.projectName : null;
        String deviceId = cmd.device != null ? cmd.device.getId() : cmd.deviceId != null ? cmd.deviceId
            : spec != null ? spec.deviceId : null;
        Device device = Device.getInstance(deviceId);
        if (device == null) {
            callback.handleError("Unknown device ''{0}''", 0, deviceId); //$NON-NLS-1$
            return null;
        }
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IStatus nameStatus = workspace.validateName(String.valueOf(name), IResource.PROJECT);
        if (!nameStatus.isOK()) {
            callback.issues.add(nameStatus);
            return null;
        }
        IProject project = workspace.getRoot().getProject(name);
        if (project.exists()) {
            callback.handleError("A project named ''{0}'' already exists in the workspace", 0, name); //$NON-NLS-1$
            return null;
        }
        for (File file : cmd.filesToCopy) {
            if (!file.exists()) {
                callback.handleError("File not found: {0}", 0, file); //$NON-NLS-1$
                return null;
            }
        }

        CCSProjectSettings settings = CCSProjectSettings.create(project);
        settings.set(CCSProjectSettings.DEVICE, device.getId());
        SystemSetupWriter.SetupItem connection = cmd.connection;
        if (connection == null && device.isReal()) {
            Target target = ((RealDevice) device).getTarget();
            connection = spec != null && spec.connection != null ? target.findConnection(spec.connection) : null;
            if (connection == null) {
                connection = target.pickDefaultConnection(target.getSupportedConnections());
            }
        }
        settings.set(CCSProjectSettings.CONNECTION, connection == null ? null : connection.fileName);
        ICommonTypes.ToolChain toolChain = cmd.toolChain != null ? cmd.toolChain
            : spec != null && spec.toolChain != null ? ICommonTypes.ToolChain.valueOf(spec.toolChain) : device.getDefaultToolChain();
        settings.set(CCSProjectSettings.TOOL_CHAIN, toolChain == null ? null : toolChain.name());
        Version compilerVersion = spec != null && spec.compilerVersion != null ? new Version(spec.compilerVersion)
            : ProjectBuilder.getCompilerVersion();
        settings.set(CCSProjectSettings.CODEGEN_VERSION, compilerVersion == null ? null : compilerVersion.toDisplayString());
        String configurations = spec != null && spec.configurations != null ? spec.configurations : DEFAULT_CONFIGURATIONS;
        settings.set(CCSProjectSettings.CONFIGURATIONS, configurations);
        settings.set(CCSProjectSettings.ACTIVE_CONFIGURATION, CCSProjectSettings.split(configurations).get(0));

        List<String> products = new ArrayList<String>();
        List<String> lookupPath = new ArrayList<String>();
        if (spec != null) {
            for (File folder : spec.lookupPath) {
                lookupPath.add(folder.getAbsolutePath());
            }
            for (ProductReference product : spec.products) {
                products.add(product.version == null ? product.id : product.id + ':' + product.version.toDisplayString());
                ProductDescriptor installed = findInstalledProduct(product);
                if (installed != null) {
                    lookupPath.add(installed.location.toOSString());
                } else if (callback instanceof IServiceCallback2) {
                    ((IServiceCallback2) callback).addMissingRequiredProduct(product);
                } else {
                    callback.handleError("The project requires {0}, which is not installed", 0, product.toDisplayString()); //$NON-NLS-1$
                }
            }
        }
        if (callback instanceof IServiceCallback2 && ((IServiceCallback2) callback).hasMissingRequiredProducts()) {
            // the caller installs them first and then asks again
            return null;
        }
        settings.set(CCSProjectSettings.PRODUCTS, products.isEmpty() ? null : String.join(",", products)); //$NON-NLS-1$
        settings.set(CCSProjectSettings.PRODUCT_SOURCE_LOOKUP_PATH, lookupPath.isEmpty() ? null : String.join(File.pathSeparator, lookupPath));

        workspace.run(m -> {
            IProjectDescription description = workspace.newProjectDescription(project.getName());
            description.setLocation(cmd.location);
            project.create(description, m);
            project.open(m);
            settings.save(m);
            for (int i = 0; i < cmd.filesToCopy.size(); i++) {
                File file = cmd.filesToCopy.get(i);
                IContainer folder = cmd.targetFolders.get(i).isEmpty() ? project : project.getFolder(cmd.targetFolders.get(i));
                copy(file, folder, cmd.targetNames.get(i) != null ? cmd.targetNames.get(i) : file.getName(), m);
            }
        }, monitor);
        return project;
    }

    /** The discovered, valid product of the reference's id and at least its version, or null. */
    private static ProductDescriptor findInstalledProduct(ProductReference product) {
        for (ProductDescriptor descriptor : ProductDiscoveryManager.INSTANCE.getAllDiscoveredProductDescriptors()) {
            if (descriptor.id.equals(product.id) && descriptor.status == ProductDescriptor.ProductStatus.INSTALLED
                    && (product.version == null || compare(descriptor.version, product.version) >= 0)) {
                return descriptor;
            }
        }
        return null;
    }

    private static int compare(Version a, Version b) {
        int c = Integer.compare(a.major, b.major);
        c = c != 0 ? c : Integer.compare(a.minor, b.minor);
        return c != 0 ? c : Integer.compare(a.micro, b.micro);
    }

    /** Copies the file, or the folder with all it holds, into the container under the given name. */
    private static void copy(File file, IContainer container, String name, IProgressMonitor monitor) throws CoreException {
        createFolders(container, monitor);
        if (file.isDirectory()) {
            IFolder folder = container.getFolder(new Path(name));
            createFolders(folder, monitor);
            File[] children = file.listFiles();
            for (File child : children == null ? new File[0] : children) {
                copy(child, folder, child.getName(), monitor);
            }
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            container.getFile(new Path(name)).create(in, true, monitor);
        } catch (IOException x) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ti.ccstudio.project.core", x.getMessage(), x)); //$NON-NLS-1$
        }
    }

    private static void createFolders(IContainer container, IProgressMonitor monitor) throws CoreException {
        if (container instanceof IFolder && !container.exists()) {
            createFolders(container.getParent(), monitor);
            ((IFolder) container).create(true, true, monitor);
        }
    }
}
