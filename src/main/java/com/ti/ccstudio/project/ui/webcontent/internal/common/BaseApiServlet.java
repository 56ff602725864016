/*
 * Base class for the JSON-over-HTTP API servlets. Each subclass supplies handlers that pair a
 * route with a description and handling code, and the base class dispatches a request to the
 * handler whose route matches the request path. It also provides the pieces handlers share:
 * parameter and body readers, and the endResponse family that writes JSON, headers, and 400 or 500
 * replies. SerializableRequest saves a request's parameters to a per-class file in the plug-in
 * state area so the request can be reloaded later.
 */
package com.ti.ccstudio.project.ui.webcontent.internal.common;

import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentPlugin;
import com.ti.ccstudio.project.ui.webcontent.internal.ProjectWebcontentRouteProvider;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BaseApiServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Checked error for invalid client input; the endResponse overload that takes it sends its
     * message as a 400 reply.
     */
    public static class RequestException extends Exception {
        private static final long serialVersionUID = 1L;
        public RequestException(String message) {
            super(message);
        }
    }

    /**
     * Request parameters captured in serializable form; subclasses add their own fields, and the
     * whole object is written with Java serialization to one file per concrete class.
     */
    public static class SerializableRequest implements Serializable {
        private static final long serialVersionUID = 1L;

        public final boolean sync;
        public final transient boolean isOriginal = true;

        protected SerializableRequest(HttpServletRequest req) {
            // A missing parameter, or any value other than a case-insensitive "true", gives false.
            this.sync = getBooleanParam(req, "sync");
        }

        /**
         * Returns the stored request for the given class, or null when no file exists or the file
         * cannot be read or cast; the file stays on disk.
         */
        public static SerializableRequest loadPending(Class<? extends SerializableRequest> requestClass) {
            SerializableRequest instance = null;

            File reqFile = getPendingRequestFile(requestClass);
            if (reqFile.exists()) {
                ObjectInputStream is = null;
                try {
                    is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(reqFile)));
                    instance = (SerializableRequest) is.readObject();
                } catch (Exception ignored){
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            return instance;
        }

        /**
         * Overwrites any earlier pending request of the same class; write failures are swallowed,
         * so the caller cannot tell whether the file was written.
         */
        public void storePending() {
            ObjectOutputStream os = null;
            try {
                os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(getPendingRequestFile(getClass()))));
                os.writeObject(this);
            } catch (Exception ignored) {
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        public void deletePending() {
            File reqFile = getPendingRequestFile(getClass());
            if (reqFile.exists()) {
                reqFile.delete();
            }
        }

        /**
         * The file is named after the fully qualified class name plus .pending and sits in the
         * plug-in state location, so each request class holds at most one pending request; the
         * plug-in must be active.
         */
        private static File getPendingRequestFile(Class<? extends SerializableRequest> requestClass) {
            return new File(Platform.getStateLocation(ProjectWebcontentPlugin.getDefault().getBundle()).toFile(), requestClass.getName() + ".pending");
        }
    }

    /**
     * Inner class, so each handler belongs to the servlet instance that created it; route is the
     * dispatch key, while method, description and usage only feed the index page.
     */
    public abstract class BaseApiHandler {
        public final String route;
        public final String method;
        public final String description;
        public final String usage;

        protected BaseApiHandler(String route, String method, String description, String usage) {
            this.route = route;
            this.method = method;
            this.description = description;
            this.usage = usage;
        }

        public abstract void handle(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException;
    }

    /**
     * Maps each lower-cased route to its handler in creation order; a later handler with the same
     * route replaces an earlier one.
     */
    protected Map<String, BaseApiHandler> apiHandlers = new LinkedHashMap<String, BaseApiHandler>();

    protected BaseApiServlet() {
        // createApiHandlers is called from this constructor, before a subclass's own field
        // initializers run, so it must not depend on them.
        for (BaseApiHandler apiHandler : createApiHandlers()) {
            apiHandlers.put(apiHandler.route.toLowerCase(Locale.ENGLISH), apiHandler);
        }
    }

    public final Map<String, BaseApiHandler> getApiHandlers() {
        return apiHandlers;
    }

    protected abstract BaseApiHandler[] createApiHandlers();

    /**
     * Entry point used by the route provider; any Throwable, including an unchecked one from a
     * handler, is logged and turned into a 500 status.
     */
    public void handle(HttpServletRequest req, HttpServletResponse res) {
        try {
            this.doGet(req, res);
        } catch (Throwable x) {
            endResponse(res, x);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // When no handler matches, nothing is written to the response.
        BaseApiHandler apiHandler = apiHandlers.get(getServletPath(req));
        if (apiHandler != null) {
            apiHandler.handle(req, res);
        }
    }

    /**
     * Takes the path info, or the servlet path when that is empty, strips a leading /ide prefix
     * and lower-cases the rest; e.g. /ide/Project/Create becomes /project/create. Returns null
     * when both paths are empty.
     */
    protected static String getServletPath(HttpServletRequest req) {
        String path = req.getPathInfo();
        if (path == null || path.isEmpty()) {
            path = req.getServletPath();
        }

        if (path != null && !path.isEmpty()) {
            if (path.startsWith("/" + ProjectWebcontentRouteProvider.ROUTE_ID)) {
                path = path.substring(ProjectWebcontentRouteProvider.ROUTE_ID.length() + 1);
            }
            return path.toLowerCase(Locale.ENGLISH);
        }

        return null;
    }

    /**
     * Each successful reply ends here with status 200, after any body and headers.
     */
    protected static void endResponse(HttpServletResponse res) {
        res.setStatus(HttpServletResponse.SC_OK);
    }

    protected static void endResponse(HttpServletResponse res, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                setHeader(res, e.getKey(), e.getValue());
            }
        }
        endResponse(res);
    }

    protected static void endResponse(HttpServletResponse res, JSONObject body) throws IOException {
        endResponse(res, body, null);
    }

    /**
     * Sets the JSON content type, prints the body, then adds the headers and the 200 status; a
     * failure while writing is logged and becomes a 500.
     */
    protected static void endResponse(HttpServletResponse res, JSONObject body, Map<String, String> headers) {
        try {
            res.setContentType("application/json");
            res.getWriter().print(body.toString());
            endResponse(res, headers);
        } catch (Exception x) {
            endResponse(res, x);
        }
    }

    protected static void endResponse(HttpServletResponse res, JSONArray body) {
        endResponse(res, body, null);
    }

    protected static void endResponse(HttpServletResponse res, JSONArray body, Map<String, String> headers) {
        try {
            res.setContentType("application/json");
            res.getWriter().print(body.toString());
            endResponse(res, headers);
        } catch (Exception x) {
            endResponse(res, x);
        }
    }

    protected static void endResponse(HttpServletResponse res, CommonServiceCallback callback) {
        endResponse(res, callback, null);
    }

    /**
     * An error outcome is still sent with status 200, as {"error": message} built from the first
     * issue whose own severity is ERROR. Every other outcome, including an ERROR total with no
     * such issue, gives {"result": "OK"}.
     */
    protected static void endResponse(HttpServletResponse res, CommonServiceCallback callback, Map<String, String> headers) {
        if (callback.getMultiStatus().getSeverity() == IStatus.ERROR) {
            for (Object issueObject : callback.issues) {
                IStatus issue = (IStatus) issueObject;
                if (issue.getSeverity() == IStatus.ERROR) {
                    endResponse(res, new JSONObject(Collections.singletonMap("error", issue.getMessage())), headers);
                    return;
                }
            }
        }

        endResponse(res, new JSONObject(Collections.singletonMap("result", "OK")), headers);
    }

    /**
     * Client errors go out through sendError as HTTP 400 with the message; if that fails, the
     * exception is logged and the status is set to 500.
     */
    protected static void endResponse(HttpServletResponse res, String error) {
        try {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, error);
        } catch (Exception x) {
            endResponse(res, x);
        }
    }

    protected static void endResponse(HttpServletResponse res, RequestException error) {
        endResponse(res, error.getMessage());
    }

    /**
     * Logs the error, then sets status 500; no body is written.
     */
    protected static void endResponse(HttpServletResponse res, Throwable unexpectedError) {
        ProjectWebcontentPlugin.log(unexpectedError);
        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Adds the CCS-API- prefix unless the key already has it, e.g. Project becomes
     * CCS-API-Project; setHeader replaces any earlier value of that header.
     */
    protected static void setHeader(HttpServletResponse res, String key, String value) {
        if (!key.startsWith("CCS-API-")) {
            key = "CCS-API-" + key;
        }

        res.setHeader(key, value);
    }

    /**
     * When a parameter is repeated, only its first value counts; an absent parameter gives null.
     */
    protected static String getParam(HttpServletRequest request, String name) {
        String[] value = request.getParameterValues(name);
        if (value != null && value.length != 0) {
            // we do not support multiple value params
            return value[0];
        } else {
            return null;
        }
    }

    protected static boolean getBooleanParam(HttpServletRequest request, String name) {
        String value = getParam(request, name);
        return Boolean.parseBoolean(value);
    }

    /**
     * The separator is a regular expression for String.split, so characters such as | or . need
     * escaping. For example, "a,b,,c" with "," gives [a, b, , c], while trailing empty parts are
     * dropped. Returns a modifiable list, or null when the parameter is missing or empty.
     */
    protected static List<String> getListParam(HttpServletRequest request, String name, String separator) {
        String value = getParam(request, name);
        if (value != null && value.length() != 0) {
            return new LinkedList<String>(Arrays.asList(value.split(separator)));
        } else {
            return null;
        }
    }

    /**
     * Puts each ;-separated part of the parameter on its own line, e.g. a=1;b=2 becomes
     * a=1\nb=2\n; StringTokenizer skips empty parts such as those between ;;, and a missing
     * parameter gives null.
     */
    protected static String getCookieParam(HttpServletRequest request, String name) {
        String value = getParam(request, name);
        if (value != null){
           StringBuilder sb = new StringBuilder();
           StringTokenizer st = new StringTokenizer(value,";");
           while (st.hasMoreTokens()) {
              sb.append(st.nextToken() + '\n');
           }
           return sb.toString();
        }
        else {
           return value;
        }
     }

    /**
     * Reads the first JSON value of the request body, which may be an object, array, string or
     * number; an empty or malformed body gives null, and the input stream is closed afterwards.
     */
    protected static Object getBody(HttpServletRequest request) {
        Object jsBody = null;
        InputStream in = null;
        try {
            JSONTokener jsTok = new JSONTokener(in = request.getInputStream());
            jsBody = jsTok.nextValue();
        } catch (Exception ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return jsBody;
    }

   /**
    * Writes the trimmed cookie as UTF-8 to a .cookie file at the project root. Nothing happens for
    * a null project, a null or empty cookie, or a file that already exists, and creation errors
    * are ignored.
    */
   protected void addCookieFile(IProject project, String cookie) {
      if (project == null) {
         return;
      }

      if (cookie != null && !cookie.isEmpty()) {
         final IFile cookieFile = project.getFile(".cookie");
         if (!cookieFile.exists()) {
            try {
               final InputStream reader = new ByteArrayInputStream( cookie.trim().getBytes(StandardCharsets.UTF_8) );
               // The wrapper passes the bytes through one at a time; the true flag makes create
               // proceed even if the workspace is out of sync with the file system.
               cookieFile.create(new InputStream() {
                  @Override
                  public int read() throws IOException {
                     // The text's UTF-8 bytes, one at a time; -1 at the end also ends this
                     // stream.
                     return reader.read();
                     }
               }, true, new NullProgressMonitor() );
            }
            catch (Exception ignored) {
            }
         }
      }
   }
}
