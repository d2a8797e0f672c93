/*
 * Builds the user from a server JSON object: the opt-out flag and spend are read once, and each
 * entry of the achievements array becomes an AchievementImpl. Only the opt-out flag changes
 * afterwards, and setting it also passes the new value to the Session along with the application
 * context.
 */
package com.obvefen.core;

import android.content.Context;

import com.obvefen.api.AchievementData;
import com.obvefen.api.User;
import com.obvefen.json.JSONObject;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The user as the server last described it.
 */
public class UserImpl implements User {

    /**
     * Volatile, so a value written by setOptedOut on one thread is seen by readers of isOptedOut
     * on another.
     */
    private volatile boolean optedOut;
    private final double spend;
    private final List<AchievementData> achievements = new ArrayList<AchievementData>();

    public UserImpl(JSONObject json) {
        // The wrapper's getters fall back to defaults, so absent keys give false and 0.0 here
        // instead of throwing.
        optedOut = json.getBoolean("opted_out");
        spend = json.getDouble("spend");
        JSONArray list = json.getJSONArray("achievements");
        // A missing achievements key gives a null list and the loop runs zero times; a non-object
        // entry gives null from optJSONObject, and wrap passes that null on to AchievementImpl.
        for (int i = 0; list != null && i < list.length(); i++) {
            achievements.add(new AchievementImpl(JSONObject.wrap(list.optJSONObject(i))));
        }
    }

    @Override
    public boolean isOptedOut() {
        return optedOut;
    }

    @Override
    public void setOptedOut(Context context, boolean optedOut) {
        this.optedOut = optedOut;
        Session.getSession().setApplicationContext(context);
        Session.getSession().updateOptedOut(optedOut);
    }

    public List<AchievementData> getAchievements() {
        // A read-only view backed by the live list, not a copy.
        return Collections.unmodifiableList(achievements);
    }

    /**
     * Whether one of the user's achievements counts the action.
     */
    boolean countsAction(String action) {
        // Linear scan; action must not be null because equals is called on it, while an
        // achievement whose action is null simply doesn't match.
        for (AchievementData achievement : achievements) {
            if (action.equals(achievement.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "User{optedOut=%b, spend=%.2f, achievements=%s}", optedOut, spend, achievements);
    }
}
