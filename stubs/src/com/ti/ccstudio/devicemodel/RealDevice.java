// Stand-in for the host IDE's device model: a device that belongs to a physical target.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.common.core.ICommonTypes;

import java.util.ArrayList;
import java.util.List;

public class RealDevice extends Device {

    private final Target target;
    private final ISA isa;
    private final List<SystemSetupReader.Cpu> cores = new ArrayList<>();

    RealDevice(String id, String name, ISAFamily isaFamily, ICommonTypes.ToolChain defaultToolChain, Target target, ISA isa) {
        super(id, name, isaFamily, defaultToolChain);
        this.target = target;
        this.isa = isa;
    }

    void addCore(SystemSetupReader.Cpu core) {
        cores.add(core);
    }

    public ISA getISA() {
        return isa;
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
        for (SystemSetupReader.Cpu core : cores) {
            if (core.id.equals(coreId)) {
                return core;
            }
        }
        return null;
    }
}
