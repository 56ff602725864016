// Stand-in for the host IDE's HTTP server: Jetty on localhost, port from the system property
// "ccs.port" (0 or unset picks a free one). Started once the workbench is up (org.eclipse.ui.startup);
// it creates each route provider registered under the extension point
// com.ti.ccstudio.webcontent.routeProviders and hands it the requests under /<id>/.
package com.ti.ccstudio.webcontent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.ui.IStartup;

public class CCSHttpServer implements IStartup {

    public static final String EXTENSION_POINT = "com.ti.ccstudio.webcontent.routeProviders"; //$NON-NLS-1$

    private static Server server;

    public static int getPort() {
        return server == null ? -1 : ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void earlyStartup() {
        try {
            start();
        } catch (Exception x) {
            Platform.getLog(CCSHttpServer.class).error("CCS HTTP server failed to start", x); //$NON-NLS-1$
        }
    }

    private static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        final Map<String, IHttpRouteProvider> providers = new LinkedHashMap<String, IHttpRouteProvider>();
        Server jetty = new Server(new InetSocketAddress("localhost", Integer.getInteger("ccs.port", 0))); //$NON-NLS-1$ //$NON-NLS-2$
        jetty.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = target.startsWith("/") ? target.substring(1) : target; //$NON-NLS-1$
                int slash = path.indexOf('/');
                IHttpRouteProvider provider = providers.get(slash < 0 ? path : path.substring(0, slash));
                if (provider != null) {
                    provider.handle(slash < 0 ? "" : path.substring(slash), baseRequest, request, response); //$NON-NLS-1$
                }
            }
        });
        jetty.start();
        server = jetty;
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            try {
                IHttpRouteProvider provider = (IHttpRouteProvider)element.createExecutableExtension("class"); //$NON-NLS-1$
                providers.put(provider.getId(), provider);
            } catch (CoreException x) {
                Platform.getLog(CCSHttpServer.class).log(x.getStatus());
            }
        }
    }
}
