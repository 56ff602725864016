// Stand-in for the host IDE's discovery of installed code-generation tools (compilers).
package com.ti.ccstudio.project.core.internal.tools;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.project.core.internal.tools.ADiscoveryManager;

import java.util.ArrayList;
import java.util.List;

public class CodegenToolDiscoveryManager extends ADiscoveryManager {

    public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

    protected CodegenToolDiscoveryManager() {
    }

    public List<CodegenToolDescriptor> getCodegenTools(ISAFamily isaFamily, boolean rediscover) {
        return new ArrayList<CodegenToolDescriptor>();
    }
}
