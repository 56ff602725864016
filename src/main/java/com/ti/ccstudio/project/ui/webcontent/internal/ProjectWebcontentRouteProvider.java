/*
 * Serves the "ide" HTTP route. At construction it maps every route of a fixed set of API servlets
 * to the servlet that owns it, and it schedules a background job that announces the server port.
 * On each request the target is either the root, which yields an HTML page listing every
 * registered API, or a route that is looked up case-insensitively in that map and delegated to its
 * servlet. A request that matches neither is left unhandled.
 */
package com.ti.ccstudio.project.ui.webcontent.internal;

import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseApiServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.common.BaseApiServlet.BaseApiHandler;
import com.ti.ccstudio.project.ui.webcontent.internal.common.PathResolver;
import com.ti.ccstudio.project.ui.webcontent.internal.servlets.IDEServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.servlets.ProjectBuildServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.servlets.ProjectCreateServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.servlets.ProjectDebugServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.servlets.ProjectImportServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.servlets.ProjectServlet;
import com.ti.ccstudio.project.ui.webcontent.internal.servlets.SketchImportServlet;
import com.ti.ccstudio.webcontent.CCSHttpServer;
import com.ti.ccstudio.webcontent.IHttpRouteProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jetty.server.Request;

public class ProjectWebcontentRouteProvider implements IHttpRouteProvider {

    public static final String ROUTE_ID = "ide";

    /**
     * Maps each lower-cased route to the servlet that owns it, in registration order; a servlet
     * appears once per route it declares, and a route declared twice keeps the servlet registered
     * last.
     */
    private final Map<String, BaseApiServlet> servletMap = new LinkedHashMap<String, BaseApiServlet>();

    public ProjectWebcontentRouteProvider() {
        // Runs before registerServlets, so the resolver is initialized by the time any servlet is
        // created.
        PathResolver.INSTANCE.initialize();
        registerServlets();

        // The banner is logged once from this background job, whose name is empty, not from inside
        // the constructor.
        new Job("") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                int httpServerPort = CCSHttpServer.getPort();
                String announcement = MessageFormat.format("\nCCS HTTP adapter started! [ccs.port:{0}] - " +
                        "Open ''http://localhost:{0}/{1}'' in web browser to see listing of available APIs...\n",
                        Integer.toString(httpServerPort), ROUTE_ID);
                // The trimmed text goes to the plug-in log, while the raw text, with its
                // surrounding blank lines, goes to standard output.
                ProjectWebcontentPlugin.log(announcement.trim(), null);
                System.out.println(announcement);
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    @Override
    public String getId() {
        return ROUTE_ID;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
        // Root target: builds an index page from the handlers of all servlets.
        if ("/".equals(target) || "".equals(target)) {
            // The map holds a servlet once per route, so iterating its values yields the same
            // handlers repeatedly; the set keeps each handler once, in the order first seen.
            Set<BaseApiHandler> apiHandlers = new LinkedHashSet<BaseApiHandler>();
            for (BaseApiServlet apiServlet : servletMap.values()) {
                apiHandlers.addAll(apiServlet.getApiHandlers().values());
            }

            StringBuilder listing = new StringBuilder();
            for (BaseApiHandler apiHandler : apiHandlers) {
                // Each handler becomes one table block: the route in bold spanning three rows, the
                // HTTP method, the description, and the usage text in a pre block; the fields are
                // appended as-is.
                listing.append(
                           new StringBuilder(256)
                               .append("<tr height=30/><tr><td valign='top' align='right' rowspan='3' style='background:#eee;'><b>")
                               .append(apiHandler.route)
                               .append("</b></td>")
                               .append("<td style='background:#eee;'>")
                               .append("[").append(apiHandler.method).append("]")
                               .append("</td>")
                               .append("</tr><tr><td>")
                               .append(apiHandler.description)
                               .append("</td></tr>")
                               .append("<tr><td>Usage:&nbsp;<pre>")
                               .append(apiHandler.usage)
                               .append("</pre>")
                               .append("</td></tr>")
                               .toString());
            }

            try {
                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().write(
                           new StringBuilder(4096)
                               .append("<style>")
                                   .append("body{font-family:arial;font-size:15;}")
                                   .append("td{padding:10px;}")
                                   .append("pre{display:inline;}")
                               .append("</style>")
                               .append("<body>")
                               .append("<table cellspacing='5'>")
                               .append(listing)
                               .append("<tr height=30/>")
                               .append("</table>")
                               .append("</body>")
                               .toString());
                // The request is marked handled only after the page is written; an IOException
                // from getWriter leaves it unhandled.
                baseRequest.setHandled(true);
            } catch (IOException ignored) {
            }
        } else {
            // try to find servlet where to delegate request processing...
            BaseApiServlet servlet = servletMap.get(target.toLowerCase(Locale.ENGLISH));
            // Targets are lower-cased in English before lookup, so a target that differs only in
            // letter case from a registered route still matches; a miss leaves baseRequest
            // unhandled.
            if (servlet != null) {
                // The servlet picks the handler through its own path lookup and turns any
                // Throwable into a 500 status, so no exception reaches this method.
                servlet.handle(request, response);
                baseRequest.setHandled(true);
            }
        }
    }

    /**
     * Registration order sets the order of the index page and decides which servlet wins when two
     * declare the same route.
     */
    private void registerServlets() {
        registerServlet( new ProjectCreateServlet() );
        registerServlet( new ProjectImportServlet() );
        registerServlet( new SketchImportServlet() );
        registerServlet( new ProjectBuildServlet() );
        registerServlet( new ProjectDebugServlet() );
        registerServlet( new ProjectServlet() );
        registerServlet( new IDEServlet() );
    }

    private void registerServlet(BaseApiServlet servlet) {
        // Each route of the servlet gets its own key, so one instance can serve several routes.
        for (BaseApiHandler apiHandler : servlet.getApiHandlers().values()) {
            servletMap.put(apiHandler.route.toLowerCase(Locale.ENGLISH), servlet);
        }
    }
}
