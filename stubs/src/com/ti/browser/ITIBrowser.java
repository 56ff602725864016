// Stand-in for the host IDE's browser API: a browser whose page can call back into Java through named functions.
package com.ti.browser;

import com.ti.browser.base.IBaseBrowser;

public interface ITIBrowser extends IBaseBrowser {

    void addFunction(String name, int argumentCount, ITIBrowserFunction function);

    void addInjectJsCallback(ITIBrowserInjectJsCallback callback);
}
