// Stand-in for the host IDE's descriptor of an installed code-generation tool (compiler).
package com.ti.ccstudio.buildmodel;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;

public class CodegenToolDescriptor {

    /** Version of a code-generation tool: the version number plus its tool-chain and vendor. */
    public static class ToolVersion extends Version {

        public final ICommonTypes.ToolChain toolChain;
        /** Null when the tool has no vendor. */
        public final String vendor;

        public ToolVersion(String version, ICommonTypes.ToolChain toolChain, String vendor) {
            super(version);
            this.toolChain = toolChain;
            this.vendor = vendor;
        }
    }

    private final ToolVersion version;
    private final IPath location;

    public CodegenToolDescriptor(ToolVersion version, IPath location) {
        this.version = version;
        this.location = location;
    }

    public ToolVersion getVersion() {
        return version;
    }

    public IPath getLocation() {
        return location;
    }
}
