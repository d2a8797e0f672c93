/*
 * Contract for stores of requests waiting to be sent; getRequests returns a bounded batch without
 * removing it, so a request stays until remove is called for it.
 */
package com.obvefen.store;

import com.obvefen.net.Request;

import java.util.List;

/**
 * Keeps the requests that wait to be sent, oldest first.
 */
public interface RequestStore {

    /**
     * @return false when the request could not be kept (already kept, or the store failed)
     */
    boolean add(Request request);

    void remove(Request request);

    int getSize();

    /**
     * The oldest requests, at most limit of them.
     */
    List<Request> getRequests(int limit);
}
