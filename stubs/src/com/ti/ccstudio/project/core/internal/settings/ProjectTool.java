// Stand-in for Eclipse CDT's managed-build tool of a CCS project's configuration: the SysConfig tool and the
// compiler, whose options are values of the project's settings file (CCSProjectSettings):
//   [configuration.<name>.]tool.<tool base id>.<option tag>=<value>     (list options: comma-separated)
package com.ti.ccstudio.project.core.internal.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IPath;

public class ProjectTool implements ITool {

    public static final String SYSCONFIG = "com.ti.ccstudio.buildDefinitions.baseSysConfigTool"; //$NON-NLS-1$
    public static final String COMPILER = "com.ti.ccstudio.buildDefinitions.compiler"; //$NON-NLS-1$

    /** Option tags of each tool, with their command-line flags; the tags of list options end in S or _PATH. */
    private static final Map<String, Map<String, String>> OPTIONS = Map.of(
        SYSCONFIG, flags("BOARD", "--board", "DEVICE", "--device", "PACKAGE", "--package", "PART", "--part", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
            "CONTEXT", "--context", "PRODUCTS", "--product", "OUTPUT_DIR", "--output"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        COMPILER, flags("INCLUDE_PATH", "--include_path")); //$NON-NLS-1$ //$NON-NLS-2$

    private final ProjectConfiguration configuration;
    private final String baseId;

    ProjectTool(ProjectConfiguration configuration, String baseId) {
        this.configuration = configuration;
        this.baseId = baseId;
    }

    private static Map<String, String> flags(String... tagsAndFlags) {
        Map<String, String> flags = new LinkedHashMap<>();
        for (int i = 0; i < tagsAndFlags.length; i += 2) {
            flags.put(tagsAndFlags[i], tagsAndFlags[i + 1]);
        }
        return flags;
    }

    public ProjectConfiguration getConfiguration() {
        return configuration;
    }

    public String getBaseId() {
        return baseId;
    }

    /** The option of this tool with the given tag, or null when the tool has none. */
    public Option getOption(String tag) {
        return OPTIONS.get(baseId).containsKey(tag) ? new Option(tag) : null;
    }

    /** Sets the option's value (a list option gets the value added) and saves the project's settings. */
    public void setOption(Option option, String value) throws org.eclipse.core.runtime.CoreException {
        CCSProjectSettings settings = configuration.getSettings();
        if (option.isList()) {
            List<String> values = new ArrayList<>(option.getValues(settings));
            if (!values.contains(value)) {
                values.add(value);
            }
            value = String.join(",", values); //$NON-NLS-1$
        }
        settings.set(configuration.getName(), option.key(), value);
        settings.save(null);
    }

    @Override
    public ITool getSuperClass() {
        return null;
    }

    /** "--flag value" for each value of each option that has one. */
    @Override
    public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) {
        CCSProjectSettings settings = configuration.getSettings();
        List<String> flags = new ArrayList<>();
        for (Map.Entry<String, String> e : OPTIONS.get(baseId).entrySet()) {
            for (String value : new Option(e.getKey()).getValues(settings)) {
                flags.add(e.getValue() + " \"" + value + '"'); //$NON-NLS-1$
            }
        }
        return flags.toArray(new String[0]);
    }

    /** An option of the tool, by its tag. */
    public class Option implements IOption {

        private final String tag;

        Option(String tag) {
            this.tag = tag;
        }

        String key() {
            return "tool." + baseId + '.' + tag; //$NON-NLS-1$
        }

        boolean isList() {
            return tag.endsWith("S") || tag.endsWith("_PATH"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /** The option's values in the settings: the items of a list option, else the one value (none when empty). */
        List<String> getValues(CCSProjectSettings settings) {
            String value = getStringValue(settings);
            return isList() ? CCSProjectSettings.split(value) : value.isEmpty() ? List.of() : Arrays.asList(value);
        }

        /** The option's value in the settings (null: the project is no CCS project any more), "" when it has none. */
        private String getStringValue(CCSProjectSettings settings) {
            String value = settings == null ? null : settings.get(configuration.getName(), key());
            return value == null ? "" : value; //$NON-NLS-1$
        }

        /** A list of strings for a list option, else the string. */
        @Override
        public Object getValue() {
            return isList() ? getValues(configuration.getSettings()) : getStringValue();
        }

        @Override
        public String getStringValue() {
            return getStringValue(configuration.getSettings());
        }
    }

    /** The tool-chain of a configuration: its SysConfig tool and its compiler. */
    public static class ToolChain implements IToolChain {

        public final ProjectTool[] tools;

        ToolChain(ProjectConfiguration configuration) {
            tools = new ProjectTool[] { new ProjectTool(configuration, SYSCONFIG), new ProjectTool(configuration, COMPILER) };
        }
    }
}
