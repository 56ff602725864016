// Stand-in for the host IDE's browser API: creates browsers inside a parent composite, over SWT's Browser.
package com.ti.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TIBrowserFactory {

    private TIBrowserFactory() {
    }

    public static ITIBrowser createBrowser(Composite parent) {
        return new SWTBrowser(parent);
    }

    /**
     * An ITIBrowser over SWT's Browser. window.NAME(...) of a function added by addFunction encodes each
     * JS object (or array holding objects) argument as MARK + JSON, which SWT's BrowserFunction cannot pass,
     * and calls the BrowserFunction window.__ti_NAME; the Java side decodes those into Properties and Lists.
     */
    private static final class SWTBrowser implements ITIBrowser {

        private static final String MARK = "\u0001json:"; //$NON-NLS-1$

        private final Browser browser;
        private final List<ITIBrowserInjectJsCallback> injectCallbacks = new ArrayList<>();
        /** The scripts defining window.NAME of each added function, run again on each new page. */
        private final List<String> wrappers = new ArrayList<>();
        private final Map<String, Object> data = Collections.synchronizedMap(new HashMap<>());
        /**
         * Calls of the page into Java in progress (UI thread): the page waits for their answers, and SWT's
         * execute and evaluate wait for the page, so scripts for the page wait in pending until they are done.
         */
        private int calls;
        private final List<Runnable> pending = new ArrayList<>();

        SWTBrowser(Composite parent) {
            browser = new Browser(parent, SWT.NONE);
            browser.addLocationListener(LocationListener.changedAdapter(e -> {
                if (e.top) {
                    wrappers.forEach(browser::execute);
                }
                for (ITIBrowserInjectJsCallback callback : new ArrayList<>(injectCallbacks)) {
                    callback.run(e.top);
                }
            }));
        }

        @Override
        public void addFunction(String name, int argumentCount, ITIBrowserFunction function) {
            String javaName = "__ti_" + name; //$NON-NLS-1$
            new BrowserFunction(browser, javaName) {
                @Override
                public Object function(Object[] arguments) {
                    Object[] decoded = new Object[arguments.length];
                    for (int i = 0; i < arguments.length; i++) {
                        decoded[i] = decode(arguments[i]);
                    }
                    calls++;
                    try {
                        return function.execute(decoded);
                    } finally {
                        if (--calls == 0) {
                            List<Runnable> runs = new ArrayList<>(pending);
                            pending.clear();
                            runs.forEach(SWTBrowser.this::later);
                        }
                    }
                }
            };
            String wrapper = "window." + name + " = function() {" //$NON-NLS-1$ //$NON-NLS-2$
                + " function isObj(x) { return x !== null && typeof x === 'object' && !Array.isArray(x); }" //$NON-NLS-1$
                + " var a = Array.prototype.map.call(arguments, function(x) {" //$NON-NLS-1$
                + " return isObj(x) || (Array.isArray(x) && x.some(isObj)) ? '" + MARK + "' + JSON.stringify(x) : x; });" //$NON-NLS-1$ //$NON-NLS-2$
                + " return window." + javaName + ".apply(window, a); };"; //$NON-NLS-1$ //$NON-NLS-2$
            wrappers.add(wrapper);
            browser.execute(wrapper);
        }

        private static Object decode(Object argument) {
            if (argument instanceof String && ((String) argument).startsWith(MARK)) {
                String json = ((String) argument).substring(MARK.length());
                return json.startsWith("[") ? toJava(new JSONArray(json)) : toJava(new JSONObject(json)); //$NON-NLS-1$
            }
            return argument;
        }

        private static Object toJava(Object json) {
            if (json instanceof JSONObject) {
                Properties properties = new Properties();
                for (String key : ((JSONObject) json).keySet()) {
                    Object value = ((JSONObject) json).get(key);
                    if (value != JSONObject.NULL) {
                        properties.setProperty(key, value.toString());
                    }
                }
                return properties;
            }
            if (json instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (Object element : (JSONArray) json) {
                    list.add(toJava(element));
                }
                return list;
            }
            return json == JSONObject.NULL ? null : json;
        }

        @Override
        public void addInjectJsCallback(ITIBrowserInjectJsCallback callback) {
            injectCallbacks.add(callback);
        }

        @Override
        public void setUrl(String url) {
            browser.setUrl(url);
        }

        /** Runs later on the UI thread, once no call of the page into Java is in progress. */
        private void later(Runnable run) {
            Display.getDefault().asyncExec(() -> {
                if (browser.isDisposed()) {
                    return;
                }
                if (calls > 0) {
                    pending.add(run);
                } else {
                    run.run();
                }
            });
        }

        /** Runs the script in the page: now on the UI thread when the page is not calling Java, else later. */
        @Override
        public void execute(String script) {
            if (Display.getCurrent() != null && calls == 0) {
                browser.execute(script);
            } else {
                later(() -> browser.execute(script));
            }
        }

        /** Evaluates the expression later on the UI thread; a function value comes back as its text. */
        @Override
        public void asyncEvaluate(String script, IEvaluateResult callback) {
            later(() -> callback.run(browser.evaluate("var r = (" + script + "); return typeof r === 'function' ? String(r) : r;"))); //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        public void setFocus() {
            browser.setFocus();
        }

        /** Kept apart from the widget's data, so that other threads can read it too. */
        @Override
        public void setData(String key, Object value) {
            data.put(key, value);
        }

        @Override
        public Object getData(String key) {
            return data.get(key);
        }

        @Override
        public void dispose() {
            browser.dispose();
        }
    }
}
