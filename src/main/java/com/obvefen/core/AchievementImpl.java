/*
 * Reads an achievement's name, action, remaining distance, state, image and page from the server's
 * JSON once; the session keeps an earned one until a presentation claims it, which needs its image
 * cached first.
 */
package com.obvefen.core;

import com.obvefen.api.AchievementData;
import com.obvefen.json.JSONObject;

import java.util.Locale;

/**
 * An achievement with the user's progress, as the server describes it.
 */
public class AchievementImpl implements AchievementData {

    private final String name;
    private final String action;
    private final int distance;
    private final String state;
    private final String imageURL;
    private final String url;

    public AchievementImpl(JSONObject json) {
        name = json.getString("name");
        action = json.getString("action");
        distance = json.getInt("distance");
        state = json.getString("state");
        imageURL = json.getString("image");
        url = json.getString("url");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAction() {
        return action;
    }

    /**
     * How many more times the action must be logged to earn it.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * N: no progress yet, S: started, E: earned.
     */
    public String getState() {
        return state;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * The page that presents it.
     */
    public String getURL() {
        return url;
    }

    @Override
    public String toString() {
        // Locale.US keeps the number in ASCII digits; name Seven, action play, distance 3 and
        // state S give Seven (play, 3 S).
        return String.format(Locale.US, "%s (%s, %d %s)", name, action, distance, state);
    }
}
