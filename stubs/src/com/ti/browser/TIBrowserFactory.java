// Stand-in for the host IDE's browser API: creates browsers inside a parent composite.
package com.ti.browser;

import org.eclipse.swt.widgets.Composite;

public final class TIBrowserFactory {

    private TIBrowserFactory() {
    }

    public static ITIBrowser createBrowser(Composite parent) {
        return null;
    }
}
