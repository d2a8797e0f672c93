package com.obvefen.net;

/**
 * Hears how the queue's requests fare.
 */
public interface RequestQueueListener {

    /**
     * A request was answered, or failed for want of a network (its state is then FAILED).
     */
    void onReplyReceived(RequestQueue queue, Request request);

    /**
     * Asked when a request failed for want of a network: true keeps it queued for a later send.
     */
    boolean shouldRetryRequest(RequestQueue queue, Request request);
}
