/*
 * Starts, once per JVM, an HTTP server and an HTTPS CONNECT proxy on the ports given by the
 * http.proxyPort and https.proxyPort system properties, both using one handler. Later calls to
 * start only clear the request log and the scripted queue. The handler records each request, then
 * answers with the next queued body if there is one and otherwise passes the exchange to
 * WebStandIn serving stubs/web. waitFor lets a test pump the main looper while the app's
 * background work runs.
 */
package com.norlavel.free.gong;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.WebStandIn;

/**
 * Test helper: the web stand-in on the proxy ports that surefire sets, the URIs it was asked for,
 * and bodies that a test queues to be answered first, in place of the stand-in's.
 */
public class TestWeb {

    public static final List<String> asked = new CopyOnWriteArrayList<>();
    public static final Queue<String> scripted = new ConcurrentLinkedQueue<>();
    private static HttpServer server;

    public static void start() throws Exception {
        asked.clear();
        scripted.clear();
        // The clearing comes before this return, so each test begins with an empty log and queue
        // even when the servers are already up from an earlier test.
        if (server != null) return;
        final WebStandIn web = new WebStandIn(Paths.get("stubs/web"));
        HttpHandler handler = exchange -> {
            // Only HTTPS exchanges get a scheme and Host prefix. Through the plain HTTP proxy the
            // request URI already arrives absolute, so both kinds are logged as full URLs.
            String host = exchange instanceof HttpsExchange ? "https://" + exchange.getRequestHeaders().getFirst("Host") : "";
            asked.add(host + exchange.getRequestURI());
            String body = scripted.poll();
            if (body == null) {
                web.handle(exchange);
                return;
            }
            byte[] bytes = body.getBytes(UTF_8);
            // The JDK server reads -1 as no body and 0 as a chunked body of unknown length.
            // Sending -1 for an empty scripted body makes the response end at once.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
        server = WebStandIn.start(Integer.getInteger("http.proxyPort"), handler);
        WebStandIn.startTls(Integer.getInteger("https.proxyPort"), handler, Paths.get(System.getProperty("javax.net.ssl.trustStore")));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
