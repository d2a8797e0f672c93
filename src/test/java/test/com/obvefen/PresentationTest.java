/*
 * Drives the test app's screens under Robolectric to check how the SDK shows web content: the
 * portal and its FAQ page, achievements, interstitials, deep links, the file cache viewer and
 * video playback. Tests that need server content call startSession, which starts a session from
 * MainActivity and then polls the file cache until every listed item has status 1. A presentation
 * is found by walking the activity's decor view to the SDK's view container and reading the last
 * URL its WebView loaded. Each test depends on SdkTestCase to start a new server before it and,
 * after it, to stop the session, dismiss any presentation and restore the SDK's process-wide
 * switches.
 */
package test.com.obvefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.obvefen.api.ObveFen;
import com.obvefen.core.Config;
import com.obvefen.core.Session;
import com.obvefen.json.JSONObject;
import com.obvefen.ui.HTML5InlineVideoJSInterface;
import com.obvefen.ui.ObveFenVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import test.com.obvefen.app.AdvancedActivity;
import test.com.obvefen.app.AppActivity;
import test.com.obvefen.app.CacheViewerActivity;
import test.com.obvefen.app.FailureSimulatorActivity;
import test.com.obvefen.app.MainActivity;
import test.com.obvefen.app.NonLifecycleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Presentations of the portal, achievements and interstitials, the file cache and videos.
 */
public class PresentationTest extends SdkTestCase {

    /**
     * Used only to build the expected /apps/<key>/... page URLs, so it has to agree with the key
     * the app's sessions run under, or those URL comparisons fail.
     */
    private static final String KEY = "0d4c5e6f7a8b9c1d";

    /** Starts a session from the main screen and waits for the files the server names. */
    private void startSession() throws Exception {
        // setup() runs create, start and resume so the button exists; the click only begins the
        // start, which completes on other threads, hence the waits that follow.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.startSessionButton).performClick();
        waitForState(ObveFen.State.STARTED_ONLINE);
        // The session reaching STARTED_ONLINE is not enough: presentations that need cached images
        // would be refused until the downloads finish.
        waitFor("cached files", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition is also true for an empty cache, so it only waits on items already
                // listed when it is polled.
                for (JSONObject item : Session.getSession().getFileCache().cacheItems()) {
                    if (item.getInt("status") != 1) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Null when nothing is presented, which lets callers compare it with equals without a null
     * check.
     */
    private static String loadedUrl(Activity activity) {
        WebView webView = presentedWebView(activity);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    private static Callable<Boolean> shows(final Activity activity, final String url) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Called as url.equals(...) so that a missing WebView yields false and the poll
                // keeps waiting instead of throwing.
                return url.equals(loadedUrl(activity));
            }
        };
    }

    private static void back(Activity activity) {
        // Advancing the clock 100 ms first lets delayed main-thread tasks posted by the
        // presentation run before Back arrives; the key is sent as a down/up pair like a real
        // press, and idle() then runs the dismissal it queues.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void portalShowsFromEachButtonAndBackDismissesIt() throws Exception {
        // The portal opens on the click itself, so the URL and toast are read with no wait.
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        withText(app, "Portal").performClick();
        assertEquals(server.url() + "/portal", loadedUrl(app));
        assertEquals("Activity presented", ShadowToast.getTextOfLatestToast());
        back(app);
        assertNull(presentedWebView(app));
        assertEquals("Activity dismissed", ShadowToast.getTextOfLatestToast());

        app.findViewById(R.id.portalButton).performClick();
        assertEquals(server.url() + "/portal", loadedUrl(app));
        // While the portal is shown, another present call is refused and returns false;
        // dismissActivity clears it so the FAQ button can present.
        assertFalse(obveFen.presentActivity(ObveFen.ActivityType.PORTAL, "faq"));
        obveFen.dismissActivity();

        withText(app, "FAQ").performClick();
        assertEquals(server.url() + "/faq", loadedUrl(app));
        back(app);

        // For this activity the URL is read only after idle() has run the main thread's queued
        // work.
        NonLifecycleActivity other = Robolectric.buildActivity(NonLifecycleActivity.class).setup().get();
        withText(other, "Portal").performClick();
        idle();
        assertEquals(server.url() + "/portal", loadedUrl(other));
    }

    @Test
    public void achievementPresentsAtOnceOrWhenAsked() throws Exception {
        startSession();
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Buttons are found by their whole text, line break and trailing letter included, so any
        // change to the app's labels breaks these lookups.
        withText(app, "Achievement1\nAchievement1, 1 N").performClick();
        // Waited on because the achievement page opens only after the action's reply comes back
        // from the server.
        waitFor("the achievement", shows(app, server.url() + "/apps/" + KEY + "/achievements/first"));
        obveFen.dismissActivity();
        idle();

        // After this click the next earned achievement is held as unclaimed rather than shown,
        // which the next checks confirm: the unclaimed achievement appears while no web view is
        // present.
        app.findViewById(R.id.autopresentCheckbox).performClick();
        withText(app, "Achievement1\nAchievement1, 1 E").performClick();
        waitFor("the earned achievement", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Session.getSession().getUnclaimedAchievement() != null;
            }
        });
        assertNull(presentedWebView(app));
        // Presenting the held achievement claims it: the unclaimed slot becomes null, so a later
        // presentActivity(ACHIEVEMENT) has nothing to show and returns false.
        withText(app, "Present").performClick();
        assertEquals(server.url() + "/apps/" + KEY + "/achievements/first", loadedUrl(app));
        assertNull(Session.getSession().getUnclaimedAchievement());
        obveFen.dismissActivity();
        assertFalse(obveFen.presentActivity(ObveFen.ActivityType.ACHIEVEMENT));

