// Stand-in for the host IDE's browser API: called when a frame of the browser's page is ready for script injection.
package com.ti.browser;

public interface ITIBrowserInjectJsCallback {

    void run(boolean isMainFrame);
}
