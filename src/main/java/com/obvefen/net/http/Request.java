/*
 * Carries out one exchange over HttpURLConnection: setUp stores the URL, method, body and handler,
 * and run connects, writes any body, reads the status and body, and reports to the handler. A
 * status of any value counts as an answer with a null error; an IOException is reported with
 * status 0 and null headers.
 */
package com.obvefen.net.http;

import com.obvefen.net.HttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP exchange, run on the caller's thread and reported to its response handler. Subclasses
 * (the test app's simulated networks) replace or delay run().
 */
public class Request implements Runnable {

    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 15000;

    private String url;
    /**
     * Used only if run is called without setUp supplying a method.
     */
    private String method = "GET";
    private String body;
    private HttpResponseHandler responseHandler;

    void setUp(String url, String method, String body, HttpResponseHandler responseHandler) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.responseHandler = responseHandler;
    }

    public HttpResponseHandler getResponseHandler() {
        return responseHandler;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // Writing the body opens the connection, so only the bodiless case needs connect.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            } else {
                connection.connect();
            }
            responseHandler.onRequestSent();
            int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream, which may be null; readAll then
            // gives a null body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Reported with a null error even for 4xx or 5xx, so the queue treats those as
            // answered.
            responseHandler.onRequestFinished(new RequestResponse(readAll(in)), null, status, connection.getHeaderFields());
        } catch (IOException e) {
            // Other exceptions, such as unchecked ones, are not caught and reach the caller
            // without the handler being told.
            responseHandler.onRequestFinished(new RequestResponse(null), e, 0, null);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1, copying only the n bytes each call filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
