/*
 * Persists each queued request to the first store that accepts it, then runs one sending pass at a
 * time on the executor. A pass walks the stores oldest first, sends each request once through the
 * client synchronously, and removes it unless it failed and a listener asks for a retry. Listeners
 * hear of every attempt after the stores are updated. Retained requests wait until the next
 * enqueue starts another pass.
 */
package com.obvefen.net;

import android.content.Context;
import android.util.Log;

import com.obvefen.net.http.Client;
import com.obvefen.net.http.RequestResponse;
import com.obvefen.store.RequestStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * The SDK's server calls wait here and are sent one at a time, oldest first. A request is kept in
 * the first store that takes it. One that fails for want of a network stays queued if a listener
 * asks for a retry, and is tried again when the next request is queued.
 */
public class RequestQueue {

    private static final String TAG = "ObveFen.RequestQueue";

    /**
     * BEST_EFFORT: a request that can't be sent is kept for a later attempt when a listener asks so.
     */
    public enum RequestQueueType {
        BEST_EFFORT
    }

    public enum RequestQueueSendState {
        IDLE,
        SENDING
    }

    public enum RequestQueueNetworkState {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Order matters: the first store to accept a request keeps it, and stores are read in this
     * order when sending.
     */
    private final List<RequestStore> stores;
    private final ExecutorService executorService;
    private final Client client;
    private final List<RequestQueueListener> listeners = new CopyOnWriteArrayList<RequestQueueListener>();
    /**
     * Synchronized because it is filled on the sending thread and copied by getSentRequests on
     * others.
     */
    private final List<Request> sentRequests = Collections.synchronizedList(new ArrayList<Request>());
    /** The requests queued by this process, by ID: a store may hand back a copy. */
    private final Map<String, Request> queuedRequests = new ConcurrentHashMap<String, Request>();

    /**
     * Volatile counters and states written on the sending thread and read by the getters on any
     * thread.
     */
    private volatile int requestSendAttemptCount;
    private volatile RequestQueueSendState queueSendState = RequestQueueSendState.IDLE;
    private volatile RequestQueueNetworkState networkState = RequestQueueNetworkState.DISCONNECTED;
    /**
     * Guarded by this: true while a pass is scheduled or running, so at most one pass runs at a
     * time.
     */
    private boolean sending;

    public RequestQueue(Context context, List<RequestStore> stores, RequestQueueType type,
                        ExecutorService executorService, Client client) {
        this.stores = stores;
        this.executorService = executorService;
        this.client = client;
    }

    public void addRequestQueueListener(RequestQueueListener listener) {
        listeners.add(listener);
    }

    public void enqueueRequest(Request request) {
        // Registered before storing, so the pass hands out this very object and its state, status
        // and reply land where the caller can see them.
        queuedRequests.put(request.getID(), request);
        boolean kept = false;
        for (RequestStore store : stores) {
            if (store.add(request)) {
                kept = true;
                break;
            }
        }
        if (!kept) {
            Log.e(TAG, "No store kept the request, dropped: " + request);
        }
        // Every enqueue starts a pass if none runs; this is also what retries requests kept from
        // an earlier failure.
        flush();
    }

    /**
     * Sends the waiting requests unless that is already going on.
     */
    private synchronized void flush() {
        if (sending) {
            return;
        }
        sending = true;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                sendAll();
            }
        });
    }

    /**
     * One pass over the waiting requests: each is tried once, oldest first.
     */
    private void sendAll() {
        // IDs tried in this pass, so a retained request is sent at most once per pass instead of
        // looping forever.
        Set<String> tried = new HashSet<String>();
        while (true) {
            Request request;
            synchronized (this) {
                // Clearing sending under the same lock as the empty check means a concurrent flush
                // either sees true and its request is found by the next lookup here, or sees false
                // and starts a new pass.
                request = next(tried);
                if (request == null) {
                    sending = false;
                    return;
                }
            }
            tried.add(request.getID());
            send(request);
        }
    }

    private Request next(Set<String> tried) {
        for (RequestStore store : stores) {
            // Asks for one more than the number tried: if the tried requests are still at the
            // front of the store, at least one untried request is among those returned, e.g. 2
            // tried and retained means 3 are fetched.
            for (Request request : store.getRequests(tried.size() + 1)) {
                if (!tried.contains(request.getID())) {
                    Request queued = queuedRequests.get(request.getID());
                    // Prefers the in-process instance over a store's copy, matched by ID.
                    return queued != null ? queued : request;
                }
            }
        }
        return null;
    }

    private void send(final Request request) {
        queueSendState = RequestQueueSendState.SENDING;
        requestSendAttemptCount++;
        request.setState(Request.State.SENDING);
        // Remove then add moves a resent request to the end, so each appears once, in order of its
        // last attempt.
        sentRequests.remove(request);
        sentRequests.add(request);
        // execute runs on this thread and the handler sets the state before it returns.
        client.execute(request.getURL(), "POST", Request.constructParamString(request.getJSONParams()),
                new HttpResponseHandler() {
                    @Override
                    public void onRequestSent() {
                    }

                    @Override
                    public void onRequestFinished(RequestResponse response, Throwable error, int statusCode,
                                                  Map<String, List<String>> headers) {
                        request.setReply(response);
                        request.setStatusCode(statusCode);
                        request.setState(error == null && statusCode != 0 ? Request.State.COMPLETED : Request.State.FAILED);
                    }
                });
        // Anything other than COMPLETED when execute returns, including a handler not yet called,
        // counts as a failure.
        boolean answered = request.getState() == Request.State.COMPLETED;
        if (!answered) {
            request.setState(Request.State.FAILED);
        }
        // An answered request is dropped whatever its status, so a 500 reply is not retried; a
        // failed one stays only when a listener asks.
        if (answered || !shouldRetry(request)) {
            for (RequestStore store : stores) {
                store.remove(request);
            }
            queuedRequests.remove(request.getID());
        }
        // Reflects only the latest attempt.
        networkState = answered ? RequestQueueNetworkState.CONNECTED : RequestQueueNetworkState.DISCONNECTED;
        queueSendState = RequestQueueSendState.IDLE;
        // Listeners run after the stores are updated, so getSize inside the callback already
        // excludes a dropped request.
        for (RequestQueueListener listener : listeners) {
            listener.onReplyReceived(this, request);
        }
    }

    /**
     * The first listener to answer true wins; with no listeners nothing is retried.
     */
    private boolean shouldRetry(Request request) {
        for (RequestQueueListener listener : listeners) {
            if (listener.shouldRetryRequest(this, request)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number of requests waiting.
     */
    public int getSize() {
        // The sum over all stores; a request that no store kept is not counted, and the pass never
        // finds it.
        int size = 0;
        for (RequestStore store : stores) {
            size += store.getSize();
        }
        return size;
    }

    public int getRequestSendAttemptCount() {
        return requestSendAttemptCount;
    }

    public RequestQueueSendState getQueueSendState() {
        return queueSendState;
    }

    public RequestQueueNetworkState getNetworkState() {
        return networkState;
    }

    /**
     * The requests sent, each once with its latest result, in the order of their last attempt.
     */
    public List<Request> getSentRequests() {
        // Copying iterates, which a synchronized list requires to be done under its own lock.
        synchronized (sentRequests) {
            return new ArrayList<Request>(sentRequests);
        }
    }
}
