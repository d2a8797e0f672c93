/*
 * Stand-in for Google Play services' GcmPubSub (not served by any registry): keeps the topics a
 * token subscribed to.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private final SharedPreferences topics;

    private GcmPubSub(Context context) {
        topics = context.getSharedPreferences("gms_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic: " + topic);
        }
        // The topic is only recorded locally, whereas Play services sends the subscription to the
        // GCM server.
        topics.edit().putString(topic, registrationToken).commit();
    }
}
