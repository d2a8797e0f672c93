/*
 * Fetches the Google advertising ID for attribution through the Session's application context,
 * falling back to the caller's default when the type differs, there is no context, Play services
 * is missing or the lookup throws.
 */
package com.obvefen.cpi;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvefen.core.Session;
import com.obvefen.core.Util;

/**
 * Reads the device IDs that install attribution uses.
 */
public class CPIHelper {

    private static final String TAG = "ObveFen.CPIHelper";

    /**
     * @param type "gpadvertiserid" for the advertising ID, available where Google Play services
     *             is installed
     * @return the ID, or defaultValue when it can't be had
     */
    public static String retreiveDeviceId(String type, String defaultValue) {
        // A null context here means the session has none yet, and the default is returned.
        Context context = Session.getSession().getApplicationContext();
        if ("gpadvertiserid".equals(type) && context != null && Util.checkPlayServices(context)) {
            try {
                // getAdvertisingIdInfo does blocking work and throws on the main thread; that and
                // any other failure is logged and falls through to defaultValue.
                return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                Log.w(TAG, "No advertising ID", e);
            }
        }
        return defaultValue;
    }
}
