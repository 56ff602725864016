// Stand-in for the host IDE's device model: a device that belongs to a physical target.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.common.core.ICommonTypes;

public class RealDevice extends Device {

    private final Target target;

    RealDevice(String id, String name, ISAFamily isaFamily, ICommonTypes.ToolChain defaultToolChain, Target target) {
        super(id, name, isaFamily, defaultToolChain);
        this.target = target;
    }

    @Override
    public boolean isReal() {
        return true;
    }

    /** The target (board or chip) this device belongs to. */
    public Target getTarget() {
        return target;
    }

    /** The core of this device with the given id, or null when there is none. */
    public SystemSetupReader.Cpu findCoreById(String coreId) {
        return null;
    }
}
