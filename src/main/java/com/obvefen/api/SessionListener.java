/*
 * Callbacks the session posts to the main looper for state changes, failed starts and each new
 * user.
 */
package com.obvefen.api;

/**
 * Hears of the session. Callbacks arrive on the main thread.
 */
public interface SessionListener {

    void onSessionStateChanged(ObveFen instance, ObveFen.State state);

    /**
     * The session could not start: errorCode is the server's HTTP status, or 0 when no answer came.
     */
    void onSessionFailed(ObveFen instance, int errorCode);

    void onUserUpdated(ObveFen instance, User user);
}
