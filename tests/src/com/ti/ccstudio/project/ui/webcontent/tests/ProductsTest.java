/*
 * Makes product folders, each holding a product.properties file, under the search path, then
 * checks what /getProducts lists after /rediscoverProducts. Syncing the discovery path posts a
 * JSON array of folders and reads back the path that results. Event tests start Listener, a small
 * local HTTP server, register its port with /registerListener, and take the request lines it
 * received from a queue. Product folders are never deleted, so products made by earlier tests stay
 * listed later; each test uses ids of its own.
 */
package com.ti.ccstudio.project.ui.webcontent.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A13 products, A14 rediscover, A15 search path, A17 listener; then registerListener's port checks
 * and when events are sent. Products are folders made here under the search path that test.sh gives
 * (ccs.products.path).
 */
public class ProductsTest {

    /**
     * Read once when the class loads; if the system property is missing, File's constructor throws
     * and the class fails to initialise.
     */
    static final File SEARCH_PATH = new File(System.getProperty("ccs.products.path"));

    /** Makes a product folder: its product.properties holds the lines. */
    static File product(File folder, String... lines) throws IOException {
        // The lines are joined by newlines, so ("id=x", "version=1") becomes two property lines;
        // Fixture.write creates any missing parent folders.
        Fixture.write(folder, "product.properties", String.join("\n", lines));
        return folder;
    }

