/*
 * Callback for one HTTP exchange: told once the request is written, then once with its outcome.
 */
package com.obvefen.net;

import com.obvefen.net.http.RequestResponse;

import java.util.List;
import java.util.Map;

/**
 * Receives the course of one HTTP exchange.
 */
public interface HttpResponseHandler {

    /**
     * Called after the body is written or the connection made, before the status is read.
     */
    void onRequestSent();

    /**
     * @param error null when an answer came, else why none came (statusCode is then 0)
     * @param headers the answer's headers, or null
     */
    void onRequestFinished(RequestResponse response, Throwable error, int statusCode, Map<String, List<String>> headers);
}
