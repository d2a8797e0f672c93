/*
 * Keeps waiting requests in an in-memory list in insertion order, so the oldest come first; every
 * method locks the instance, and the requests are lost when the process ends.
 */
package com.obvefen.store;

import com.obvefen.net.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps waiting requests in memory.
 */
public class ListStore implements RequestStore {

    private final List<Request> requests = new ArrayList<Request>();

    @Override
    public synchronized boolean add(Request request) {
        if (requests.contains(request)) {
            return false;
        }
        return requests.add(request);
    }

    @Override
    public synchronized void remove(Request request) {
        requests.remove(request);
    }

    @Override
    public synchronized int getSize() {
        return requests.size();
    }

    @Override
    public synchronized List<Request> getRequests(int limit) {
        // Returns a copy of the first limit entries, so callers can iterate over it while others
        // add or remove; a limit above the size, e.g. 10 with 3 held, yields all 3.
        return new ArrayList<Request>(requests.subList(0, Math.min(limit, requests.size())));
    }
}
