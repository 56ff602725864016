/*
 * Serves IDE information over HTTP routes and pushes IDE events back to local HTTP listeners. Each
 * route is a BaseApiHandler built by its own factory method and returned together from
 * createApiHandlers; the handlers read IDE services, code-generation tool and product discovery,
 * and build preferences, and answer through endResponse. Listeners added through /registerListener
 * go into a port-to-path map, and broadcastEvent queues an event and schedules a job that sends
 * one GET per event per listener. The event queue and the listener map are shared between request
 * threads and that job, and each is guarded by synchronizing on itself.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.servlets;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentMessages;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseApiServlet;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.IIDEServices;
import com.ti.common.project.core.internal.build.BuildPreferences;
import com.ti.common.project.core.internal.tools.ADiscoveryManager;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.reader.ProductDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet for providing access to all core IDE services.
 */
@SuppressWarnings("nls")
public class IDEServlet extends BaseApiServlet {

    /*
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /*
     * 'Get IDE info' route.
     */
    static public final String PATH__GET_IDE_INFO = "/getIDEInfo";

    /*
     * 'Get compilers' route.
     */
    static public final String PATH__GET_COMPILERS = "/getCompilers";

    /*
     * 'Get products' route.
     */
    static public final String PATH__GET_PRODUCTS = "/getProducts";

    /*
     * 'Re-discover products' route.
     */
    static public final String PATH__REDISCOVER_PRODUCTS = "/rediscoverProducts";

    /*
     * 'Sync product-discovery path' route.
     */
    static public final String PATH__SYNC_PRODUCT_DISCOVERY_PATH = "/syncProductDiscoveryPath";

    /*
     * 'Get build-preferences' route.
     */
    static public final String PATH__GET_BUILD_PREFERENCES = "/getBuildPreferences";

    /*
     * 'Register listener' route.
     */
    static public final String PATH__REGISTER_LISTENER = "/registerListener";

    /* 'productsChanged' event. */
    static public final String EVENT__PRODUCTS_CHANGED = "productsChanged";

    /* HttpEvent job. */
    private final Job                httpEventBroadcastJob;
    /**
     * Events waiting to be sent: broadcastEvent appends to it and the broadcast job takes
     * everything at once, both while holding this list's lock.
     */
    private final List<HttpEvent>    httpEventQueue     = new LinkedList<HttpEvent>();
    /**
     * Maps a port-number string to a route path stored without its leading '/'. A second
     * registration for the same port replaces the path, so there is one route per port, and the
     * LinkedHashMap keeps first-registration order, which is the order listeners are called in.
     */
    private final Map<String,String> httpEventListeners = new LinkedHashMap<String,String>();

    //
    // HttpEvent

    /*
     * HTTP event.
     */
    private class HttpEvent {
        /**
         * The args field may be null, as it is for 'productsChanged', in which case the query
         * string carries only the event name.
         */
        public final String              name;
        public final Map<String,String> args;

        public HttpEvent(String name, Map<String,String> args) {
            this.name = name;
            this.args = args;
        }
    }

    /*
     * Constructor.
     */
    public IDEServlet() {

        // The job runs apart from request threads. When Eclipse schedules a job that is already
        // running, it runs the job again once the current run ends, so events queued during a run
        // are still sent.
        this.httpEventBroadcastJob = new Job("CCS HTTP Events Job") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {

                // Drain HTTP events queue, while removing all HTTP events from the queue
                List<HttpEvent> queueCopy = null;
                // The snapshot and clear happen under one lock, so each queued event is taken by
                // exactly one run and broadcastEvent is blocked only for the copy.
                synchronized (httpEventQueue) {
                    queueCopy = new LinkedList<HttpEvent>(httpEventQueue);
                    httpEventQueue.clear();
                }

                // Copy the HTTP listeners map, to prevent synchronizing it for long periods
                Map<String,String> listenersCopy = null;
                // Listeners registered after this copy is taken are not called for the events in
                // this run, only for later ones.
                synchronized (httpEventListeners) {
                    listenersCopy = new LinkedHashMap<String,String>(httpEventListeners);
                }

                // Broadcast each HTTP event in the copy of the queue
                while (!queueCopy.isEmpty()) {

                    // Remove HTTP event from the job's internal copy of the queue
                    HttpEvent event = queueCopy.remove(0);

                    // Build the query that matches the HTTP event's name and arguments
                    StringBuilder query = new StringBuilder(MessageFormat.format("name={0}", event.name));
                    // With null args the query is just the name, for example
                    // "name=productsChanged".
                    if (event.args != null) {
                        for (Map.Entry<String,String> arg : event.args.entrySet()) {
                            // Each argument is appended as '&key=value', so args {a=1} for event x
                            // give "name=x&a=1".
                            query.append(MessageFormat.format("&{0}={1}", arg.getKey(), arg.getValue()));
                        }
                    }

                    // For each HTTP listener, send a GET request with the
                    // HTTP event as query-string arguments
                    for (Map.Entry<String,String> listenerEntry : listenersCopy.entrySet()) {

                        String localPort = listenerEntry.getKey();
                        String path = listenerEntry.getValue();

                        try {
                            URL url = new URL("http", "localhost", Integer.parseInt(localPort), MessageFormat.format("/{0}?{1}", path, query.toString()));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("GET");

                            // Send the request
                            connection.getResponseCode();
                            // The status code is read only so that the request is actually sent
                            // and answered. The code and the body are ignored, and the connection
                            // is then released.
                            connection.disconnect();

                        } catch (Exception x) {
                            // Log and continue with the remaining listeners
                            ProjectWebcontentPlugin.log(x);
                        }
                    }
                }

                // The job reports OK even when some listeners failed, because each failure is
                // logged inside the loop and does not stop the others.
                return Status.OK_STATUS;
            }
        };

