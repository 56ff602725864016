// Stand-in for the host IDE's device model: a device that belongs to a physical target.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupReader;

public class RealDevice extends Device {

    @Override
    public boolean isReal() {
        return true;
    }

    /** The target (board or chip) this device belongs to. */
    public Target getTarget() {
        return null;
    }

    /** The core of this device with the given id, or null when there is none. */
    public SystemSetupReader.Cpu findCoreById(String coreId) {
        return null;
    }
}
