// Stand-in for the host IDE's HTTP route provider API: a provider serves every request under
// /<getId()>/ of the host's HTTP server.
package com.ti.ccstudio.webcontent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public interface IHttpRouteProvider {

    String getId();

    void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response);
}
