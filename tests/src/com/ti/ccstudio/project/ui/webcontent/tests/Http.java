/*
 * Sends one request to the IDE's HTTP server on localhost under the /ide prefix, and reads the
 * whole answer in the constructor: the status code first, then the body. Callers get the status,
 * the body and the connection itself, which they use for response headers.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import com.ti.ccstudio.webcontent.CCSHttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A GET (or POST) on the running "ide" route: status, headers and body. */
public class Http {
    public final int status;
    public final String body;
    public final HttpURLConnection connection;

    private Http(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.status = connection.getResponseCode();
        // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so those bodies come
        // from the error stream; that stream can be null when the server sent nothing, which gives
        // an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        this.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static Http get(String routeAndQuery) throws IOException {
        URL url = new URL("http://localhost:" + CCSHttpServer.getPort() + "/ide" + routeAndQuery);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // The read timeout is 300000 ms, five minutes, because sync requests answer only after
        // their work ends.
        connection.setReadTimeout(300000);
        return new Http(connection);
    }

    public static Http post(String route, String body) throws IOException {
        URL url = new URL("http://localhost:" + CCSHttpServer.getPort() + "/ide" + route);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // With setDoOutput, HttpURLConnection sends the written bytes as a POST body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new Http(connection);
    }
}
