/*
 * Wraps an org.json object so that lookups answer defaults instead of throwing: absent or null
 * keys give null, 0 or false. Objects enter through create or wrap, and nested wrappers are
 * unwrapped on put so the inner tree stays plain org.json, which toJSONObject hands out live.
 */
package com.obvefen.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's JSON object: a wrapper over org.json whose getters answer null (or 0) for an absent
 * key instead of throwing.
 */
public class JSONObject {

    private final org.json.JSONObject json;

    private JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public static JSONObject create() {
        return new JSONObject(new org.json.JSONObject());
    }

    /**
     * Returns null when the text is not a JSON object.
     */
    public static JSONObject create(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            return new JSONObject(new org.json.JSONObject(jsonString));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Wraps an org.json object; null gives null.
     */
    public static JSONObject wrap(org.json.JSONObject json) {
        return json == null ? null : new JSONObject(json);
    }

    public JSONObject put(String key, Object value) {
        // Unwraps a nested wrapper so the inner org.json object is stored, which
        // constructParamString and toString then treat as a nested object.
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).json;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // org.json rejects values such as NaN or infinite numbers; that is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public boolean has(String key) {
        // A key mapped to JSON null counts as absent.
        return json.has(key) && !json.isNull(key);
    }

    public String getString(String key) {
        // Non-string values come back as text: 5 gives "5", a nested object its JSON.
        return has(key) ? json.opt(key).toString() : null;
    }

    public int getInt(String key) {
        // optInt coerces: "12" gives 12, absent or unparseable gives 0, so 0 can't be told from
        // missing.
        return json.optInt(key, 0);
    }

    public double getDouble(String key) {
        return json.optDouble(key, 0);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key, false);
    }

    public JSONObject getJSONObject(String key) {
        return wrap(json.optJSONObject(key));
    }

    public JSONArray getJSONArray(String key) {
        return json.optJSONArray(key);
    }

    /**
     * The live inner object, not a copy: changes to it show through this wrapper.
     */
    public org.json.JSONObject toJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
