/*
 * A queued server call with a generated or restored ID, a type, a URL, parameters and a creation
 * time, plus the state, status and reply the queue fills in while sending. Equality rests on the
 * ID alone, so a copy restored from a store matches the original. constructParamString turns the
 * parameters into a form-encoded body by walking the JSON tree recursively.
 */
package com.obvefen.net;

import com.obvefen.json.JSONObject;
import com.obvefen.net.http.RequestResponse;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;

/**
 * One call of the SDK to its server: a form-encoded POST that waits in the request queue until it
 * is sent.
 */
public class Request {

    public enum Type {
        SESSION_START,
        SESSION_END,
        ACTION,
        PAYMENT,
        USER,
        PUSH_TOKEN,
        MESSAGE_ACTION
    }

    /**
     * UNSENT until the queue picks it up, SENDING during the attempt, then COMPLETED when any
     * status arrived (errors included) or FAILED when none did.
     */
    public enum State {
        UNSENT,
        SENDING,
        COMPLETED,
        FAILED
    }

    private final String id;
    private final Type type;
    private final String url;
    private final JSONObject params;
    private final long createTimeStamp;

    /**
     * Volatile: written by the queue's sending thread and read by callers on others.
     */
    private volatile State state = State.UNSENT;
    private volatile int statusCode;
    private volatile RequestResponse reply;

    public Request(Type type, String url, JSONObject params) {
        this(UUID.randomUUID().toString(), type, url, params, System.currentTimeMillis());
    }

    /**
     * Restores a request kept in a store.
     */
    public Request(String id, Type type, String url, JSONObject params, long createTimeStamp) {
        this.id = id;
        this.type = type;
        this.url = url;
        // A null params becomes an empty object, so constructParamString always has an object to
        // walk.
        this.params = params == null ? JSONObject.create() : params;
        this.createTimeStamp = createTimeStamp;
    }

    public String getID() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getURL() {
        return url;
    }

    public JSONObject getJSONParams() {
        return params;
    }

    public long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    /**
     * The status of the last answer, or 0 when none came.
     */
    public int getStatusCode() {
        return statusCode;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    void setReply(RequestResponse reply) {
        this.reply = reply;
    }

    /**
     * The reply's body as a JSON object, or null.
     */
    public JSONObject getReplyJSON() {
        // Parses the body again on every call; no reply yet, or a body that isn't a JSON object,
        // gives null.
        return reply == null ? null : JSONObject.create(reply.getString());
    }

    @Override
    public boolean equals(Object o) {
        // Only the ID counts, so a store's copy equals the queued original; RequestQueue's
        // sentRequests.remove relies on this.
        return o instanceof Request && ((Request) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + url;
    }

    /**
     * Form-encodes the params: a nested object's keys in brackets (device[model]=x), an array's
     * items under the key with [] (values[]=1&values[]=2), null as an empty value.
     */
    public static String constructParamString(JSONObject params) {
        StringBuilder out = new StringBuilder();
        appendParams(out, null, params.toJSONObject());
        return out.toString();
    }

    /**
     * Recurses with the name built so far: objects add bracketed keys, arrays add [], and anything
     * else ends as one pair. For {"device":{"model":"x y"},"values":[1,2]} it writes
     * device[model]=x+y&values[]=1&values[]=2, keys in the iterator's order.
     */
    private static void appendParams(StringBuilder out, String prefix, Object value) {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject object = (org.json.JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Only the new key is encoded; prefix was encoded when it was built.
                String name = prefix == null ? encode(key) : prefix + "[" + encode(key) + "]";
                appendParams(out, name, object.opt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // An empty array or object adds no pair at all; the root is always an object, so
                // prefix is never null here.
                appendParams(out, prefix + "[]", array.opt(i));
            }
        } else {
            // out is shared across the recursion, so the separator goes before every pair but the
            // first in the whole string.
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(prefix).append('=');
            // Java null and JSON null both give "name=" with no value.
            if (value != null && value != org.json.JSONObject.NULL) {
                out.append(encode(String.valueOf(value)));
            }
        }
    }

    private static String encode(String text) {
        try {
            // URLEncoder writes spaces as '+', as form encoding expects.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