        // An achievement whose image is not cached can't be presented.
        obveFen.logAction("Achievement1");
        waitFor("the earned achievement", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Session.getSession().getUnclaimedAchievement() != null;
            }
        });
        // With its image's cache item set to status 3, the earned achievement is refused even
        // though it is unclaimed.
        Session.getSession().getFileCache().setCacheItemStatus(server.url() + "/images/first.png", 3);
        assertFalse(obveFen.presentActivity(ObveFen.ActivityType.ACHIEVEMENT));
    }

    @Test
    public void interstitialNeedsItsCachedImage() throws Exception {
        startSession();
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        withText(app, "Present Interstitial").performClick();
        assertEquals(server.url() + "/apps/" + KEY + "/interstitial", loadedUrl(app));
        obveFen.dismissActivity();

        // Emptying the cache removes the interstitial's image, so the same button now only shows a
        // toast and presents nothing.
        Session.getSession().getFileCache().resetFileCache();
        withText(app, "Present Interstitial").performClick();
        assertEquals("No interstitials available", ShadowToast.getTextOfLatestToast());
        assertNull(presentedWebView(app));
    }

    @Test
    public void advancedSettingsPlaceAndKeepPresentations() throws Exception {
        // The settings screen stays alive for the whole test; its checkboxes change SDK settings,
        // which apply to AppActivity presentations made afterwards.
        ActivityController<AdvancedActivity> advanced = Robolectric.buildActivity(AdvancedActivity.class).setup();
        advanced.get().findViewById(R.id.fragmentsEnabledCheckbox).performClick();
        advanced.get().findViewById(R.id.hardwareAccelerationCheckbox).performClick();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        withText(app.get(), "Portal").performClick();
        WebView webView = presentedWebView(app.get());
        // With fragments enabled the web view sits inside the SDK's container, and that container
        // sits directly in the app's rootFrameLayout.
        assertSame(app.get().findViewById(R.id.rootFrameLayout), webView.getParent().getParent());
        // The hardware acceleration checkbox leads to a software layer on the presented web view.
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        // In this mode pausing the host activity dismisses the presentation and reports it through
        // the toast.
        app.pause();
        assertNull(presentedWebView(app.get()));
        assertEquals("Activity dismissed", ShadowToast.getTextOfLatestToast());
        app.resume();

        // The second click turns fragments off again; with the custom view group option instead,
        // the container still lands in rootFrameLayout.
        advanced.get().findViewById(R.id.fragmentsEnabledCheckbox).performClick();
        advanced.get().findViewById(R.id.customViewGroupEnabled).performClick();
        withText(app.get(), "Portal").performClick();
        assertSame(app.get().findViewById(R.id.rootFrameLayout), presentedWebView(app.get()).getParent().getParent());
        obveFen.dismissActivity();

        // In expanded mode the container is attached to the window's decor view; it survives pause
        // and is removed only on stop.
        advanced.get().findViewById(R.id.expandedPresentationEnabled).performClick();
        withText(app.get(), "Portal").performClick();
        assertSame(app.get().getWindow().getDecorView(), presentedWebView(app.get()).getParent().getParent());
        app.pause();
        assertNotNull(presentedWebView(app.get()));
        app.stop();
        assertNull(presentedWebView(app.get()));
    }

    @Test
    public void webViewErrorMakesPresentationsUnavailable() throws Exception {
        FailureSimulatorActivity failures = Robolectric.buildActivity(FailureSimulatorActivity.class).setup().get();
        // Rows of the failure list select simulated failures; clicking the third row makes
        // presentation fail, and the first row lets the portal load again.
        ListView list = (ListView) failures.findViewById(R.id.failureListView);
        shadowOf(list).performItemClick(2);
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        withText(app, "Portal").performClick();
        assertEquals("Activity unavailable", ShadowToast.getTextOfLatestToast());
        assertNull(presentedWebView(app));
        assertFalse(obveFen.isActivityPresented());

        shadowOf(list).performItemClick(0);
        withText(app, "Portal").performClick();
        assertEquals(server.url() + "/portal", loadedUrl(app));
    }

    @Test
    public void deepLinksOpenThePortalAtTheirPage() throws Exception {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Each pair is the button text and the path the linked activity should load.
        String[][] links = {{"Link Deeply", "/apps/" + KEY + "/portal"}, {"Deeply Link to Rewards", "/offers"}};
        for (String[] link : links) {
            withText(app, link[0]).performClick();
            // The click only starts an intent; the test checks that it resolves to AppActivity and
            // then builds that activity with the intent, as the system would when following the
            // link.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(AppActivity.class.getName(),
                    app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            AppActivity linked = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
            idle();
            assertEquals(server.url() + link[1], loadedUrl(linked));
            // Dismissed so the next link can present, since a second presentation is refused while
            // one is shown.
            obveFen.dismissActivity();
        }
    }

    @Test
    public void fileCacheViewerListsInvalidatesAndPlays() throws Exception {
        startSession();
        CacheViewerActivity viewer = Robolectric.buildActivity(CacheViewerActivity.class).setup().get();
        ListView list = (ListView) viewer.findViewById(R.id.cacheListView);
        String image = server.url() + "/images/first.png";
        // The cached file's length is used to build the exact row text the viewer shows.
        File cached = Session.getSession().getFileCache().getCachedFile(image);
        View row = withText(viewer, image);
        assertNotNull(withText(viewer, "Status: ok Size: " + cached.length() + " bytes"));

        // The text view found is inside a list row, so its parent's index among the list's
        // children is the item position; this holds while the list is not scrolled.
        int position = list.indexOfChild((View) row.getParent());
        shadowOf(list).performItemClick(position);
        // The neutral button invalidates the item: its status text changes to invalid(3) while the
        // size is unchanged, so the file stays on disk.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotNull(withText(viewer, "Status: invalid(3) Size: " + cached.length() + " bytes"));

        shadowOf(list).performItemClick(position);
        // The positive button plays the item: it starts ObveFenVideoActivity with the item's URL,
        // not its file path, as the url extra.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ObveFenVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(image, play.getStringExtra("url"));

        // The web cache is cleared with no session running; reading the directory directly needs
        // it still to exist afterwards, since list() on a missing directory returns null.
        obveFen.stopSession();
        AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        withText(advanced, "Clear Web Cache").performClick();
        assertEquals(0, new File(Config.getInstance().getWebCachePath(advanced)).list().length);
    }

    @Test
    public void pageVideoPlaysCachedCopyOrTestUrl() throws Exception {
        startSession();
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        withText(app, "Portal").performClick();
        // The page's video bridge is taken from the WebView's registered JavaScript interfaces and
        // called as page script would call it.
        HTML5InlineVideoJSInterface video = (HTML5InlineVideoJSInterface)
                shadowOf(presentedWebView(app)).getJavascriptInterface(HTML5InlineVideoJSInterface.NAME);
        String intro = server.url() + "/videos/intro.mp4";
        video.playVideo(intro);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(intro, play.getStringExtra("url"));
        // The player puts a VideoView as the first child of its content view, and it plays the
        // cached file's URI rather than the remote URL passed in.
        ObveFenVideoActivity player = Robolectric.buildActivity(ObveFenVideoActivity.class, play).setup().get();
        android.widget.VideoView videoView = (android.widget.VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(android.net.Uri.fromFile(Session.getSession().getFileCache().getCachedFile(intro)).toString(), shadowOf(videoView).getVideoURIString());

        AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        EditText testUrl = (EditText) advanced.findViewById(R.id.testVideoUrlEditText);
        testUrl.setText("http://videos.example/test.mp4");
        // Setting the text alone does not apply it; the DONE editor action does, after which every
        // playVideo call starts the player with the test URL.
        testUrl.onEditorAction(EditorInfo.IME_ACTION_DONE);
        video.playVideo(intro);
        assertEquals("http://videos.example/test.mp4", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        // Clearing the test URL makes playVideo pass the page's URL through again.
        withText(advanced, "Clear Test Video URL").performClick();
        video.playVideo(intro);
        assertEquals(intro, shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }
}
