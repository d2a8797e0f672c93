/*
 * Exposes an achievement's name and the action that counts towards it.
 */
package com.obvefen.api;

/**
 * An achievement of the app.
 */
public interface AchievementData {

    String getName();

    /**
     * The action that counts towards it.
     */
    String getAction();
}
