// Stand-in for the host IDE's device model: a target (board or chip) described by a target-database setup item.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter;

import java.util.Collections;
import java.util.Set;

public class Target {

    /** The target with the given id, or null when the id is unknown. */
    public static Target findInstance(String targetId) {
        return null;
    }

    public String getName() {
        return null;
    }

    public boolean isReal() {
        return false;
    }

    /** The setup item (target-database file) describing this target. */
    public SystemSetupWriter.SetupItem getSetupItem() {
        return null;
    }

    /** The connection with the given name (or file name), or null when there is none. */
    public SystemSetupWriter.SetupItem findConnection(String connection) {
        return null;
    }

    public Set<SystemSetupWriter.SetupItem> getSupportedConnections() {
        return Collections.emptySet();
    }

    /** The default connection among the given ones, or null when none fits. */
    public SystemSetupWriter.SetupItem pickDefaultConnection(Set<SystemSetupWriter.SetupItem> connections) {
        return null;
    }

    /** The device of this target that matches the given ISA or, failing that, the ISA family. */
    public RealDevice findDeviceByISAOrFamily(ISA isa, ISAFamily isaFamily) {
        return null;
    }

    /** The device of this target that owns the core with the given id. */
    public RealDevice findDeviceByCoreId(String coreId) {
        return null;
    }
}
