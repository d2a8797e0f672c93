/*
 * Wraps the raw bytes of an HTTP response body and decodes them as UTF-8 text on request; the
 * array is held and returned as it was given.
 */
package com.obvefen.net.http;

import java.nio.charset.StandardCharsets;

/**
 * The body of an HTTP answer.
 */
public class RequestResponse {

    private final byte[] body;

    public RequestResponse(byte[] body) {
        this.body = body;
    }

    public byte[] getByteArray() {
        return body;
    }

    /**
     * The body as UTF-8 text, or null without a body.
     */
    public String getString() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