        // The subscription is made here, so the 'productsChanged' event goes out for the life of
        // this instance without any route being called first.
        registerListeners();
    }

    @Override
    protected BaseApiHandler[] createApiHandlers() {
        return new BaseApiHandler[] { createHandler_getIDEInfo(), createHandler_getCompilers(), createHandler_getProducts(),
                createHandler_rediscoverProducts(), createHandler_syncProductDiscoveryPath(), createHandler_getBuildPreferences(),
                createHandler_registerListener() };
    }

    private BaseApiHandler createHandler_getIDEInfo() {
        return new BaseApiHandler(PATH__GET_IDE_INFO, "GET", "Returns a JSON object containing the CCS IDE build version and install-location.",
                "/getIDEInfo") {

            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

                try {

                    IIDEServices ideServices = CommonCorePlugin.getDefault().getIDEServices();

                    JSONObject jsInfo = new JSONObject();
                    // Version and install location are sent as their toString forms, and the
                    // bundle version qualifier is added as 'buildTimestamp'.
                    jsInfo.put("version", ideServices.getVersion().toString());
                    jsInfo.put("location", ideServices.getInstallLocation().toString());

                    // Append the bundle version qualifier as the build timestamp
                    jsInfo.put("buildTimestamp", CommonCorePlugin.getDefault().getBundle().getVersion().getQualifier());

                    // Any exception from the service lookup or the JSON building skips this call
                    // and is answered instead by endResponse(res, x).
                    endResponse(res, jsInfo);

                } catch (Exception x) {
                    endResponse(res, x);
                }
            }
        };
    }

    private BaseApiHandler createHandler_getCompilers() {
        return new BaseApiHandler(PATH__GET_COMPILERS, "GET", "Returns a JSON object listing all currently known compilers.", "/getCompilers") {

            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

                try {

                    // Each tool becomes an object with 'family', 'toolChain', 'version' and
                    // 'location' keys, and a 'vendor' key only when the version carries a vendor.
                    JSONArray jsCompilers = new JSONArray();

                    // Obtain all code-generation tools installed - for all ISA families
                    for (ISAFamily isaFamily : ISAFamily.getInstances()) {

                        // Get/publish only build-tool families
                        if (!isaFamily.getBuildToolFamilyName().equals(isaFamily.getName())) {
                            // A family whose build-tool family name differs from its own name is
                            // skipped, so tools are listed only under the families that name
                            // themselves as the build-tool family.
                            continue;
                        }

                        // Get/publish all code-gen tools
                        for (CodegenToolDescriptor tool : CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(isaFamily, false)) {
                            JSONObject jsCompiler = new JSONObject();
                            jsCompiler.put("family", isaFamily.getBuildToolFamilyName());
                            jsCompiler.put("toolChain", tool.getVersion().toolChain.name());
                            jsCompiler.put("version", tool.getVersion().toDisplayString());
                            jsCompiler.put("location", tool.getLocation().toString());
                            if (tool.getVersion().vendor != null) {
                                jsCompiler.put("vendor", tool.getVersion().vendor);
                            }
                            // Tools from all qualifying families go into one flat array, in the
                            // order ISAFamily.getInstances returns the families.
                            jsCompilers.put(jsCompiler);
                        }
                    }

                    endResponse(res, jsCompilers);

                } catch (Exception x) {
                    endResponse(res, x);
                }
            }
        };
    }

    private BaseApiHandler createHandler_getProducts() {
        return new BaseApiHandler(PATH__GET_PRODUCTS, "GET",
                "Returns a JSON object listing all currently known third-party products. Products are discovered at IDE startup, or when the '/rediscoverProducts' API is invoked.", "/getProducts") {

            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

                try {

                    JSONArray jsProducts = new JSONArray();

                    // Obtain all products discovered so far
                    for (ProductDescriptor pd : ProductDiscoveryManager.INSTANCE.getAllDiscoveredProductDescriptors()) {
                        JSONObject jsProduct = new JSONObject();
                        jsProduct.put("name", pd.name);
                        jsProduct.put("version", pd.version.toDisplayString());
                        jsProduct.put("location", pd.location.toString());
                        jsProduct.put("id", pd.id);
                        // The enum names are lowercased with Locale.ENGLISH, so the result does
                        // not change with the machine's default locale, where for example Turkish
                        // rules would lowercase 'I' to a dotless 'ı'.
                        jsProduct.put("style", pd.style.name().toLowerCase(Locale.ENGLISH));
                        jsProduct.put("status", pd.status.name().toLowerCase(Locale.ENGLISH));
                        jsProducts.put(jsProduct);
                    }

                    endResponse(res, jsProducts);

                } catch (Exception x) {
                    endResponse(res, x);
                }
            }
        };
    }

    private BaseApiHandler createHandler_rediscoverProducts() {
        return new BaseApiHandler(PATH__REDISCOVER_PRODUCTS, "GET", "Triggers re-discovery of third-party products available in the file-system.",
                "/rediscoverProducts") {

            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

                // This handler has no try/catch, unlike the others, so an exception from
                // rediscover leaves handle instead of becoming an error response.
                ProductDiscoveryManager.INSTANCE.rediscover(null, true);
                endResponse(res);
            }
        };
    }

    private BaseApiHandler createHandler_syncProductDiscoveryPath() {
        return new BaseApiHandler(
                PATH__SYNC_PRODUCT_DISCOVERY_PATH,
                "GET, POST",
                "Returns a JSON array listing the fully expanded product search-path (already expanded to 3 levels deep). This API is meant be invoked by TIRex, at startup, to synchronize the product discovery-paths between TIRex and CCS. " +
                "TIRex should use the search-path, returned by this API, to discover products directly (without expanding it further), to avoid duplicating discovery-path expansion logic." +
                "<br/><br/>" +
                "This API accepts a JSON array of strings in the request body, which TIRex can use to pass in a search-path that would be used by CCS for the current runtime session only. " +
                "This can be used to handle multiple CCS installs - TIRex would query each CCS for its search-path, while passing to each CCS the union of all search-paths collected from all other CCS installs.",
                "/syncProductDiscoveryPath") {

            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

                // Only a JSONArray body is used; a body of any other type, or none at all, gives
                // an empty transient path.
                Object body = getBody(req);

                // The LinkedHashSet keeps the first-seen order and drops repeated entries. Entries
                // that are not existing directories are skipped, so ["C:/ti", "missing"] keeps
                // only C:/ti, and only if it is a directory.
                Set<File> externalDiscoveryPath = new LinkedHashSet<File>();

                // If reading an element throws, the loop stops and the entries added before it are
                // kept.
                try {

                    // Process transient product discovery-path, if present
                    if (body instanceof JSONArray) {
                        JSONArray jsExternalDiscoveryPath = (JSONArray) body;
                        for (int i = 0; i < jsExternalDiscoveryPath.length(); ++i) {
                            File dir = new File(jsExternalDiscoveryPath.getString(i));
                            if (dir.isDirectory()) {
                                externalDiscoveryPath.add(dir);
                            }
                        }
                    }

                } catch (Exception x) {
                    // Nothing to do - it just means we have no transient product discovery-path
                }

                // Set transient product discovery-path (used only for the current CCS session)
                ProductDiscoveryManager.INSTANCE.setTransientProductDiscoverySearchPath(externalDiscoveryPath);

                // The transient path is set on every call, before the search path is read, so the
                // array returned reflects the path just supplied. It is set to an empty set when
                // the body held no usable array.
                try {

                    JSONArray jsCCSDiscoveryPath = new JSONArray();

                    // Obtain the search-path from CCS
                    for (File location : ProductDiscoveryManager.INSTANCE.getProductDiscoverySearchPath(false)) {
                        // Path.fromOSString followed by toString gives '/' separators, so
                        // C:\ti\products is returned as C:/ti/products.
                        jsCCSDiscoveryPath.put(Path.fromOSString(location.getAbsolutePath()).toString());
                    }

                    // Publish the CCS search-path
                    endResponse(res, jsCCSDiscoveryPath);

                } catch (Exception x) {
                    endResponse(res, x);
                }
            }
        };
    }

    private BaseApiHandler createHandler_getBuildPreferences() {
        return new BaseApiHandler(PATH__GET_BUILD_PREFERENCES, "GET",
                "Returns a JSON object containing global build-preferences. Global build-preferences are applicable unless overridden at project-scope.", "/getBuildPreferences") {

            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

                try {

                    JSONObject jsPreferences = new JSONObject();

                    JSONArray jsLookupPath = new JSONArray();
                    // Each lookup location is written with IPath.toString, so it uses '/'
                    // separators.
                    for (IPath location : BuildPreferences.INSTANCE.getProductSourceLookupPath()) {
                        jsLookupPath.put(location.toString());
                    }

                    // Report the product source lookup-path under both
                    // 'productSourceLookupPath' and 'packagePath'
                    jsPreferences.put("productSourceLookupPath", jsLookupPath);
                    // One JSONArray instance is stored under both keys, so both keys always hold
                    // identical contents.
                    jsPreferences.put("packagePath", jsLookupPath);

                    endResponse(res, jsPreferences);

                } catch (Exception x) {
                    endResponse(res, x);
                }
            }
        };
    }

    private BaseApiHandler createHandler_registerListener() {
        return new BaseApiHandler(PATH__REGISTER_LISTENER, "GET",
                "Registers a local HTTP port, and route, as a listener for IDE events. The listener API will be invoked in the form '<pre>http://localhost:&lt;localPort&gt;/&lt;path&gt;?name=&lt;eventName&gt;[&arg=&lt;arg&gt;]*</pre>'. The IDE currently fires only one event - 'productsChanged'.",
                "/registerListener?" + " localPort=&lt;port-number&gt;" + " &amp;path=&lt;route&gt;<br/>" + "\tlocalPort           [required] Port-number, on localhost, where an HTTP server is listening for GET requests.<br/>" + "\tpath                [required] Route, on localhost, where the HTTP server is listening for GET requests.") {

            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

                // Parse required arguments
                String localPort = getParam(req, "localPort");
                String path = getParam(req, "path");

                // Validate required arguments
                if (localPort == null) {
                    // Each missing argument gets its own message and returns at once, so only the
                    // first missing one is reported and nothing is registered.
                    endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "localPort"));
                    return;
                }
                if (path == null) {
                    endResponse(res, NLS.bind(ProjectWebcontentMessages.msg_missingArgument, "path"));
                    return;
                }

                // The port must be a valid TCP port-number on localhost
                int port;
                try {
                    // Surrounding spaces are trimmed, so " 8080 " parses to 8080. A value that is
                    // not a number becomes -1, which the range check below then rejects.
                    port = Integer.parseInt(localPort.trim());
                } catch (NumberFormatException x) {
                    port = -1;
                }
                // The range check rejects values such as 0, 70000 or "abc" before anything is
                // stored.
                if (port < 1 || port > 65535) {
                    endResponse(res, NLS.bind("Invalid argument: {0}", "localPort"));
                    return;
                }
                // Storing the parsed number means "08080" and "8080" share one key, and the job's
                // parseInt on this key cannot fail.
                localPort = String.valueOf(port);

                // Trim the leading '/' off the path
                if (path.startsWith("/")) {
                    // Only one leading '/' is removed because the job adds its own. "/events" is
                    // stored as "events" and called as "/events", while "//x" becomes "/x".
                    path = path.substring(1);
                }

                synchronized (httpEventListeners) {
                    // The map is written under its own lock because the broadcast job copies it on
                    // another thread.
                    httpEventListeners.put(localPort, path);
                }

                // Publish the result JSON response
                endResponse(res);
            }
        };
    }

    /**
     * Queues an event and schedules delivery without waiting for it; args may be null. The map
     * reference is held until the job runs, and delivery happens in queue order.
     */
    public void broadcastEvent(String name, Map<String,String> args) {

        // Create the HTTP event and
        // schedule the job to broadcast it
        synchronized (httpEventQueue) {
            httpEventQueue.add(new HttpEvent(name, args));
            // Every call schedules the job, and events queued before it starts are all sent in a
            // single run.
            httpEventBroadcastJob.schedule();
        }
    }

    private void registerListeners() {

        // Register a listener to fire an HTTP event whenever
        // the list of available products changes
        ProductDiscoveryManager.INSTANCE.addListener(new ADiscoveryManager.IDiscoveryListener() {

            @Override
            public void itemsChanged() {
                // Product changes carry no arguments, so listeners receive only
                // "name=productsChanged".
                broadcastEvent(EVENT__PRODUCTS_CHANGED, null);
            }
        });
    }
}
