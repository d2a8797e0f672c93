package com.obvefen.core.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.obvefen.api.ObveFen;
import com.obvefen.core.Session;
import com.obvefen.core.Util;

import java.io.IOException;

/**
 * Static helper that keeps the GCM token in the "deviceIDFile" shared preferences, under
 * PROPERTY_REG_ID, with a sent-to-server flag beside it.
 */
public class GCMHelper {

    static final String TAG = "ObveFen.GCMHelper";
    public static final String PROPERTY_REG_ID = "registration_id";
    public final static String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * Empty until setSenderId is called; registerInBackground passes whatever value is held at
     * that moment.
     */
    static String SENDER_ID = "";

    private static String regid;

    private static final String[] TOPICS = {"global"};

    /**
     * When the Play Services check fails, this returns the value left by an earlier call, or null
     * if none.
     */
    public static String getID (Context context) {
        if (Util.checkPlayServices(context)) {
            regid = getRegistrationId();

        } else {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "No valid Google Play Services APK found.");
            }
        }
        return regid;
    }

    /**
     * Set the SenderID
     */
    public static void setSenderId(String senderId) {
        SENDER_ID = senderId;
    }

    /**
     * Accessor to the Sender ID
     */
    public static String getSenderId() {
        return SENDER_ID;
    }


    /**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private static String getRegistrationId() {
        final SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // A missing key and a stored empty string both yield "", so callers test isEmpty rather
        // than null.
        if (registrationId.isEmpty()) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Registration not found.");
            }
            return "";
        }
        return registrationId;
    }

    public static void storeRegistrationId(String registrationId) {
        final SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.apply();
    }

    public static void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                final Session session = Session.getSession();
                String token = "";
                try {
                    final InstanceID instanceID = InstanceID.getInstance(session.getApplicationContext());

                    // getToken blocks on network I/O, which is why it runs in doInBackground.
                    token = instanceID.getToken(getSenderId(), "GCM", null);

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "GCM Registration Token: " + token);
                    }

                    // The token reaches the server only in STARTED_ONLINE; otherwise it is stored
                    // locally and the sent flag is left as it was.
                    if (session.getSessionState().equals(ObveFen.State.STARTED_ONLINE)) {
                        Session.getSession().updatePushNotificationToken(token);
                        getPreferences().edit().putBoolean(SENT_TOKEN_TO_SERVER,true).apply();
                    }

                    // Store the token
                    storeRegistrationId(token);
                } catch (Exception e) {
                    // Any exception skips storing the token, and the sent flag is set to false.
                    if (Log.isLoggable(TAG,Log.ERROR)) {
                        Log.e(TAG, "Failed to complete token refresh", e);
                    }
                    // Mark the token as not sent to the server
                    getPreferences().edit().putBoolean(SENT_TOKEN_TO_SERVER,false).apply();
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {

            }

        }.execute(null, null, null);
    }

    /**
     * Session.getSession() must return a session before any preference read or write here.
     */
    static SharedPreferences getPreferences() {
        return Session.getSession().getApplicationContext().getSharedPreferences("deviceIDFile", Context.MODE_PRIVATE);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(Session.getSession().getApplicationContext());
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
