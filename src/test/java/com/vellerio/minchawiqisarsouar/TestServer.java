/*
 * Runs a JDK HttpServer on localhost:8089 that records every request path. It answers each request
 * from a handler registered with handle(path, handler), or else from classpath resources under
 * /server. The content type comes from the extension, and a missing resource gives 404. A test
 * starts one server in setUp and stops it in tearDown, because a second server cannot bind the
 * port while the first holds it.
 */
package com.vellerio.minchawiqisarsouar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Serves the sample content under src/test/resources/server on the port the app's arrays name. */
final class TestServer implements HttpHandler {
    private final HttpServer server;
    /**
     * Read on the server's own thread while tests add to it, hence a concurrent map.
     */
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Every request path in arrival order, including overridden ones; tests compare its size
     * before and after a step.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();

    private TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", this);
        server.start();
    }

    static TestServer start() throws IOException {
        return new TestServer();
    }

    void stop() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Answers path with handler instead of the file. */
    void handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is sent before the body; an empty body would give 0, which HttpServer treats
        // as chunked encoding.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        // An override answers instead of the file, but the request is still recorded.
        HttpHandler handler = handlers.get(path);
        if (handler != null) {
            handler.handle(exchange);
            return;
        }
        // A null stream is allowed in try-with-resources and is simply not closed.
        try (InputStream in = TestServer.class.getResourceAsStream("/server" + path)) {
            if (in == null) {
                reply(exchange, 404, "text/html", "<html>Not found</html>".getBytes());
                return;
            }
            // The type goes by extension: .wav, .m3u, and anything else is answered as an RSS
            // feed.
            String type = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".m3u") ? "audio/x-mpegurl" : "application/rss+xml";
            reply(exchange, 200, type, in.readAllBytes());
        }
    }
}
