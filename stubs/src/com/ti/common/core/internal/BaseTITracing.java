// Stand-in for the host IDE's tracing base class: trace() prints a formatted line to standard output.
package com.ti.common.core.internal;

import java.text.MessageFormat;

public abstract class BaseTITracing {

    public static void trace(String pattern, Object... arguments) {
        System.out.println("[TRACE] " + MessageFormat.format(pattern, arguments)); //$NON-NLS-1$
    }
}
