// Stand-in for the host IDE's common project-core helpers (build configurations, tools, options, environment),
// answered from the project's settings file (CCSProjectSettings).
package com.ti.common.project.core.util;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.ProjectConfiguration;
import com.ti.ccstudio.project.core.internal.settings.ProjectTool;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.UUID;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class CTIProjectCoreUtils {

    /** Key of a configuration's value listing the project-relative paths of the files it does not build. */
    private static final String EXCLUDED_FROM_BUILD = "excludedFromBuild"; //$NON-NLS-1$
    /** A build macro reference, ${NAME}. */
    private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$

    private CTIProjectCoreUtils() {
    }

    /** A thread that reads a stream (e.g. a process' output) and hands each chunk of text to a callback. */
    public static class StreamReader extends Thread {

        /** Receives the text read from the stream. */
        public abstract static class ACallback {

            public abstract void onText(String text);
        }

        private final InputStream stream;
        private final ACallback callback;

        public StreamReader(InputStream stream, ACallback callback) {
            this.stream = stream;
            this.callback = callback;
        }

        /** Hands each chunk read to the callback until the stream ends. */
        @Override
        public void run() {
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) >= 0;) {
                    callback.onText(new String(buffer, 0, n));
                }
            } catch (IOException x) {
                // the process ended and closed its stream
            }
        }
    }

    public static IConfiguration getActiveBuildConfiguration(IProject project) {
        CCSProjectSettings settings = CCSProjectSettings.load(project);
        return settings == null ? null : settings.getActiveConfiguration();
    }

    /** The project's configurations, or null when it is not a CCS project. */
    public static IManagedProject getManagedProject(IProject project) {
        CCSProjectSettings settings = CCSProjectSettings.load(project);
        if (settings == null) {
            return null;
        }
        List<IConfiguration> configurations = new ArrayList<>();
        for (String name : settings.getConfigurationNames()) {
            configurations.add(settings.getConfiguration(name));
        }
        return () -> configurations.toArray(new IConfiguration[0]);
    }

    public static IPath getBuildArtifactLocation(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        return configuration == null ? null : ((ProjectConfiguration) configuration).getBuildArtifactLocation();
    }

    public static IPath getBuildDirectory(IConfiguration configuration) {
        return configuration instanceof ProjectConfiguration
            ? ((ProjectConfiguration) configuration).getBuildFolder().getLocation() : null;
    }

    /** The build environment: the IDE's environment plus the configuration's build macros. */
    public static Map<String, String> getEnvironmentAsMap(IConfiguration configuration) {
        Map<String, String> environment = new LinkedHashMap<>(System.getenv());
        if (configuration instanceof ProjectConfiguration) {
            ProjectConfiguration c = (ProjectConfiguration) configuration;
            environment.put("PROJECT_ROOT", c.getProject().getLocation().toOSString()); //$NON-NLS-1$
            environment.put("PROJECT_LOC", c.getProject().getLocation().toOSString()); //$NON-NLS-1$
            environment.put("ProjName", c.getProject().getName()); //$NON-NLS-1$
            environment.put("ConfigName", c.getName()); //$NON-NLS-1$
            environment.put("BuildDirectory", getBuildDirectory(c).toOSString()); //$NON-NLS-1$
        }
        return environment;
    }

    /** The product with the given id referenced by the configuration ("products" of its settings), or null. */
    public static ProductReference getProduct(String productId, IConfiguration configuration) {
        if (configuration instanceof ProjectConfiguration) {
            for (String product : CCSProjectSettings.split(((ProjectConfiguration) configuration).get(CCSProjectSettings.PRODUCTS))) {
                String[] idAndVersion = product.split(":", 2); //$NON-NLS-1$
                if (idAndVersion[0].equals(productId)) {
                    return new ProductReference(productId, idAndVersion.length > 1 ? new Version(idAndVersion[1]) : null);
                }
            }
        }
        return null;
    }

    public static ITool getSysConfigTool(IToolChain toolChain) {
        ITool[] tools = getToolsByBaseId(toolChain, ProjectTool.SYSCONFIG);
        return tools.length > 0 ? tools[0] : null;
    }

    public static ITool getCompilerTool(IToolChain toolChain) {
        ITool[] tools = getToolsByBaseId(toolChain, ProjectTool.COMPILER);
        return tools.length > 0 ? tools[0] : null;
    }

    /** The tools of the tool-chain derived from the tool with the given base id. */
    public static ITool[] getToolsByBaseId(IToolChain toolChain, String baseId) {
        List<ITool> tools = new ArrayList<>();
        if (toolChain instanceof ProjectTool.ToolChain) {
            for (ProjectTool tool : ((ProjectTool.ToolChain) toolChain).tools) {
                if (tool.getBaseId().equals(baseId)) {
                    tools.add(tool);
                }
            }
        }
        return tools.toArray(new ITool[0]);
    }

    /** The option of the tool carrying the given tag, or null. */
    public static IOption getOptionByTag(ITool tool, String tag) {
        return ((ProjectTool) tool).getOption(tag);
    }

    /** Sets the option (a list option gets the value added) in the project's settings file. */
    public static void setBuildOption(ITool tool, IOption option, String value) {
        try {
            ((ProjectTool) tool).setOption((ProjectTool.Option) option, value);
        } catch (CoreException x) {
            throw new IllegalStateException(x);
        }
    }

    /** Writes the project's settings file. */
    public static void saveBuildInfo(IProject project, IProgressMonitor monitor) throws CoreException {
        CCSProjectSettings.load(project).save(monitor);
    }

    /** True when the configuration's "excludedFromBuild" lists the file's project-relative path. */
    public static boolean isExcludedFromBuild(IFile file, IConfiguration configuration) {
        return CCSProjectSettings.split(((ProjectConfiguration) configuration).get(EXCLUDED_FROM_BUILD))
            .contains(file.getProjectRelativePath().toString());
    }

    /** The file of the project at the given location, or null. */
    public static IFile findFileInProject(File file, IProject project) {
        for (IFile found : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI())) {
            if (found.getProject().equals(project)) {
                return found;
            }
        }
        return null;
    }

    /** The values with the build macros (${...}) of the tool's configuration expanded. */
    public static List<String> expandMacros(List<String> values, IOption option, ITool tool) {
        Map<String, String> macros = getEnvironmentAsMap(((ProjectTool) tool).getConfiguration());
        List<String> expanded = new ArrayList<>();
        for (String value : values) {
            Matcher m = MACRO.matcher(value);
            StringBuilder s = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(s, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            expanded.add(m.appendTail(s).toString());
        }
        return expanded;
    }

    /** The text in double quotes, the double quotes in it escaped with a backslash. */
    public static String quote(String s) {
        return '"' + s.replace("\"", "\\\"") + '"';
    }

    /** The values, each without the double quotes around it. */
    public static List<String> unquote(List<String> values) {
        List<String> unquoted = new ArrayList<>();
        for (String value : values) {
            boolean quoted = value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
            unquoted.add(quoted ? value.substring(1, value.length() - 1) : value);
        }
        return unquoted;
    }

    public static String randomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
