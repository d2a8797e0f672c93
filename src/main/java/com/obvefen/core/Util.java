/*
 * Static helpers for pixel conversion, the Play services check and device brand and model.
 */
package com.obvefen.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Small device helpers.
 */
public class Util {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Adding 0.5 before the cast rounds to nearest: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, so
     * 8 pixels.
     */
    public static int asIntPixels(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * True when Google Play services is installed on the device.
     */
    public static boolean checkPlayServices(Context context) {
        try {
            // Flags 0 asks for no extra detail; only whether the lookup throws
            // NameNotFoundException matters.
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
