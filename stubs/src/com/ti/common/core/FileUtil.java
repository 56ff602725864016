// Stand-in for the host IDE's file utilities: deletes files and directory trees.
package com.ti.common.core;

import java.io.File;
import java.nio.file.Files;

public final class FileUtil {

    private FileUtil() {
    }

    public static void delete(File file) {
        // A link is removed itself; what it points to is left alone.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
