// Stand-in for the host IDE's parser of build-tool command-line arguments.
package com.ti.common.project.core.internal.options;

import java.util.ArrayList;
import java.util.List;

public class ToolArgumentParser {

    /** Splits one command-line flag string into its arguments at blanks outside double quotes; keepQuotes keeps the quotes. */
    public static List<String> preParseLine(String line, boolean keepQuotes) {
        List<String> arguments = new ArrayList<>();
        StringBuilder argument = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (Character.isWhitespace(c) && !quoted) {
                if (argument != null) {
                    arguments.add(argument.toString());
                    argument = null;
                }
                continue;
            }
            if (argument == null) {
                argument = new StringBuilder();
            }
            if (c == '"') {
                quoted = !quoted;
                if (!keepQuotes) {
                    continue;
                }
            }
            argument.append(c);
        }
        if (argument != null) {
            arguments.add(argument.toString());
        }
        return arguments;
    }

    /** Splits a command into the argument array expected by ProcessBuilder / Runtime.exec. */
    public static String[] tokenizeCommandForJavaExec(String command) {
        return preParseLine(command, false).toArray(new String[0]);
    }
}
