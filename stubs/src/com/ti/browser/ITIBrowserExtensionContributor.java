// Stand-in for the host IDE's browser API: contributes functions to a browser and releases them on disposal.
package com.ti.browser;

public interface ITIBrowserExtensionContributor {

    void init(ITIBrowser browser);

    void dispose();
}
