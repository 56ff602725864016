// Stand-in for Eclipse CDT's UI plug-in.
package org.eclipse.cdt.ui;

public class CUIPlugin {

    private static final CUIPlugin DEFAULT = new CUIPlugin();

    public static CUIPlugin getDefault() {
        return DEFAULT;
    }

    public IBuildConsoleManager getConsoleManager() {
        return null;
    }
}
