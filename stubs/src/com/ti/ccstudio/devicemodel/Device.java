// Stand-in for the host IDE's device model: a device (real or virtual) known to the IDE. The devices are those
// of the stand-ins' device database (DeviceDatabase).
package com.ti.ccstudio.devicemodel;

import com.ti.common.core.ICommonTypes;

public class Device {

    private final String id;
    private final String name;
    private final ISAFamily isaFamily;
    private final ICommonTypes.ToolChain defaultToolChain;

    Device(String id, String name, ISAFamily isaFamily, ICommonTypes.ToolChain defaultToolChain) {
        this.id = id;
        this.name = name;
        this.isaFamily = isaFamily;
        this.defaultToolChain = defaultToolChain;
    }

    /** The device with the given id, or null when the id is unknown. */
    public static Device getInstance(String deviceId) {
        return deviceId == null ? null : DeviceDatabase.get().devices.get(deviceId);
    }

    /** The device id, as kept in a project's settings. */
    public String getId() {
        return id;
    }

    /** True for a {@link RealDevice}. */
    public boolean isReal() {
        return false;
    }

    public String getName() {
        return name;
    }

    public ISAFamily getISAFamily() {
        return isaFamily;
    }

    /** The tool-chain preferred for new projects on this device, or null when none is set. */
    public ICommonTypes.ToolChain getDefaultToolChain() {
        return defaultToolChain;
    }
}
