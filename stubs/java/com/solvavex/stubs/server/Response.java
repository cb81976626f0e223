/*
 * Holds one answer's status, content type and UTF-8 body bytes, which GameServer.handle sends;
 * json answers use 200.
 */
package com.solvavex.stubs.server;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in server (stubs/): status, content type and body of one answer.
 */
class Response {
    final int status;
    final String contentType;
    final byte[] body;

    Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Response json(String text) {
        return new Response(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Response json(JsonElement json) {
        return json(json.toString());
    }

    static Response notFound() {
        return new Response(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static Response error(int status, String message) {
        return new Response(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
