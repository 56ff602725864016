// Stand-in for the host IDE's browser API: the basic browser operations (page loading, script execution and evaluation, focus, data store, disposal).
package com.ti.browser.base;

public interface IBaseBrowser {

    /**
     * Receives the result of an asynchronous script evaluation.
     */
    interface IEvaluateResult {
        void run(Object result);
    }

    void setUrl(String url);

    void execute(String script);

    void asyncEvaluate(String script, IEvaluateResult callback);

    void setFocus();

    void setData(String key, Object value);

    Object getData(String key);

    void dispose();
}
