/*
 * Runs a loopback-only HTTP server that maps a few fixed paths onto a caller-supplied Handler and
 * answers in JSON. start() replaces any running server, gives it a two-thread daemon pool, and
 * sends every request through one root context. That context first refuses requests with an Origin
 * header, then switches on the exact path. Every reply goes through send(), and any exception from
 * a handler becomes a 500 carrying its message. stop() tears down the server and the pool
 * together.
 */
package net.privirex.clips.core;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiny localhost HTTP API for controlling recording from outside the app.
 * Requests carrying an Origin header are refused, so ordinary web pages can't
 * drive it. Also binds loopback only, so nothing off this machine can reach it.
 */
public final class ControlServer {

    /**
     * Callbacks the routes call. The maps returned by status, clip and record become the JSON
     * reply body as they are.
     */
    public interface Handler {
        Map<String, Object> status();
        Map<String, Object> clip(int seconds, int afterSeconds, String title, String game, String tag) throws Exception;
        Map<String, Object> record(String action, String game) throws Exception;
        void marker();

        /** Drop a marker carrying text. The default ignores the label and calls marker(). */
        default void marker(String label) { marker(); }

        // Both report failure by returning false rather than throwing.
        default boolean open(String clip) { return false; }

        /** Receives a pushed game state; returns whether it was accepted. */
        default boolean gameState(String game, String stateJson) { return false; }
    }

    private static final Gson GSON = new Gson();
    private HttpServer server;
    private ExecutorService pool;

    /**
     * Calling stop() first means a second start() rebinds on the new port and handler instead of
     * leaving the old server running. The backlog is 8 pending connections.
     */
    public synchronized void start(int port, Handler h) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        // Daemon threads keep the pool from holding the JVM open after the app exits.
        server.setExecutor(pool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "control-api");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ex -> {
            try {
                // Browser requests carry an Origin header; refuse them so websites
                // can't send drive-by requests to this API.
                if (ex.getRequestHeaders().containsKey("Origin")) {
                    send(ex, 403, Map.of("error", "browsers not allowed"));
                    return;
                }

                String path = ex.getRequestURI().getPath();
                // The raw query is used so that query() decodes each key and value after
                // splitting. An encoded & or = inside a value then stays part of that value.
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");

                switch (path) {
                    case "/status" -> send(ex, 200, h.status());
                    case "/clip" -> {
                        if (!post) { send(ex, 405, Map.of("error", "use POST")); return; }
                        // missing or bad numbers come through as 0 for the handler to default
                        int secs = parseInt(q.get("seconds"), 0);
                        send(ex, 200, h.clip(secs, parseInt(q.get("after"), 0), q.get("title"), q.get("game"), q.get("tag")));
                    }
                    case "/record/start", "/record/stop", "/record/toggle" -> {
                        if (!post) { send(ex, 405, Map.of("error", "use POST")); return; }
                        // Dropping the first eight characters removes "/record/", leaving "start",
                        // "stop" or "toggle" as the action.
                        send(ex, 200, h.record(path.substring(8), q.get("game")));
                    }
                    case "/open" -> {
                        if (!post) { send(ex, 405, Map.of("error", "use POST")); return; }
                        send(ex, 200, Map.of("ok", h.open(q.get("clip"))));
                    }
                    case "/gsi/cs2" -> {
                        // This route accepts any method and reads the whole body as text. With the
                        // default Handler it always answers 403.
                        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                        send(ex, h.gameState("cs2", body) ? 200 : 403, Map.of());
                    }
                    case "/marker" -> {
                        if (!post) { send(ex, 405, Map.of("error", "use POST")); return; }
                        // Any label that is present, even an empty one, picks marker(label) over
                        // marker().
                        if (q.get("label") != null) h.marker(q.get("label"));
                        else h.marker();
                        send(ex, 200, Map.of("ok", true));
                    }
                    default -> send(ex, 404, Map.of("error", "unknown endpoint"));
                }
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", because Map.of rejects null
                // values.
                send(ex, 500, Map.of("error", String.valueOf(e.getMessage())));
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            // stop(0) closes without waiting for open exchanges. The pool's shutdown still lets
            // tasks already submitted run.
            server.stop(0);
            server = null;
            pool.shutdown();
        }
    }

    public synchronized boolean running() {
        return server != null;
    }

    private static void send(HttpExchange ex, int code, Map<String, ?> body) throws IOException {
        // The body is copied into a LinkedHashMap before it is serialised, so the JSON keys follow
        // the given map's iteration order.
        byte[] b = GSON.toJson(new LinkedHashMap<>(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        // The exact byte length is declared up front. An empty map still sends the two bytes of
        // "{}".
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            // Pairs with no '=' or an empty key are dropped, so "a=1&b&=x" gives {a=1}. A repeated
            // key keeps its last value.
            if (eq > 0) {
                m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /**
     * Null, blank or non-numeric input falls back to def. For example, parseInt(null, 0) gives 0
     * and parseInt("15", 0) gives 15.
     */
    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }
}
