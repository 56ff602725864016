// Stand-in for the host IDE's project-core helpers for CCS projects (device, target, connection, tools), answered
// from the project's settings file (CCSProjectSettings) and the device database.
package com.ti.ccstudio.project.core.util;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.products.SysConfigProduct;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.ProjectConfiguration;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ProjectCoreUtils {

    private ProjectCoreUtils() {
    }

    public static boolean isCCSProject(IProject project) {
        return CCSProjectSettings.load(project) != null;
    }

    /** A project holding a system file (see SystemProjectSettings), which groups the projects it references. */
    public static boolean isSystemProject(IProject project) {
        return SystemProjectSettings.findSystemFile(project) != null;
    }

    /** The workspace project whose build produced the file at the given location, or null. */
    public static IProject findBuildArtifactOwner(IPath location) {
        // The open project whose folder holds the location (the innermost one, for nested locations).
        IProject owner = null;
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            IPath projectLocation = project.isOpen() ? project.getLocation() : null;
            if (projectLocation != null && projectLocation.isPrefixOf(location)
                    && (owner == null || owner.getLocation().isPrefixOf(projectLocation))) {
                owner = project;
            }
        }
        return owner;
    }

    /** The device the given configuration is built for, or null. */
    public static Device getDevice(IConfiguration configuration) {
        if (!(configuration instanceof ProjectConfiguration)) {
            return null;
        }
        return Device.getInstance(((ProjectConfiguration) configuration).get(CCSProjectSettings.DEVICE));
    }

    /** The connection selected for the given project, or null. */
    public static SystemSetupWriter.SetupItem getConnection(IProject project) {
        Target target = getTarget(project);
        String connection = target == null ? null
            : ((ProjectConfiguration) CTIProjectCoreUtils.getActiveBuildConfiguration(project)).get(CCSProjectSettings.CONNECTION);
        return connection == null ? null : target.findConnection(connection);
    }

    /** The target of the given project, or null. */
    public static Target getTarget(IProject project) {
        Device device = getDevice(project);
        return device != null && device.isReal() ? ((RealDevice) device).getTarget() : null;
    }

    /** The device of the project's active configuration, or null. */
    private static Device getDevice(IProject project) {
        return getDevice(CTIProjectCoreUtils.getActiveBuildConfiguration(project));
    }

    /** The ISA of the project's device, or null. */
    public static ISA getISA(IProject project) {
        Device device = getDevice(project);
        return device != null && device.isReal() ? ((RealDevice) device).getISA() : null;
    }

    /** The ISA family of the project's device, or null. */
    public static ISAFamily getISAFamily(IProject project) {
        Device device = getDevice(project);
        return device == null ? null : device.getISAFamily();
    }

    /** Version of the code-generation tools of the configuration; effective=true resolves it to the tools actually used. */
    public static Version getCodegenVersion(IConfiguration configuration, boolean effective) {
        if (!(configuration instanceof ProjectConfiguration)) {
            return null;
        }
        if (effective) {
            // The builds run the machine's compiler (ProjectBuilder), whatever version the project asks for.
            return ProjectBuilder.getCompilerVersion();
        }
        String version = ((ProjectConfiguration) configuration).get(CCSProjectSettings.CODEGEN_VERSION);
        return version == null ? null : new Version(version);
    }

    public static Version getCodegenVersion(IConfiguration configuration, boolean effective, boolean flag) {
        return getCodegenVersion(configuration, effective);
    }

    /** The option of the SysConfig tool that lists the product manifests, or null. */
    public static IOption getSysConfigManifestsOption(ITool sysConfigTool) {
        return CTIProjectCoreUtils.getOptionByTag(sysConfigTool, "PRODUCTS"); //$NON-NLS-1$
    }

    /** The include-path option of the given compiler tool, or null. */
    public static IOption getIncludePathOption(ITool compilerTool) {
        return CTIProjectCoreUtils.getOptionByTag(compilerTool, "INCLUDE_PATH"); //$NON-NLS-1$
    }

    /**
     * The SysConfig command line for the given script, with the extra arguments added: the quoted command of the
     * configuration's SysConfig product (else the default one), the SysConfig tool's flags with the build macros
     * expanded, --script and the script's location.
     */
    public static String getSysConfigToolCommandLine(IFile sysConfigFile, String[] extraArguments,
            IConfiguration configuration, boolean flag) {
        ProductReference reference = CTIProjectCoreUtils.getProduct("sysconfig", configuration); //$NON-NLS-1$
        SysConfigProduct product = reference == null ? null : SysConfigProduct.getAdapter(reference.getProduct());
        IPath location = product != null ? product.getLocation() : SysConfigProduct.getDefaultLocation();
        StringBuilder line = new StringBuilder(CTIProjectCoreUtils.quote(location.append("sysconfig_cli.sh").toOSString())); //$NON-NLS-1$
        ITool tool = CTIProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
        for (String toolFlag : CTIProjectCoreUtils.expandMacros(Arrays.asList(tool.getToolCommandFlags(null, null)), null, tool)) {
            line.append(' ').append(toolFlag);
        }
        line.append(" --script ").append(CTIProjectCoreUtils.quote(sysConfigFile.getLocation().toOSString())); //$NON-NLS-1$
        for (String argument : extraArguments) {
            line.append(' ').append(argument);
        }
        return line.toString();
    }

    /** The given project and all projects it collaborates with (e.g. the cores of one system). */
    public static Set<IProject> findAllCollaboratingProjects(IProject project) {
        Set<IProject> projects = new LinkedHashSet<>();
        projects.add(project);
        try {
            for (IProject other : project.getWorkspace().getRoot().getProjects()) {
                if (other.isOpen() && isSystemProject(other)
                        && (other.equals(project) || Arrays.asList(other.getReferencedProjects()).contains(project))) {
                    projects.add(other);
                    projects.addAll(Arrays.asList(other.getReferencedProjects()));
                }
            }
        } catch (CoreException x) {
            throw new IllegalStateException(x);
        }
        return projects;
    }

    /** The SysConfig scripts that collaborate with the given one (those built in their project's active configuration), grouped by project. */
    public static Map<IProject, Set<IFile>> findAllCollaboratingSysConfigScripts(IFile sysConfigFile) {
        Map<IProject, Set<IFile>> scripts = new LinkedHashMap<>();
        for (IProject project : findAllCollaboratingProjects(sysConfigFile.getProject())) {
            if (!project.isAccessible()) {
                continue;
            }
            IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
            Set<IFile> files = new LinkedHashSet<>();
            try {
                project.accept(resource -> {
                    if (resource instanceof IFile && CommonCorePlugin.isFileOfContentType(resource.getName(),
                            "com.ti.common.core.sysConfigScript") //$NON-NLS-1$
                            && (configuration == null || !CTIProjectCoreUtils.isExcludedFromBuild((IFile) resource, configuration))) {
                        files.add((IFile) resource);
                    }
                    return true;
                });
            } catch (CoreException x) {
                throw new IllegalStateException(x);
            }
            scripts.put(project, files);
        }
        return scripts;
    }
}
