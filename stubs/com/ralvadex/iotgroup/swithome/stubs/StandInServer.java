/*
 * Stand-in, not the real thing: the plain HTTP side shared by the two server stand-ins that the
 * app talks to here (AccountServer and RaspberryServer). It listens on 127.0.0.1 on a free port,
 * takes the query and form fields of each request and answers, with HTTP 200, the JSON
 * {"code":N,"message":"...","data":{...}} that the stand-in computes from its own state. The
 * endpoint named in failingEndpoint answers HTTP 500 with no body instead.
 */
package com.ralvadex.iotgroup.swithome.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class StandInServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    // Answers go out at once, not held back until the app acknowledges the previous packet
    static {
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private final HttpServer server;
    private final String base;
    /** The URI of each request, path and query, in the order they came. */
    public final List<String> requestUris = Collections.synchronizedList(new ArrayList<>());
    /** An endpoint that answers with an HTTP server error and no body, as a server in trouble does; null for none. */
    public volatile String failingEndpoint;

    /** @param base the path the server's endpoints hang from, such as "/index.php/" */
    protected StandInServer(String base) throws IOException {
        this.base = base;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Host and port, as the app puts them into its URLs. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers one call: endpoint is the path after the base, such as "users/login.json". */
    protected abstract Map<String, Object> answer(String endpoint, Map<String, String> fields, String token);

    /** An answer: its code, its message and the data as name, value pairs. */
    protected static Map<String, Object> reply(int code, String message, Object... data) {
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            values.put((String) data[i], data[i + 1]);
        }
        body.put("code", code);
        body.put("message", message);
        body.put("data", values);
        return body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestUris.add(exchange.getRequestURI().toString());
        // Paths come with doubled slashes from some of the app's calls
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> fields = new HashMap<>();
        readFields(exchange.getRequestURI().getRawQuery(), fields);
        readFields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
        if (path.equals(base + failingEndpoint)) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        Map<String, Object> answer;
        synchronized (this) {
            answer = path.startsWith(base)
                    ? answer(path.substring(base.length()), fields, exchange.getRequestHeaders().getFirst("Authorization"))
                    : reply(404, "Ruta desconocida: " + path);
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readFields(String encoded, Map<String, String> fields) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
