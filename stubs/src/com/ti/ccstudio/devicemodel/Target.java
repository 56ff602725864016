// Stand-in for the host IDE's device model: a target (board or chip) described by a target-database setup item,
// with the connections it supports and its devices, from the stand-ins' device database (DeviceDatabase).
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Target {

    private final SystemSetupWriter.SetupItem setupItem;
    private final Set<SystemSetupWriter.SetupItem> connections = new LinkedHashSet<SystemSetupWriter.SetupItem>();
    private SystemSetupWriter.SetupItem defaultConnection;
    private final List<RealDevice> devices = new ArrayList<RealDevice>();

    Target(SystemSetupWriter.SetupItem setupItem) {
        this.setupItem = setupItem;
    }

    void addConnection(SystemSetupWriter.SetupItem connection, boolean isDefault) {
        connections.add(connection);
        if (isDefault) {
            defaultConnection = connection;
        }
    }

    void addDevice(RealDevice device) {
        devices.add(device);
    }

    /** The target with the given id, or null when the id is unknown. */
    public static Target findInstance(String targetId) {
        return targetId == null ? null : DeviceDatabase.get().targets.get(targetId);
    }

    /** The devices of this target, in the database's order. */
    public List<RealDevice> getDevices() {
        return Collections.unmodifiableList(devices);
    }

    public String getName() {
        return setupItem.name;
    }

    public boolean isReal() {
        return true;
    }

    /** The setup item (target-database file) describing this target. */
    public SystemSetupWriter.SetupItem getSetupItem() {
        return setupItem;
    }

    /** The connection with the given name (or file name), or null when there is none. */
    public SystemSetupWriter.SetupItem findConnection(String connection) {
        for (SystemSetupWriter.SetupItem item : connections) {
            if (item.name.equals(connection) || item.fileName.equals(connection)) {
                return item;
            }
        }
        return null;
    }

    public Set<SystemSetupWriter.SetupItem> getSupportedConnections() {
        return Collections.unmodifiableSet(connections);
    }

    /** The default connection among the given ones, or null when none fits. */
    public SystemSetupWriter.SetupItem pickDefaultConnection(Set<SystemSetupWriter.SetupItem> connections) {
        if (connections.contains(defaultConnection)) {
            return defaultConnection;
        }
        return connections.isEmpty() ? null : connections.iterator().next();
    }

    /** The device of this target that matches the given ISA or, failing that, the ISA family. */
    public RealDevice findDeviceByISAOrFamily(ISA isa, ISAFamily isaFamily) {
        for (RealDevice device : devices) {
            if (device.getISA().equals(isa)) {
                return device;
            }
        }
        for (RealDevice device : devices) {
            if (device.getISAFamily() == isaFamily) {
                return device;
            }
        }
        return null;
    }

    /** The device of this target that owns the core with the given id. */
    public RealDevice findDeviceByCoreId(String coreId) {
        for (RealDevice device : devices) {
            if (device.findCoreById(coreId) != null) {
                return device;
            }
        }
        return null;
    }
}
