/*
 * Runs each HTTP exchange on the calling thread through an http Request, or through an instance of
 * the test request class when one is set. The test class is static, so setting it changes the
 * exchanges of every client.
 */
package com.obvefen.net.http;

import android.content.Context;
import android.util.Log;

import com.obvefen.net.HttpResponseHandler;

/**
 * Makes the SDK's HTTP exchanges. A test request class, when set, makes every exchange instead of
 * the real one (the test app's simulated networks).
 */
public class Client {

    private static final String TAG = "ObveFen.Client";

    /**
     * Volatile and static: one setting is seen by all clients on all threads; null means real
     * exchanges.
     */
    private static volatile Class<? extends Request> testRequestClass;

    public Client(Context context) {
    }

    public static void setTestRequestClass(Class<? extends Request> requestClass) {
        testRequestClass = requestClass;
    }

    /**
     * Runs one exchange on the calling thread; the handler hears of it before this returns.
     *
     * @param body a form-encoded body to send, or null for none
     */
    public void execute(String url, String method, String body, HttpResponseHandler handler) {
        Request request = new Request();
        Class<? extends Request> requestClass = testRequestClass;
        if (requestClass != null) {
            try {
                // Needs an accessible no-argument constructor; if creation fails the error is
                // logged and the real request is used.
                request = requestClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Unable to create test request " + requestClass, e);
            }
        }
        request.setUp(url, method, body, handler);
        // run executes here, so the handler is called before execute returns unless the request's
        // run defers it.
        request.run();
    }
}
