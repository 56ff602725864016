// Stand-in for the host IDE's common project-core helpers (build configurations, tools, options, environment),
// answered from the project's settings file (CCSProjectSettings).
package com.ti.common.project.core.util;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.ProjectConfiguration;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class CTIProjectCoreUtils {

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

    public static IManagedProject getManagedProject(IProject project) {
        return null;
    }

    public static IPath getBuildArtifactLocation(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        return configuration == null ? null : ((ProjectConfiguration) configuration).getBuildArtifactLocation();
    }

    public static IPath getBuildDirectory(IConfiguration configuration) {
        return configuration instanceof ProjectConfiguration
            ? ((ProjectConfiguration) configuration).getBuildFolder().getLocation() : null;
    }

    public static Map<String, String> getEnvironmentAsMap(IConfiguration configuration) {
        return Collections.emptyMap();
    }

    /** The product with the given id referenced by the configuration, or null. */
    public static ProductReference getProduct(String productId, IConfiguration configuration) {
        return null;
    }

    public static ITool getSysConfigTool(IToolChain toolChain) {
        return null;
    }

    public static ITool getCompilerTool(IToolChain toolChain) {
        return null;
    }

    /** The tools of the tool-chain derived from the tool with the given base id. */
    public static ITool[] getToolsByBaseId(IToolChain toolChain, String baseId) {
        return new ITool[0];
    }

    /** The option of the tool carrying the given tag, or null. */
    public static IOption getOptionByTag(ITool tool, String tag) {
        return null;
    }

    public static void setBuildOption(ITool tool, IOption option, String value) {
    }

    public static void saveBuildInfo(IProject project, IProgressMonitor monitor) throws CoreException {
    }

    public static boolean isExcludedFromBuild(IFile file, IConfiguration configuration) {
        return false;
    }

    /** The file of the project at the given location, or null. */
    public static IFile findFileInProject(File file, IProject project) {
        return null;
    }

    /** The values with the build macros (${...}) of the option's context expanded. */
    public static List<String> expandMacros(List<String> values, IOption option, ITool tool) {
        return values;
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
