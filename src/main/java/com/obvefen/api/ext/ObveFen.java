/*
 * Public settings and session calls layered on the base entry point: setters write the base's
 * volatile fields, which later session starts and presentations read, and session calls pass
 * straight to the session singleton.
 */
package com.obvefen.api.ext;

import android.content.Context;

import com.obvefen.core.Config;
import com.obvefen.core.Session;

/**
 * The SDK's entry point with its session calls and settings.
 */
public class ObveFen extends com.obvefen.api.ObveFen {

    /**
     * The cast holds because the base getInstance only ever creates this class.
     */
    public static ObveFen getInstance() {
        return (ObveFen) com.obvefen.api.ObveFen.getInstance();
    }

    /**
     * Starts a session with the server of getConfig() for the app with this key.
     */
    public void startSession(Context context, String apiKey) {
        // Starts even when auto start is off, and does nothing while a session is starting or
        // online; metadata and the location setting are read now.
        Session.getSession().start(context, apiKey, metaData, collectsLocation);
    }

    public void stopSession() {
        Session.getSession().stop();
    }

    /**
     * On (the default), a host's start restarts a stopped session with the last key.
     */
    public void setSessionAutoStartEnabled(boolean enabled) {
        sessionAutoStartEnabled = enabled;
    }

    public void logPaymentTransaction(float amount) {
        Session.getSession().logPayment(amount);
    }

    /**
     * Sent with each session start.
     */
    public void setMetaData(String key, String value) {
        // Entries accumulate and are never removed here; setting a key again replaces its value.
        metaData.put(key, value);
    }

    public Config getConfig() {
        return Config.getInstance();
    }

    public int getFragmentFrameLayoutId() {
        return fragmentFrameLayoutId;
    }

    /**
     * Presentations go into the host's view with this id when it has one; -1 turns this off.
     */
    public void setFragmentFrameLayoutId(int id) {
        // Read at each show, so a change affects the next presentation, not the one already shown.
        fragmentFrameLayoutId = id;
    }

    public boolean isExpandedPresentationMode() {
        return expandedPresentationMode;
    }

    /**
     * On, presentations fill the window and stay when the host pauses.
     */
    public void setExpandedPresentationMode(boolean expanded) {
        // Also read when the host pauses, so changing it during a presentation decides whether
        // that pause ends it.
        expandedPresentationMode = expanded;
    }

    public boolean collectsLocation() {
        return collectsLocation;
    }

    /**
     * On, a session start sends the device's last known location.
     */
    public void setCollectionLocation(boolean collect) {
        collectsLocation = collect;
    }

    public boolean isHardwareAccelerationDisabled() {
        return hardwareAccelerationDisabled;
    }

    /**
     * On, presentations draw their web view in software.
     */
    public void setHardwareAccelerationDisabled(boolean disabled) {
        hardwareAccelerationDisabled = disabled;
    }
}
