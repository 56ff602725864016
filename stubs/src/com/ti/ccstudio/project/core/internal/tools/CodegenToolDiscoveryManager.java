// Stand-in for the host IDE's discovery of installed code-generation tools (compilers).
//
// Setting: the system property "ccs.compilers.path" lists the folders compilers are installed in
// (File.pathSeparator between them). Each sub-folder of those that holds a "compiler.properties" file is
// one compiler, located at that sub-folder; the file gives
//   family=<build-tool family, e.g. ARM>   toolChain=<TI or GNU>   version=<major.minor.micro[.qualifier]>
//   vendor=<vendor, optional>
// The compilers are discovered on first use and again on rediscover.
package com.ti.ccstudio.project.core.internal.tools;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.internal.tools.ADiscoveryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.Path;

public class CodegenToolDiscoveryManager extends ADiscoveryManager {

    private static final String COMPILERS_PATH_PROPERTY = "ccs.compilers.path"; //$NON-NLS-1$

    private static final String DESCRIPTOR_FILE = "compiler.properties"; //$NON-NLS-1$

    public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

    /** The discovered tools by build-tool family name; null until the first discovery. */
    private Map<String, List<CodegenToolDescriptor>> tools;

    protected CodegenToolDiscoveryManager() {
    }

    public List<CodegenToolDescriptor> getCodegenTools(ISAFamily isaFamily, boolean rediscover) {
        synchronized (this) {
            if (tools == null || rediscover) {
                tools = scan();
            }
            List<CodegenToolDescriptor> familyTools = tools.get(isaFamily.getBuildToolFamilyName());
            return familyTools != null ? new ArrayList<CodegenToolDescriptor>(familyTools) : new ArrayList<CodegenToolDescriptor>();
        }
    }

    private static Map<String, List<CodegenToolDescriptor>> scan() {
        Map<String, List<CodegenToolDescriptor>> found = new LinkedHashMap<String, List<CodegenToolDescriptor>>();
        for (String folder : getFolders(COMPILERS_PATH_PROPERTY)) {
            File[] compilerFolders = new File(folder).listFiles(File::isDirectory);
            if (compilerFolders == null) {
                continue;
            }
            Arrays.sort(compilerFolders);
            for (File compilerFolder : compilerFolders) {
                Properties descriptor = readDescriptor(new File(compilerFolder, DESCRIPTOR_FILE));
                if (descriptor == null) {
                    continue;
                }
                String family = descriptor.getProperty("family"); //$NON-NLS-1$
                ICommonTypes.ToolChain toolChain = ICommonTypes.ToolChain.valueOf(
                    descriptor.getProperty("toolChain", "").trim().toUpperCase(Locale.ENGLISH)); //$NON-NLS-1$ //$NON-NLS-2$
                CodegenToolDescriptor.ToolVersion version = new CodegenToolDescriptor.ToolVersion(
                    descriptor.getProperty("version"), toolChain, descriptor.getProperty("vendor")); //$NON-NLS-1$ //$NON-NLS-2$
                found.computeIfAbsent(family, f -> new ArrayList<CodegenToolDescriptor>())
                    .add(new CodegenToolDescriptor(version, new Path(compilerFolder.getAbsolutePath())));
            }
        }
        return found;
    }
}
