package com.obvefen.core;

import android.util.Log;

/**
 * A subclass of Android native `Color` class. Used to specify custom user receipt dialog color scheme.
 *
 * @hide
 */
public class Color extends android.graphics.Color {

    /**
     * The setters below store the string as given and never check it. A bad value only shows up
     * later, when parseColor logs it and falls back to white.
     */
    public static final String TAG = "ObveFen.Color";

    /**
     * Sets the Client API receipt button background color
     * @param receiptButtonBackgroundColor Color as hex string. i.e. "#FFFFFF" for white. Default "#0AA0FF".
     * @hide
     */
    public static void setReceiptButtonBackgroundColor(String receiptButtonBackgroundColor) {
        // Takes effect only for dialogs that read the field after this call. Views already styled
        // keep their colors.
        Color.receiptButtonBackgroundColor = receiptButtonBackgroundColor;
    }

    /**
     * Sets the Client API receipt background color
     * @param receiptBackgroundColor Color as hex string. i.e. "#FFFFFF" for white. Default "#FFFFFF".
     * @hide
     */
    public static void setReceiptBackgroundColor(String receiptBackgroundColor) {
        Color.receiptBackgroundColor = receiptBackgroundColor;
    }

    /**
     * Sets the Client API receipt title color
     * @param receiptTitleColor Color as hex string. i.e. "#FFFFFF" for white. Default "#4A4A4A".
     * @hide
     */
    public static void setReceiptTitleColor(String receiptTitleColor) {
        Color.receiptTitleColor = receiptTitleColor;
    }

    /**
     * Sets the Client API receipt description color
     * @param receiptDescriptionColor Color as hex string. i.e. "#FFFFFF" for white. Default "#4A4A4A".
     * @hide
     */
    public static void setReceiptDescriptionColor(String receiptDescriptionColor) {
        Color.receiptDescriptionColor = receiptDescriptionColor;
    }

    /**
     * Sets the Client API receipt button text color
     * @param receiptButtonTextColor Color as hex string. i.e. "#FFFFFF" for white. Default "#FFFFFF".
     * @hide
     */
    public static void setReceiptButtonTextColor(String receiptButtonTextColor) {
        Color.receiptButtonTextColor = receiptButtonTextColor;
    }

    /**
     * Parses hex representation of the color to the native Android format.
     * Also catches exceptions and logs an error if color string is not valid.
     * Default android behavior (when color not identified) is to throw exception.
     * @param colorString Color as hex string
     * @return Integer representation of the color or -1 in case of an invalid color string
     * @hide
     */
    public static int parseColor(String colorString) {
        // The fallback WHITE is 0xFFFFFFFF, which as an int is -1. So the documented -1 and the
        // white default are the same value.
        try {
            return android.graphics.Color.parseColor(colorString);
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to parse color! Invalid color string: " + colorString);
            // return white color as default on exception
            return WHITE;
        }
    }

    /**
     * These public static fields are shared process-wide and can be written directly, bypassing
     * the setters. The initial values are the documented defaults.
     */
    public static String receiptBackgroundColor = "#FFFFFF";
    public static String receiptTitleColor = "#4A4A4A";
    public static String receiptDescriptionColor = "#4A4A4A";
    public static String receiptButtonTextColor = "#FFFFFF";
    public static String receiptButtonBackgroundColor = "#0AA0FF";

}
