// Stand-in for the host IDE's device model: a device (real or virtual) known to the IDE.
package com.ti.ccstudio.devicemodel;

import com.ti.common.core.ICommonTypes;

public class Device {

    /** The device with the given id, or null when the id is unknown. */
    public static Device getInstance(String deviceId) {
        return null;
    }

    /** True for a {@link RealDevice}. */
    public boolean isReal() {
        return false;
    }

    public String getName() {
        return null;
    }

    public ISAFamily getISAFamily() {
        return null;
    }

    /** The tool-chain preferred for new projects on this device, or null when none is set. */
    public ICommonTypes.ToolChain getDefaultToolChain() {
        return null;
    }
}