    /** The product with the id in /getProducts, or null. */
    static JSONObject listed(String id) throws IOException {
        // Each call asks the server again, so the result follows its latest discovery.
        JSONArray products = new JSONArray(Http.get("/getProducts").body);
        for (int i = 0; i < products.length(); i++) {
            // The first entry whose id matches exactly is returned.
            if (id.equals(products.getJSONObject(i).getString("id"))) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void productsOnTheSearchPathAreListed() throws Exception {
        // Nested two folders below the search path, and given a style line that must come back as
        // is.
        File sdk = product(new File(SEARCH_PATH, "vendor/sdk_1_0"), "id=example.sdk", "name=Example SDK",
                "version=1.0.0.beta", "style=legacy");
        Http.get("/rediscoverProducts");
        JSONObject listed = listed("example.sdk");
        assertEquals("Example SDK", listed.getString("name"));
        assertEquals("1.0.0.beta", listed.getString("version"));
        assertEquals(sdk.getAbsolutePath(), listed.getString("location"));
        assertEquals("legacy", listed.getString("style"));
        // A product that is only found on the path is listed as not installed.
        assertEquals("not_installed", listed.getString("status"));
    }

    @Test
    public void rediscoverFindsAProductAddedOnDisk() throws Exception {
        // Products are listed before the new folder exists.
        Http.get("/getProducts");
        product(new File(SEARCH_PATH, "tools_2"), "id=example.tools", "name=Tools", "version=2.0.0");
        // Until rediscovery the new product must stay unlisted, so /getProducts is expected not to
        // rescan the disk by itself.
        assertNull(listed("example.tools"));
        assertEquals(200, Http.get("/rediscoverProducts").status);
        // Its properties have no style line, and the listing must report "standard".
        assertEquals("standard", listed("example.tools").getString("style"));
    }

    @Test
    public void syncedFoldersJoinTheSearchPathExpandedThreeLevels() throws Exception {
        // A sibling of the search path, so its folders get onto the path only through syncing.
        File extra = new File(SEARCH_PATH.getParentFile(), "synced");
        // level3 sits two folders below extra and level4 three; the path gets extra, extra/a and
        // extra/a/b but not extra/a/b/c, so only level3 is found.
        product(new File(extra, "a/b"), "id=example.level3", "name=Level 3", "version=3.0.0");
        product(new File(extra, "a/b/c"), "id=example.level4", "name=Level 4", "version=4.0.0");
        // The second posted folder does not exist.
        String body = new JSONArray(Arrays.asList(extra.getPath(), extra.getPath() + "/missing")).toString();
        List<Object> path = new JSONArray(Http.post("/syncProductDiscoveryPath", body).body).toList();
        // The synced entries come last, after the setting's folders; the sublist from extra's
        // index must be exactly these three, so the missing folder is dropped and a/b/c is not
        // added.
        assertEquals(path.toString(), Arrays.asList(extra.getPath(), extra.getPath() + "/a", extra.getPath() + "/a/b"),
                path.subList(path.indexOf(extra.getPath()), path.size()));
        // The configured search path stays on the path.
        assertTrue(path.contains(SEARCH_PATH.getPath()));
        Http.get("/rediscoverProducts");
        assertNotNull(listed("example.level3"));
        assertNull(listed("example.level4"));

        // a body that is no array leaves only the setting's folders
        Http answer = Http.post("/syncProductDiscoveryPath", "{}");
        // The answer is still 200 and holds the search path but none of the synced folders.
        assertEquals(200, answer.status);
        assertTrue(answer.body.contains(SEARCH_PATH.getPath()));
        assertFalse(answer.body.contains(extra.getPath()));
    }

    @Test
    public void aRegisteredListenerHearsProductsChanged() throws Exception {
        // try-with-resources closes the server socket at the end, which stops the accept loop.
        try (Listener listener = new Listener()) {
            // path is the request path the IDE calls on the listener's port.
            assertEquals(200, Http.get("/registerListener?localPort=" + listener.port + "&path=/events").status);
            product(new File(SEARCH_PATH, "board_kit"), "id=example.kit", "name=Kit", "version=1.2.3");
            Http.get("/rediscoverProducts");
            // The event is a GET carrying its name in the query; the test waits up to 20 s for it.
            assertEquals("GET /events?name=productsChanged HTTP/1.1", listener.requests.poll(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void registerListenerChecksThePortAndEventsFollowChanges() throws Exception {
        // Port 0, a non-number and a missing port all get 400; the last answer must also name the
        // parameter.
        assertEquals(400, Http.get("/registerListener?localPort=0&path=/x").status);
        assertEquals(400, Http.get("/registerListener?localPort=http&path=/x").status);
        Http missing = Http.get("/registerListener?path=/x");
        assertEquals(400, missing.status);
        assertTrue(missing.body, missing.body.contains("localPort"));

        try (Listener listener = new Listener()) {
            Http.get("/registerListener?localPort=" + listener.port + "&path=/first");
            // The same port registered again, with a path lacking its leading slash; events must
            // go to /second.
            Http.get("/registerListener?localPort=" + listener.port + "&path=second");
            // The first rediscovery may send an event for products that earlier tests made; the
            // sleep and clear drop it, so the checks below start from an empty queue.
            Http.get("/rediscoverProducts");
            Thread.sleep(1000);
            listener.requests.clear();
            // nothing changed on disk: no event
            Http.get("/rediscoverProducts");
            // poll gives null when nothing arrives within 2 s.
            assertNull(listener.requests.poll(2, TimeUnit.SECONDS));
            // a change: one event, at the path registered last for the port
            product(new File(SEARCH_PATH, "late"), "id=example.late", "name=Late", "version=1.0.0");
            Http.get("/rediscoverProducts");
            // A new product on disk must give an event at the path registered last.
            assertEquals("GET /second?name=productsChanged HTTP/1.1", listener.requests.poll(20, TimeUnit.SECONDS));
            // A second request within 2 s fails the test, so registering the port twice must not
            // double the events.
            assertNull(listener.requests.poll(2, TimeUnit.SECONDS));
        }
    }

    /** An HTTP server on localhost that answers 200 and keeps each request line. */
    static class Listener implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, which is read back for registration.
         */
        final ServerSocket socket = new ServerSocket(0);
        final int port = socket.getLocalPort();
        final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

        Listener() throws IOException {
            // Each connection yields its request line, then gets a 200 with an empty body and is
            // closed by try-with-resources; closing the server socket makes accept throw, the
            // exception is caught, and the loop sees the socket closed and ends.
            Thread thread = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        // Only the first line is kept, such as "GET /events?name=productsChanged
                        // HTTP/1.1"; headers are not read.
                        requests.add(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine());
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    } catch (IOException closed) {
                    }
                }
            });
            // A daemon thread, so an open listener does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also ends the accept thread.
            socket.close();
        }
    }
}
