// Stand-in for the host IDE's browser API: a Java function callable from the browser's page.
package com.ti.browser;

public interface ITIBrowserFunction {

    Object execute(Object[] arguments);
}
