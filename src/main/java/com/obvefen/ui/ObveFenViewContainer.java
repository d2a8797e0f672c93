/*
 * Wraps a WebView in a focusable frame that hosts presented pages: the page gets the video bridge,
 * resources the session file cache holds are answered from local files, and a failed main-frame
 * load runs the caller's callback. load() starts a page unless the static test failure mode blocks
 * it, remove() detaches the frame and destroys the WebView, and Back is taken over to dismiss the
 * presentation through ObveFen.
 */
package com.obvefen.ui;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obvefen.api.ObveFen;
import com.obvefen.core.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Shows a presented portal, achievement or interstitial page in the host activity. Files the file
 * cache holds are served from it; Back dismisses the presentation.
 */
public class ObveFenViewContainer extends FrameLayout {

    /**
     * WEB_VIEW_LOAD_FAILURE makes every page fail to load (the test app's failure simulator).
     */
    public enum ActivityControllerTestFailureMode {
        NONE,
        WEB_VIEW_LOAD_FAILURE
    }

    /**
     * Static and volatile, so the mode set by the test app applies to every container and is seen
     * by whichever thread calls load.
     */
    private static volatile ActivityControllerTestFailureMode failureMode = ActivityControllerTestFailureMode.NONE;

    private final WebView webView;

    /**
     * @param onLoadFailure run when the page fails to load
     */
    public ObveFenViewContainer(Activity host, boolean softwareLayer, final Runnable onLoadFailure) {
        super(host);
        setFocusable(true);
        // Focusable in touch mode, so key events, Back among them, reach dispatchKeyEvent.
        setFocusableInTouchMode(true);
        // Covers the host while the page loads.
        setBackgroundColor(Color.WHITE);
        webView = new WebView(host);
        if (softwareLayer) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // Given the host activity as context, so videos start from it without
        // FLAG_ACTIVITY_NEW_TASK.
        webView.addJavascriptInterface(new HTML5InlineVideoJSInterface(host), HTML5InlineVideoJSInterface.NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                File cached = Session.getSession().getFileCache().getCachedFile(url);
                if (cached != null) {
                    try {
                        // The MIME type is guessed from the extension of the URL path, e.g. .png
                        // gives image/png; a null encoding leaves the charset unset.
                        return new WebResourceResponse(URLConnection.guessContentTypeFromName(Uri.parse(url).getPath()), null, new FileInputStream(cached));
                    } catch (FileNotFoundException e) {
                        // A file that cannot be opened after the lookup falls back to the network.
                        return null;
                    }
                }
                return null;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors count; a failed image or script inside the page leaves
                // the presentation up.
                if (request.isForMainFrame()) {
                    onLoadFailure.run();
                }
            }
        });
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public static void setFailureMode(ActivityControllerTestFailureMode mode) {
        failureMode = mode;
    }

    /**
     * @return false when the page can't load
     */
    public boolean load(String url) {
        if (failureMode == ActivityControllerTestFailureMode.WEB_VIEW_LOAD_FAILURE) {
            // A simulated failure returns false without touching the WebView, like a load that
            // could not start.
            return false;
        }
        webView.loadUrl(url);
        return true;
    }

    public void remove() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        // Destroyed after detaching; the container must not be loaded again afterwards.
        webView.destroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key release dismisses, so one press dismisses once, but the press is
            // consumed too and never reaches the host activity.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ObveFen.getInstance().dismissActivity();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
