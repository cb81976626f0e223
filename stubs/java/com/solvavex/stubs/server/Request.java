package com.solvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in server (stubs/): one request as the server received it, kept in GameServer's request
 * log so a test can see what the app sent. The query and a form body (k=v&... URL-encoded, as
 * the app's WebRequest posts it) are decoded into maps.
 */
public class Request {
    private final String method;
    private final String path;
    private final Map<String, String> query;
    private final Map<String, String> form;
    private final String body;
    private final long time;

    Request(String method, String path, Map<String, String> query, String body, long time) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.body = body;
        this.form = body.contains("=") ? parse(body) : Collections.<String, String>emptyMap();
        this.time = time;
    }

    static Request read(HttpExchange exchange, long time) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                parse(exchange.getRequestURI().getRawQuery()), body, time);
    }

    /**
     * Decodes "a=1&b=2" into a map; empty parts (as in "?&a=1") are skipped.
     */
    static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public String getMethod() {
        return method;
    }

    public boolean isPost() {
        return "POST".equalsIgnoreCase(method);
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getQuery() {
        return query;
    }

    public String query(String key) {
        return query.get(key);
    }

    public Map<String, String> getForm() {
        return form;
    }

    public String form(String key) {
        return form.get(key);
    }

    public String getBody() {
        return body;
    }

    /**
     * Server clock time (ms) at which the request arrived.
     */
    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return method + " " + path + " " + query + (form.isEmpty() ? "" : " " + form);
    }
}
