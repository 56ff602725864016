// Stand-in for the host IDE's parser of build-tool command-line arguments.
package com.ti.common.project.core.internal.options;

import java.util.Collections;
import java.util.List;

public class ToolArgumentParser {

    /** Splits one command-line flag string into its arguments. */
    public static List<String> preParseLine(String line, boolean flag) {
        return Collections.emptyList();
    }

    /** Splits a command into the argument array expected by ProcessBuilder / Runtime.exec. */
    public static String[] tokenizeCommandForJavaExec(String command) {
        return new String[0];
    }
}
