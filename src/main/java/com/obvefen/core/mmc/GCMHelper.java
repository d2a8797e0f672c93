package com.obvefen.core.mmc;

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
 * This class provides the GCM registration functions for internal use.
 * @hide
 */

public class GCMHelper {
    // To use GCM push notifications, SENDER_ID value that we got when registering the application with Google
    static String SENDER_ID = "";

    /**
     * Gets the registration id
     * @param ctx context used to check for Google Play Services
     * @return the stored registration id
     */
    public static String getID(Context ctx) {
        // Without Play Services the cached regid is not refreshed. The caller gets the last value
        // read, or null if none was ever read.
        if (Util.checkPlayServices(ctx)) {
            regid = getRegistrationId();
        } else {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "No valid Google Play Services APK found.");

            }
        }
        return regid;
    }

    /**
     * Sets the sender id
     * @param senderId the GCM sender id
     */
    public static void setSenderId(String senderId) {
        SENDER_ID = senderId;
    }

    /**
     * Gets the sender id
     * @return the GCM sender id
     */
    public static String getSenderId() {
        return SENDER_ID;
    }

    /**
     * Tag used on log messages.
     */
    static final String TAG = "ObveFen.GCMHelper";

    /** Holds the registration ID from the GCM service */
    public static final String PROPERTY_REG_ID = "registration_id";

    /** Indicates whether the current token has been sent to the ObveFen server */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /** store the registration id */
    private static String regid;

    /** The Topics subscribed */
    private static final String[] TOPICS = new String[] { "global" };

    /**
     * Gets the current registration id for application on GCM service, as stored in Shared Preferences.
     * If the application is created for the first time, no registration id will be found.
     *
     * @return registration id, or an empty string if there is no existing
     *         registration ID.
     * @see #registerInBackground
     */
    private static String getRegistrationId() {
        // An absent key yields the empty-string default, so callers never get null from here.
        final String registrationId = getPreferences().getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Registration not found.");
            }
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration ID.
     */
    public static void storeRegistrationId(String registrationId) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        // apply() commits to disk asynchronously, but readers of the same preferences see the new
        // value at once.
        editor.apply();
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the application's shared preferences. If the session is
     * started online, the token is sent to the ObveFen server and the sent flag is set.
     * If registration fails, the sent flag is set to false.
     */
    public static void registerInBackground() {
        // The token fetch must stay off the main thread, because the first getToken call goes to
        // the network.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String registrationToken = "";
                try {
                    // Initially this call goes out to the network to retrieve the token, subsequent
                    // calls are local.
                    InstanceID instanceID = InstanceID.getInstance(Session.getSession().getApplicationContext());
                    registrationToken = instanceID.getToken(getSenderId(),
                            "GCM", null);

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "GCM Registration Token received.");
                    }

                    // The sent flag is set to true only here, after a successful update in
                    // STARTED_ONLINE. In any other state it is left as it was.
                    if (Session.getSession().getSessionState().equals(ObveFen.State.STARTED_ONLINE)) {
                        Session.getSession().updatePushNotificationToken(registrationToken);
                        //add this flag to let other onRefresh call know we have done sending this token to ObveFen server
                        getPreferences().edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                    }
                    // The token is stored only after getToken and any server update succeed. If
                    // either throws, the previously stored id is kept.
                    storeRegistrationId(registrationToken);

                } catch (Exception e) {
                    // On failure the token is neither stored nor marked as sent.
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Failed to complete token refresh", e);
                    }
                    // update this flag to let other onRefresh have chance to send this token to ObveFen server
                    getPreferences().edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                }

                // Returns the empty string when getToken did not complete.
                return registrationToken;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }

    /**
     * @return application's {@code SharedPreferences}.
     */
    private static SharedPreferences getPreferences() {
        // Every read and write requires Session.getSession() to already hold an application
        // context. Both PROPERTY_REG_ID and SENT_TOKEN_TO_SERVER live in this one file.
        return Session.getSession().getApplicationContext().getSharedPreferences("deviceIDFile", Context.MODE_PRIVATE);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(Session.getSession().getApplicationContext());
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
