/*
 * Callbacks through which the SDK reports each presentation's outcome and asks the host whether
 * and where to present.
 */
package com.obvefen.api;

import android.widget.FrameLayout;

/**
 * Hears of the SDK's presentations (portal, achievement, interstitial). Callbacks arrive on the
 * main thread.
 */
public interface ActivityListener {

    /**
     * Called once the view is in the host and its page load was accepted.
     */
    void onPresented(ObveFen instance);

    /**
     * Called when a shown presentation is removed by a dismissal, not when it failed.
     */
    void onDismissed(ObveFen instance);

    /**
     * A presentation could not be shown.
     */
    void onUnavailable(ObveFen instance);

    /**
     * Asked when an achievement is earned while a host is resumed: true presents it at once.
     */
    boolean shouldPresentAchievement(ObveFen instance, AchievementData achievement);

    /**
     * The view group to present in, or null to let the SDK choose.
     */
    FrameLayout viewGroupForActivity(ObveFen instance);
}
