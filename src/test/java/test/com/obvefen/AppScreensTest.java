/*
 * Drives the test app's activities under Robolectric as a user would. Buttons are found by their
 * visible text and clicked. Each next screen is built from the intent the previous one fired, and
 * afterwards the SDK state and the stub server's records are checked. Each test builds its own
 * activities and uses the server, obveFen handle and waiting helpers it inherits from SdkTestCase.
 * Calling screens are paused before the next screen is built, so the lifecycle callbacks match a
 * real transition.
 */
package test.com.obvefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.*;
import android.widget.*;

import com.obvefen.api.ObveFen;
import com.obvefen.core.Config;
import com.obvefen.core.Session;
import com.obvefen.net.*;
import com.obvefen.store.PersistentStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import test.com.obvefen.app.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test app's screens, driven from the main screen as a user would.
 */
public class AppScreensTest extends SdkTestCase {

    /**
     * This is the test application's stored settings. They are read to check what the screens
     * saved: server type, URL and app keys.
     */
    private final AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());

    /** Lets layout run (spinner selections). */
    private static void layout() {
        // Without this 100 ms of main-looper time, a setSelection listener would not yet have
        // fired when the asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the screen the activity started last. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent. A second call with no new start returns
        // null, and getComponent then throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent is passed along so its extras reach the new screen. setup takes it through
        // create, start, resume and visible.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text matches
     * exactly, or null. Buttons count because Button extends TextView.
     */
    private static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(Activity activity, String text) {
        // A text that is not on screen makes byText return null, and the click then throws,
        // failing the test.
        byText(activity.getWindow().getDecorView(), text).performClick();
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /** The row as the list shows it. */
    private static View row(ListView list, int position) {
        // No recycled view is passed, so the row reflects the adapter's current data even if the
        // ListView has not laid out yet.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position) {
        // Assumes the row layout carries android.R.id.text1, as the platform's simple list item
        // layouts do.
        return row(list, position).<TextView>findViewById(android.R.id.text1).getText().toString();
    }

    /** The failure rows' names, the marked one in brackets. */
    private static String failures(ListView list) {
        // Every name ends with a comma. For example, two rows with the first checked give
        // "[None],No Network,".
        String names = "";
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's root must be a CheckedTextView, or the cast throws.
            CheckedTextView failure = (CheckedTextView) row(list, i);
            names += failure.isChecked() ? "[" + failure.getText() + "]," : failure.getText() + ",";
        }
        return names;
    }

    /** Whether Start, Stop and the server spinner are enabled. */
    private static String controls(Activity main) {
        // While a session runs this gives "false true false": Start is off, Stop is on and the
        // spinner is locked.
        return main.findViewById(R.id.startSessionButton).isEnabled() + " " + main.findViewById(R.id.stopSessionButton).isEnabled()
                + " " + main.findViewById(R.id.serverSpinner).isEnabled();
    }

    /**
     * Walks one run of the main screen. It covers a cold start with the stored Custom choice,
     * background work, the portal from another screen, Start and Stop toggling the controls, and
     * the server choice surviving recreation.
     */
    @Test
    public void mainScreenKeepsServerChoiceAndFollowsSession() throws Exception {
        // A cold start: the SDK is on its default server, Custom and its URL are stored.
        Config.getInstance().setServerType(Config.ServerType.PRODUCTION, null);
        // The context is set before the device ID is read, so the later comparison shows the main
        // screen's start-up left the ID unchanged.
        Session.getSession().setApplicationContext(RuntimeEnvironment.getApplication());
        String deviceId = Session.getSession().getDeviceID();
        var first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        layout();
        Spinner spinner = main.findViewById(R.id.serverSpinner);
        // The spinner follows the stored choice, not the PRODUCTION type just set on the SDK.
        assertEquals("Custom", spinner.getSelectedItem());
        // The one-slot array lets the lambda set a flag. Because the executor is single-threaded,
        // this task finishing means the main screen's earlier background tasks have run.
        boolean[] ran = new boolean[1];
        TestAppBackgroundService.getService().execute(() -> ran[0] = true);
        waitFor("background tasks", () -> ran[0]);
        assertEquals(deviceId, Session.getSession().getDeviceID());
        // The main screen is paused before the menu opens the next screen, mirroring a real
        // transition.
        first.pause();
        shadowOf(main).clickMenuItem(R.id.nonLifecycleActivityMenuItem);
        NonLifecycleActivity other = next(main);
        click(other, "Portal");
        idle();
        // The portal loads from the stub server's /portal path.
        assertEquals(server.url() + "/portal", shadowOf(presentedWebView(other)).getLastLoadedUrl());
        obveFen.dismissActivity();
        idle();
        first.resume();
        click(main, "Start Session");
        waitForState(ObveFen.State.STARTED_ONLINE);
        // Start, Stop and spinner enabled flags: while started, only Stop is enabled.
        assertEquals("false true false", controls(main));
        click(main, "Stop Session");
        waitForState(ObveFen.State.STOPPED);
        assertEquals("true false true", controls(main));

        // Position 1 is Staging, as the recreated screen shows below. Choosing it hides the URL
        // field and switches the SDK at once.
        spinner.setSelection(1);
        layout();
        assertEquals(View.GONE, main.findViewById(R.id.serverURLTextField).getVisibility());
        assertEquals(Config.ServerType.STAGING, Config.getInstance().getServerType());
        // The stored type is polled because saving it may finish later. The value 1 matches the
        // spinner position.
        waitFor("type stored", () -> config.getServerType() == 1);
        // Destroying the screen fully forces the next instance to read everything back from
        // storage.
        first.pause().stop().destroy();
        var second = Robolectric.buildActivity(MainActivity.class).setup();
        spinner = second.get().findViewById(R.id.serverSpinner);
        assertEquals("Staging", spinner.getSelectedItem());
        // Position 3 is Custom, the only choice that shows the URL field.
        spinner.setSelection(3);
        layout();
        TextView url = second.get().findViewById(R.id.serverURLTextField);
        assertEquals(View.VISIBLE, url.getVisibility());
        url.setText("http://typed.example");
        second.pause().stop().destroy();
        // The typed URL is checked only after the screen is destroyed, and polled because saving
        // may complete afterwards.
        waitFor("URL saved", () -> "http://typed.example".equals(config.getServerUrl()));
        // A fresh main screen restores both the Custom choice and the typed URL.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Custom", main.<Spinner>findViewById(R.id.serverSpinner).getSelectedItem());
        assertEquals("http://typed.example", text(main, R.id.serverURLTextField));
    }

    @Test
    public void appListChoosesTheAppUsedAtNextStart() throws Exception {
        // The first entry of the stored JSON list names the app shown on the main screen's app
        // button.
        config.setAppKeys("[{\"name\":\"Demo App\",\"key\":\"0d4c5e6f7a8b9c1d\"},{\"name\":\"Other\",\"key\":\"k2\"}]");
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("name", () -> text(main.get(), R.id.appNameButton).equals("Demo App"));
        click(main.get(), "Demo App");
        main.pause();
        AppKeyListActivity list = next(main.get());
        ListView apps = list.findViewById(R.id.appKeyListView);
        assertEquals("Other", rowText(apps, 1));
        // Choosing row 1 picks Other and closes the list screen.
        shadowOf(apps).performItemClick(1);
        assertTrue(list.isFinishing());
        main.resume();
        waitFor("name", () -> text(main.get(), R.id.appNameButton).equals("Other"));
        click(main.get(), "Start Session");
        waitForState(ObveFen.State.STARTED_ONLINE);
        // The server counts one session for key k2 on this device, which shows the chosen key was
        // used at start.
        assertEquals(1, server.device("k2", Session.getSession().getDeviceID()).sessionsStarted);
    }

    /**
     * Sets each failure from the simulator and checks its effect on session start, the portal,
     * cookies, the store and the crash timer.
     */
    @Test
    public void failureSimulatorSetsEachFailure() throws Exception {
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), "Advanced");
        main.pause();
        AdvancedActivity advanced = next(main.get());
        click(advanced, "Failure Simulator");
        // peek leaves the intent for next() to consume. The saved copy later builds a second
        // simulator, which shows the choice is shared between instances.
        Intent intent = shadowOf(advanced).peekNextStartedActivity();
        ListView list = next(advanced).findViewById(R.id.failureListView);
        // Positions in this list are what performItemClick uses below: 1 no network, 2 web view
        // error, 3 lost cookies, 4 crash, 5 slow network, 6 database failure.
        String all = "None,No Network,Web View Error,Lost Http Cookies,Crash in 10 seconds!,Slow Network (5s delay),Database Failure,";
        String none = all.replace("None,", "[None],"), noNetwork = all.replace("No Network,", "[No Network],");
        assertEquals(none, failures(list));
        shadowOf(list).performItemClick(1);
        assertEquals(noNetwork, failures(list));
        // A second simulator built from the same intent already shows No Network checked.
        Activity simulator = Robolectric.buildActivity(FailureSimulatorActivity.class, intent).setup().get();
        list = simulator.findViewById(R.id.failureListView);
        assertEquals(noNetwork, failures(list));

        main.resume();
        click(main.get(), "Start Session");
        // With No Network set, the start fails and a toast reports code 0.
        waitFor("failure toast", () -> "Session failed, code: 0".equals(ShadowToast.getTextOfLatestToast()));
        // With the slow network set, the session still comes up, only at least five seconds after
        // the click.
        shadowOf(list).performItemClick(5);
        long start = System.currentTimeMillis();
        click(main.get(), "Start Session");
        waitForState(ObveFen.State.STARTED_ONLINE);
        assertTrue(System.currentTimeMillis() - start >= 5000);

        main.pause();
        shadowOf(main.get()).clickMenuItem(R.id.appActivityMenuItem);
        AppActivity app = next(main.get());
        // With the web view error set, Portal reports the activity unavailable. None then lets it
        // present.
        shadowOf(list).performItemClick(2);
        click(app, "Portal");
        idle();
        assertEquals("Activity unavailable", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        assertEquals(none, failures(list));
        click(app, "Portal");
        idle();
        assertNotNull(presentedWebView(app));

        // The portal left a cookie. Picking Lost Http Cookies removes it and leaves no row
        // checked, not even None.
        assertNotNull(CookieManager.getInstance().getCookie(server.url()));
        shadowOf(list).performItemClick(3);
        assertNull(CookieManager.getInstance().getCookie(server.url()));
        assertEquals(all, failures(list));
        // With Database Failure set, a new PersistentStore refuses to add a request. None restores
        // adding.
        shadowOf(list).performItemClick(6);
        assertFalse(new PersistentStore(app, "check.db").add(new Request(Request.Type.ACTION, server.url(), null)));
        shadowOf(list).performItemClick(0);
        assertTrue(new PersistentStore(app, "check.db").add(new Request(Request.Type.ACTION, server.url(), null)));
        shadowOf(list).performItemClick(4);
        // After 9.9 s of looper time nothing has happened. The next 0.2 s crosses the 10 s mark,
        // and the posted crash surfaces from idleFor as a RuntimeException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            fail("no crash");
        } catch (RuntimeException crash) {
            assertEquals("I'm crashing.....", crash.getMessage());
        }
        // The simulator's New App button opens AddAppKeyActivity.
        click(simulator, "New App");
        assertEquals(".app.AddAppKeyActivity", shadowOf(simulator).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void addAppKeyAppendsTheAppAndCancelAddsNothing() throws Exception {
        // Cancel runs first with the same entry. Had it added anything, the list would hold three
        // apps rather than two. Both buttons close the screen.
        for (String button : new String[] {"Cancel", "Add"}) {
            AddAppKeyActivity add = Robolectric.buildActivity(AddAppKeyActivity.class).setup().get();
            add.<TextView>findViewById(R.id.appNameTextField).setText("Mine");
            add.<TextView>findViewById(R.id.appKeyTextField).setText("k3");
            click(add, button);
            assertTrue(add.isFinishing());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.appNameButton).performClick();
        ListView apps = next(main).findViewById(R.id.appKeyListView);
        assertEquals(2, apps.getCount());
        assertEquals("Mine", rowText(apps, 1));
        // The stored JSON keeps the existing entry and appends the new one after it.
        assertEquals("[{\"name\":\"Demo App\",\"key\":\"0d4c5e6f7a8b9c1d\"},{\"name\":\"Mine\",\"key\":\"k3\"}]", config.getAppKeys());
    }

    @Test
    public void advancedShowsAndChangesSdkSettings() throws Exception {
        // Three settings are preset. Each box's checked state is read and the box is then clicked
        // once, so every setting ends up flipped.
        obveFen.setExpandedPresentationMode(true);
        obveFen.setHardwareAccelerationDisabled(true);
        config.setUseCustomGroup(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Advanced");
        AdvancedActivity advanced = next(main);
        String shown = "";
        // The box order fixes the expected "-xx--". The hardware acceleration box shows
        // acceleration as on, so it is unchecked while disabling is set, and clicking it clears
        // the disabled flag.
        for (int box : new int[] {R.id.fragmentsEnabledCheckbox, R.id.customViewGroupEnabled, R.id.expandedPresentationEnabled,
                R.id.collectLocation, R.id.hardwareAccelerationCheckbox}) {
            shown += advanced.<CheckBox>findViewById(box).isChecked() ? "x" : "-";
            advanced.findViewById(box).performClick();
        }
        assertEquals("-xx--", shown);
        // Enabling fragments points the SDK at this screen's root frame layout.
        assertEquals(R.id.rootFrameLayout, obveFen.getFragmentFrameLayoutId());
        assertFalse(config.isUsingCustomGroup());
        assertFalse(obveFen.isExpandedPresentationMode());
        assertTrue(obveFen.collectsLocation());
        assertFalse(obveFen.isHardwareAccelerationDisabled());
        assertEquals(Build.BRAND + " " + Build.MODEL, text(advanced, R.id.deviceModel));

        CookieManager.getInstance().setCookie(server.url(), "a=b");
        click(advanced, "Clear Cookies");
        assertNull(CookieManager.getInstance().getCookie(server.url()));
        String opened = "";
        // Each button's intent is consumed in its own iteration, so getNextStartedActivity always
        // sees the screen just opened.
        for (String button : new String[] {"Browser", "Request Log", "File Cache"}) {
            click(advanced, button);
            opened += shadowOf(advanced).getNextStartedActivity().getComponent().getShortClassName() + " ";
        }
        assertEquals(".app.BrowserActivity .app.RequestLogActivity .app.CacheViewerActivity ", opened);
    }

    @Test
    public void statsRequestLogAndBrowserShowTheQueueAndTheTypedPage() throws Exception {
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), "Start Session");
        waitForState(ObveFen.State.STARTED_ONLINE);
        click(main.get(), "Log Action");
        click(main.get(), "Stats");
        main.pause();
        RequestQueue queue = Session.getSession().getRequestQueue();
        // Waits until the server has the logged action and the queue is idle, so the stats screen
        // reads final figures.
        waitFor("event sent", () -> server.device("0d4c5e6f7a8b9c1d", Session.getSession().getDeviceID()).events.containsKey("text sent")
                && queue.getQueueSendState() == RequestQueue.RequestQueueSendState.IDLE);
        StatsActivity stats = next(main.get());
        // Two attempts match the session start and the action, both sent, with nothing left
        // queued.
        assertEquals("Queue size: 0 Send attempts: 2 Network: CONNECTED Send state: IDLE", text(stats, R.id.queueSizeTextView) + " "
                + text(stats, R.id.sendAttemptsTextView) + " " + text(stats, R.id.networkStateTextView) + " " + text(stats, R.id.sendStateTextView));

        // An action that failed without a network and went out again after None is listed once.
        ListView failures = Robolectric.buildActivity(FailureSimulatorActivity.class).setup().get().findViewById(R.id.failureListView);
        // With No Network set from a separate simulator, the action's send fails: attempts rise to
        // 3 and the action stays queued.
        shadowOf(failures).performItemClick(1);
        main.resume();
        click(main.get(), "Log Action");
        main.pause();
        waitFor("failed attempt", () -> queue.getRequestSendAttemptCount() == 3 && queue.getQueueSendState() == RequestQueue.RequestQueueSendState.IDLE);
        // After None, the next action sends both queued items. That is two more attempts, 5 in
        // all, and the queue ends empty.
        shadowOf(failures).performItemClick(0);
        main.resume();
        click(main.get(), "Log Action");
        main.pause();
        waitFor("both sent", () -> queue.getSize() == 0 && queue.getRequestSendAttemptCount() == 5);
        AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        click(advanced, "Request Log");
        ListView log = next(advanced).findViewById(R.id.requestLogListView);
        // Rows are newest first, so the session start is the last of the four.
        assertEquals(4, log.getCount());
        assertEquals("ACTION  200", rowText(log, 0));
        assertEquals("ACTION  200", rowText(log, 2));
        assertEquals("SESSION_START  200", rowText(log, 3));

        click(advanced, "Browser");
        BrowserActivity browser = next(advanced);
        TextView address = browser.findViewById(R.id.addressEditText);
        address.setText(server.url() + "/faq");
        // IME_ACTION_GO on the address field loads the typed URL into the browser's WebView.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(server.url() + "/faq", shadowOf(browser.<WebView>findViewById(R.id.browserWebView)).getLastLoadedUrl());
    }

    @Test
    public void menuOpensTheAppScreensWhichGetTheSdkCallbacks() throws Exception {
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), "Start Session");
        waitForState(ObveFen.State.STARTED_ONLINE);
        main.pause();
        shadowOf(main.get()).clickMenuItem(R.id.appActivityMenuItem);
        // AppActivity is built from the intent the menu fired, so it receives that intent's
        // extras.
        var app = Robolectric.buildActivity(AppActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        assertTrue(app.get().getTitle().toString().matches("App Activity \\d+"));
        View decor = app.get().getWindow().getDecorView();
        // The view tagged share ends with a count and letter. A tap updates the user, and the text
        // is polled because the update returns asynchronously.
        assertTrue(((TextView) decor.findViewWithTag("share")).getText().toString().endsWith("share, 3 N"));
        decor.findViewWithTag("share").performClick();
        waitFor("user updated", () -> ((TextView) decor.findViewWithTag("share")).getText().toString().endsWith("share, 2 S"));
        click(app.get(), "Portal");
        // The SDK's present and dismiss callbacks show as toasts. Pausing the host dismisses the
        // portal.
        assertEquals("Activity presented", ShadowToast.getTextOfLatestToast());
        app.pause();
        idle();
        assertEquals("Activity dismissed", ShadowToast.getTextOfLatestToast());

        // Each menu item opens its own screen. The non-lifecycle screen can still present the
        // portal.
        shadowOf(main.get()).clickMenuItem(R.id.appActivity2MenuItem);
        assertTrue(next(main.get()) instanceof AppActivity2);
        shadowOf(main.get()).clickMenuItem(R.id.nonLifecycleActivityMenuItem);
        NonLifecycleActivity other = next(main.get());
        click(other, "Portal");
        idle();
        assertNotNull(presentedWebView(other));
    }

    @Test
    public void backgroundServiceRunsTasksOffTheUiThreadAndLogsCheckPoints() throws Exception {
        Thread[] ran = new Thread[1];
        // The task records its thread so the test can show it did not run on the main looper's
        // thread.
        TestAppBackgroundService.getService().execute(() -> ran[0] = Thread.currentThread());
        waitFor("task", () -> ran[0] != null);
        assertNotSame(Looper.getMainLooper().getThread(), ran[0]);
        Robolectric.buildActivity(FailureSimulatorActivity.class).setup();
        // Building the failure simulator logs a check point naming it under the service's tag.
        assertTrue(ShadowLog.getLogsForTag("ObveFen.TestApp").stream().anyMatch(l -> l.msg.contains("FAILURE_SIMULATOR")));
    }
}
