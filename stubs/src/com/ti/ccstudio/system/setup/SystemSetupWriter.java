// Stand-in for the host IDE's target-setup writer: writes system-setup (target-database) files.
package com.ti.ccstudio.system.setup;

public class SystemSetupWriter {

    /** An item (connection, board, device...) of the target database. */
    public static class SetupItem {

        /** Display name of the item. */
        public String name;

        /** Name of the target-database file describing the item. */
        public String fileName;
    }
}
