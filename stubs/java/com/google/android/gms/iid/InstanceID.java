/*
 * Stand-in for Google Play services' InstanceID (not served by any registry): issues one token per
 * app and sender and keeps it, as the real service would hand back the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Ignores extras and issues the token locally, whereas Play services requests it from the GCM
     * server over the network.
     */
    public synchronized String getToken(String senderId, String scope, Bundle extras) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = scope + ":" + senderId;
        String token = tokens.getString(key, null);
        if (token == null) {
            token = senderId + ":" + UUID.randomUUID();
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
