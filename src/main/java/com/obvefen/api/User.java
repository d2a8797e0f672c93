/*
 * The session's user: its opt-out flag and a call to change it with the server.
 */
package com.obvefen.api;

import android.content.Context;

/**
 * The user of the running session.
 */
public interface User {

    boolean isOptedOut();

    /**
     * Tells the server whether the user takes part in rewards.
     */
    void setOptedOut(Context context, boolean optedOut);
}
