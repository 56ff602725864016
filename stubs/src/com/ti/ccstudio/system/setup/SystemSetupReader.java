// Stand-in for the host IDE's target-setup reader: reads system-setup (target-database) files.
package com.ti.ccstudio.system.setup;

public class SystemSetupReader {

    /** A CPU (core) of a device, as read from a system-setup file. */
    public static class Cpu {

        /** The core id, e.g. Cortex_M4_0. */
        public final String id;

        public Cpu(String id) {
            this.id = id;
        }
    }
}
