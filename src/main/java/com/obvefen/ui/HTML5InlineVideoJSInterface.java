/*
 * Bridges page JavaScript to native playback: a WebView exposes an instance under NAME, and each
 * playVideo call from the page opens the video activity, with the static test URL swapped in when
 * one is set.
 */
package com.obvefen.ui;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

/**
 * The presentations' JavaScript interface (window.ObveFenVideo): a page's video plays in
 * ObveFenVideoActivity. A test video URL, when set, plays instead.
 */
public class HTML5InlineVideoJSInterface {

    public static final String NAME = "ObveFenVideo";

    private static volatile String testVideoUrl;

    private final Context context;

    public HTML5InlineVideoJSInterface(Context context) {
        this.context = context;
    }

    public static void setTestVideoUrl(String url) {
        testVideoUrl = url;
    }

    public static String getTestVideoUrl() {
        return testVideoUrl;
    }

    @JavascriptInterface
    public void playVideo(String url) {
        String testUrl = testVideoUrl;
        // A null or empty test URL counts as unset, so the page's URL plays; the field is read
        // once so the check and the call use the same value.
        ObveFenVideoActivity.start(context, TextUtils.isEmpty(testUrl) ? url : testUrl);
    }
}
