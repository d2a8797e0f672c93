/*
 * Instrumentation tests that drive the SDK's presentation of portal and achievement screens over
 * MockBaseActivity and check each step through listener callbacks. Each test installs a
 * SessionListenerImpl and usually an ActivityListenerImpl, starts a session, calls logAction or
 * presentActivity, then blocks on the listener's waitAndAssert methods until the expected state or
 * presentation event arrives. The SDK object and the Session are shared across all tests, so setUp
 * puts their modes, cookies, request class and file cache back to fixed values, and tearDown
 * dismisses and stops whatever a test left running. Lifecycle changes are simulated through
 * Instrumentation calls such as callActivityOnPause and callActivityOnStop, or by sending HOME,
 * BACK and MENU key events.
 */
package test.com.obvefen.unit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.test.ActivityInstrumentationTestCase2;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obvefen.api.ObveFen.ActivityType;
import com.obvefen.api.ext.ObveFen;
import com.obvefen.core.FileCache;
import com.obvefen.core.Session;
import com.obvefen.net.http.Client;

import junit.framework.Assert;

/**
 * Instrumentation tests that drive the ObveFen presentation lifecycle against MockBaseActivity.
 * ObveFen.getInstance() and Session.getSession() are shared across every test, so setUp resets
 * their modes and tearDown dismisses and stops whatever a test left behind.
 */
public class ActivityTest extends ActivityInstrumentationTestCase2<MockBaseActivity> {

    /**
     * Action name passed to logAction throughout; the tests expect logging it to produce a
     * presentable achievement once the session is online.
     */
    private static final String ACHIEVEMENT1 = "Achievement1";
    /**
     * Shared SDK instance, assigned in setUp from getInstance(); state set through it persists
     * across tests unless setUp or tearDown resets it.
     */
    private ObveFen obveFen;
    /**
     * Created in setUp and attached to the FileCache installed on the session, so
     * startSessionAndWaitForPreload can block until achievement assets have loaded.
     */
    FileCacheListenerImpl fcListener;

    public ActivityTest() {
        // Tells ActivityInstrumentationTestCase2 which activity getActivity() launches and
        // returns.
        super(MockBaseActivity.class);
    }

    /**
     * Key passed to every startSession call in this class.
     */
    private String apiKey = "YOUR_API_KEY";

    public static final boolean isFragmentBasedPresentation = false;

    @SuppressLint("Wakelock")
    @Override
    protected void setUp() throws Exception {
        // The base class must set up first, because later steps call getActivity() and
        // getInstrumentation(), which depend on it.
        super.setUp();

        // Runs before any SDK or session state is configured, so every later step in setUp and
        // every test comes after it.
        TestUtils.configureTestServer();

        // Because the instance is shared, modes a test changed (autopresent off, expanded on)
        // would carry into the next test; these three calls restore autostart off, autopresent on
        // and expanded off, and each test then changes only what it needs.
        obveFen = ObveFen.getInstance();
        obveFen.setSessionAutoStartEnabled(false);
        obveFen.setAutopresentMode(true);
        obveFen.setExpandedPresentationMode(false);

        // Also called again by two tests just before they start a session.
        Session.getSession().resetDeviceID();

        // CookieSyncManager.getInstance() throws IllegalStateException unless createInstance has
        // run first, so this call must precede the sync below.
        CookieSyncManager.createInstance(getActivity());

        // This will remove any cookies that are set from the field
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies left by an earlier run are removed, and sync then writes the empty cookie store
        // to persistent storage.
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();

        // getActivity() launches MockBaseActivity on first call, so the activity exists before the
        // session is given it as context.
        Session.getSession().setApplicationContext(getActivity());
        // The two network failure tests install MockRequest; clearing it here keeps it from
        // affecting the following test.
        Client.setTestRequestClass(null);

        // Keep the screen on and awake while the tests run
        PowerManager pm = (PowerManager) ((MockBaseActivity) getActivity())
                .getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, so
        // presented screens and key events reach a visible window.
        WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                "TAG");
        // Timed acquire: the lock is released automatically after 120000 ms, that is two minutes
        // per setUp call.
        wakeLock.acquire(120000);

        // Set the listener on the FileCache
        FileCache fc = new FileCache(getActivity(), obveFen.getExecutorService());
        // Kept in a field because startSessionAndWaitForPreload waits on it for the
        // achievements-loaded event.
        fcListener = new FileCacheListenerImpl();
        // The listener is attached before the cache is handed to the session, so cache events the
        // session triggers are not missed.
        fc.setListener(fcListener);

        Session.getSession().setFileCache(fc);
    }

    @Override
    protected void tearDown() throws Exception {
        // Tests such as testJSAlert or testPresentAchievementNetworkFailure end with a screen
        // still up; dismissing and awaiting the event here lets the next test start with nothing
        // presented. The cast relies on the installed listener being an ActivityListenerImpl.
        if (obveFen.isActivityPresented()) {
            ActivityListenerImpl activityListener = (ActivityListenerImpl) obveFen
                    .getActivityListener();
            obveFen.dismissActivity();
            activityListener.waitAndAssertActivityDismissed();
        }

        // Called even when the test already stopped its session; the wait below only runs when a
        // listener exists and the state has not yet reached STOPPED, so it never waits for a
        // transition that already happened.
        obveFen.stopSession();
        SessionListenerImpl sessionListener = (SessionListenerImpl) obveFen
                .getSessionListener();
        if (sessionListener != null
                && obveFen.getSessionState() != ObveFen.State.STOPPED) {
            sessionListener.waitAndAssert(ObveFen.State.STOPPED);
        }

        // Expanded mode is turned off here as well as in setUp, so it does not stay on between a
        // test that enables it and the next setUp.
        obveFen.setExpandedPresentationMode(false);

        // Make sure everything's torn down
        getInstrumentation().waitForIdleSync();

        // Called last, after the main thread is idle; ActivityInstrumentationTestCase2 finishes
        // the launched activity in its own tearDown.
        super.tearDown();
    }

    /**
     * Starts a session and blocks until it is usable for achievement tests: online state, then a
     * user update, then achievements loaded by the file cache. Tests that rely on autopresent
     * after logAction use it so that assets are ready before the action is logged.
     */
    private void startSessionAndWaitForPreload(Context ctx,
                                               SessionListenerImpl sessionListener) {
        // The listener is installed before startSession so that the STARTED_ONLINE transition
        // cannot fire before anyone is listening.
        obveFen.setSessionListener(sessionListener);
        obveFen.startSession(ctx, apiKey);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);
        sessionListener.waitAndAssertOnUserUpdated();
        // Relies on fcListener from setUp, so this helper is only valid after setUp has installed
        // that FileCache.
        fcListener.waitAndAssertAchievementsLoaded();
    }

    /**
     * Sleeps the test thread 5000 ms so the presented screen can be watched; it asserts nothing,
     * and an interrupt just ends the sleep early.
     */
    private void pauseUI() {
        // Informal UI testing and observation
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
    }

    public void testCallsBeforeStart() {
        // No session is ever started in this test; with autostart off, the lifecycle calls below
        // must not start one either.
        obveFen.setSessionAutoStartEnabled(false);

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        MockBaseActivity activity = (MockBaseActivity) getActivity();

        // Without a session, presenting an achievement is expected to fail and return false, while
        // the portal can still be presented and returns true.
        Assert.assertFalse(obveFen.presentActivity(ActivityType.ACHIEVEMENT));
        Assert.assertTrue(obveFen.presentActivity(ActivityType.PORTAL));
        activityListener.waitAndAssertActivityPresented();
        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        // Lifecycle calls forwarded by hand in start, resume, pause, stop order; with no session
        // and autostart off they are expected to raise no presentation or dismissal event.
        obveFen.onActivityStart(activity);
        obveFen.onActivityResume(activity);
        obveFen.onActivityPause(activity);
        obveFen.onActivityStop(activity);
        activityListener.waitAndAssertNothingHappened();
    }

    public void testSessionActivityAutoStart() {
        obveFen.setSessionAutoStartEnabled(false);

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        MockBaseActivity activity = (MockBaseActivity) getActivity();

        // The first start and stop are explicit, to check that the session reaches STOPPED before
        // autostart is enabled.
        obveFen.startSession(activity, apiKey);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);

        // From here on, no startSession is called: the session is expected to reach STARTED_ONLINE
        // only because onActivityStart and onActivityResume are forwarded with autostart on.
        obveFen.setSessionAutoStartEnabled(true);

        obveFen.onActivityStart(activity);
        obveFen.onActivityResume(activity);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.onActivityPause(activity);
        obveFen.onActivityStop(activity);
        // Stopped explicitly, because pause and stop callbacks alone are not relied on to end the
        // session.
        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    // PORTAL TESTS
    public void testPresentPortal() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        // Only STARTED_ONLINE is awaited, not the achievement preload, because presenting the
        // portal needs no achievement assets.
        obveFen.startSession(activity, apiKey);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.presentActivity(ActivityType.PORTAL);
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testPresentAchievementAfterPortalDismissedWithHomeButton() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.startSession(activity, apiKey);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        // The portal is shown over the first activity, which is then sent to the background and
        // replaced by a fresh instance.
        obveFen.presentActivity(ActivityType.PORTAL);
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        // Replace the current activity.
        // This triggers activity destruction & activity recreation.

        getInstrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_HOME);
        getInstrumentation().waitForIdleSync();

        // A second MockBaseActivity in a new task; startActivitySync blocks until it is running
        // and returns it so the finally block can finish it.
        Intent intent = new Intent(activity, MockBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity newActivity = getInstrumentation().startActivitySync(intent);
        try {
            // Logging the action while the old portal is still recorded as presented is expected
            // to produce a dismissal of the portal first, then a presentation of the achievement.
            obveFen.logAction(ACHIEVEMENT1);
            activityListener.waitAndAssertActivityDismissed();
            activityListener.waitAndAssertActivityPresented();

            pauseUI();

            obveFen.dismissActivity();
            activityListener.waitAndAssertActivityDismissed();

            // Make sure everything's torn down
            getInstrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
            getInstrumentation().waitForIdleSync();

            obveFen.stopSession();
            sessionListener.waitAndAssert(ObveFen.State.STOPPED);

        } finally {
            // Runs even when an assertion above fails, so the second activity never outlives this
            // test.
            newActivity.finish();
        }
    }

    public void testLogActionAndAutopresentAchievement() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);
        obveFen.setSessionListener(sessionListener);

        // Autopresent is still on from setUp, so the preload wait matters: logAction alone must
        // present the achievement.
        startSessionAndWaitForPreload(activity, sessionListener);

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        // The session is left running; tearDown stops it and waits for STOPPED.
        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();
    }

    public void testLogActionAndAutopresentAchievementWithExpandedWindow() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        // Device ID reset again just before the session starts, on top of the reset in setUp.
        Session.getSession().resetDeviceID();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        // Set before the session starts; tearDown turns it back off.
        obveFen.setExpandedPresentationMode(true);

        startSessionAndWaitForPreload(activity, sessionListener);

        // The activity is stopped before logging, so the achievement cannot be shown until the
        // activity is started again.
        getInstrumentation().callActivityOnStop(activity);

        obveFen.logAction(ACHIEVEMENT1);

        // Restarting the activity is what triggers the pending presentation awaited next.
        getInstrumentation().callActivityOnStart(activity);

        activityListener.waitAndAssertActivityPresented();

        // In expanded mode a pause alone must not dismiss the screen; only the stop that follows
        // is expected to.
        getInstrumentation().callActivityOnPause(activity);

        activityListener.waitAndAssertNothingHappened();

        getInstrumentation().callActivityOnStop(activity);

        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testLogActionAndExplicitPresentAchievementWithExpandedWindow() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.setExpandedPresentationMode(true);
        // Autopresent mode stays on here; only the listener declines, so the achievement must be
        // presented explicitly.
        activityListener.setShouldAutopresentActivity(false);

        startSessionAndWaitForPreload(activity, sessionListener);

        getInstrumentation().callActivityOnStop(activity);

        obveFen.logAction(ACHIEVEMENT1);
        // Waiting for the user update ensures the achievement from logAction has been recorded
        // before presentation is attempted.
        sessionListener.waitAndAssertOnUserUpdated();

        // Presenting into the stopped activity passed explicitly is expected to return false.
        Assert.assertFalse(obveFen.presentActivity(ActivityType.ACHIEVEMENT,
                activity));

        getInstrumentation().callActivityOnStart(activity);

        // After the activity is started again, the same request without an activity argument is
        // expected to present.
        obveFen.presentActivity(ActivityType.ACHIEVEMENT);
        activityListener.waitAndAssertActivityPresented();

        getInstrumentation().callActivityOnPause(activity);

        activityListener.waitAndAssertNothingHappened();

        getInstrumentation().callActivityOnStop(activity);

        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testLogActionAndExplicitPresentAchievement() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        // Both the SDK mode and the listener refuse autopresent, so logAction must raise no event
        // until presentActivity is called.
        obveFen.setAutopresentMode(false);
        activityListener.setShouldAutopresentActivity(false);

        obveFen.startSession(activity, apiKey);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.logAction(ACHIEVEMENT1);
        // Only STARTED_ONLINE was awaited, not the preload, so the presentation below may also
        // wait on asset loading.
        activityListener.waitAndAssertNothingHappened();

        obveFen.presentActivity(ActivityType.ACHIEVEMENT);
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testLogActionAndActivityUnavailableAndFalsePresentActivity() {
        Session.getSession().resetDeviceID();

        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        startSessionAndWaitForPreload(activity, sessionListener);

        // An action name that the test expects to yield nothing to present, so with autopresent on
        // no event must follow.
        obveFen.logAction("UnreachableAchievement");
        activityListener.waitAndAssertNothingHappened();

        // The follow-up explicit request is also expected to fail, returning false.
        Assert.assertFalse(obveFen.presentActivity(ActivityType.ACHIEVEMENT));
    }

    public void testPresentPortalNetworkFailure() {

        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.startSession(activity, apiKey);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        // Installed after the session is online, so session start uses the normal client and only
        // the portal's requests go through MockRequest. presentActivity is still expected to
        // return true and raise the presented event.
        Client.setTestRequestClass(MockRequest.class);
        Assert.assertTrue(obveFen.presentActivity(ActivityType.PORTAL));
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testPresentAchievementNetworkFailure() {

        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.setAutopresentMode(false);
        activityListener.setShouldAutopresentActivity(false);

        obveFen.startSession(activity, apiKey);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertNothingHappened();

        // Here the mock client is installed only after presentActivity has returned true, and the
        // presented event is awaited afterwards. No dismiss or stop follows; tearDown handles
        // both.
        assertTrue(obveFen.presentActivity(ActivityType.ACHIEVEMENT));
        Client.setTestRequestClass(MockRequest.class);

        activityListener.waitAndAssertActivityPresented();
    }

    /*
     * Verifies that the implementation of the activity listener's
     * shouldAutopresentActivity is called by the framework.
     */
    public void testShouldAutopresentActivity() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        // Autopresent mode is off but the listener's shouldAutopresentActivity setting is left
        // untouched, so the presentation awaited below depends on the listener's answer.
        obveFen.setAutopresentMode(false);

        obveFen.startSession(activity, apiKey);
        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.logAction(ACHIEVEMENT1);
        // The callback must arrive with ACHIEVEMENT1, and the activity must record being asked as
        // well, before the presentation event is checked.
        activityListener.waitAndAssertShouldAutopresentAchievementCalled(ACHIEVEMENT1);

        assertTrue(activity.isShouldAutopresentAchievementCalled());

        activityListener.waitAndAssertActivityPresented();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testAutopresentAchievementOnActivityResume() {

        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        // Paused before the session starts, so the achievement from logAction is held while the
        // activity is paused.
        getInstrumentation().callActivityOnPause(activity);

        startSessionAndWaitForPreload(getActivity(), sessionListener);

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertNothingHappened();

        // Resuming the activity is what triggers the held achievement to present.
        getInstrumentation().callActivityOnResume(activity);
        activityListener.waitAndAssertActivityPresented();
        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testExplicitAchievementOnActivityResume() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.setAutopresentMode(false);
        activityListener.setShouldAutopresentActivity(false);

        obveFen.startSession(activity, apiKey);

        // The pause happens after startSession but before waiting for STARTED_ONLINE, so the
        // session may come online while the activity is already paused.
        getInstrumentation().callActivityOnPause(activity);

        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertNothingHappened();

        // With autopresent refused, resuming must not present the held achievement either.
        getInstrumentation().callActivityOnResume(activity);

        activityListener.waitAndAssertNothingHappened();

        // The call returns true at once; the presented event is only awaited after the five-second
        // pause, so the listener must keep the event until asked.
        Assert.assertTrue(obveFen.presentActivity(ActivityType.ACHIEVEMENT));
        pauseUI();

        activityListener.waitAndAssertActivityPresented();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testPresentAchievementFromPausedActivity() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.setAutopresentMode(false);
        activityListener.setShouldAutopresentActivity(false);

        obveFen.startSession(activity, apiKey);

        getInstrumentation().callActivityOnPause(activity);

        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertNothingHappened();

        // With the activity paused, the explicit request is expected to return false, and no event
        // is awaited.
        assertFalse(obveFen.presentActivity(ActivityType.ACHIEVEMENT));
    }

    public void testPresentAchievementAfterPortalOnDismissCall() {

        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.startSession(activity, apiKey);

        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.presentActivity(ActivityType.PORTAL);
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        // Autopresent is on, so once the portal is dismissed, logging the action must present the
        // achievement without an explicit call.
        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertActivityPresented();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testPresentAchievementAfterPortalDismissedWithBackButton() {

        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.startSession(activity, apiKey);

        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.presentActivity(ActivityType.PORTAL);
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        // BACK, rather than dismissActivity, closes the portal here; waitForIdleSync lets the key
        // be handled before the dismissal event is checked.
        getInstrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
        getInstrumentation().waitForIdleSync();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testDismissAchievementOnActivityPause() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        startSessionAndWaitForPreload(getActivity(), sessionListener);

        obveFen.logAction(ACHIEVEMENT1);

        activityListener.waitAndAssertActivityPresented();

        // Pause and then stop, with no check between them; the dismissal is only expected once
        // both have run.
        getInstrumentation().callActivityOnPause(activity);

        getInstrumentation().callActivityOnStop(activity);

        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    @SuppressLint("NewApi")
    public void testDismissAchievementOnMenu() {
        final MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.startSession(activity, apiKey);

        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.logAction(ACHIEVEMENT1);

        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        // invalidateOptionsMenu exists from API level 11 on, hence the SDK check and the NewApi
        // lint suppression.
        if (Build.VERSION.SDK_INT >= 11) {
            // The call is posted to the UI thread because the options menu belongs to the
            // activity's main thread, not the test thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.invalidateOptionsMenu();
                }
            });
        }
        // Pressing MENU while the achievement is shown is expected to dismiss it.
        getInstrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
        getInstrumentation().waitForIdleSync();

        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);

    }

    /*
     * Tests an unclaimed achievement exists when autopresent is disabled
     */
    public void testUnclaimedAchievementAvailable() {
        // Not set on the SDK here; startSessionAndWaitForPreload installs it before starting the
        // session.
        SessionListenerImpl sessionListener = new SessionListenerImpl();

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);
        obveFen.setAutopresentMode(false);
        activityListener.setShouldAutopresentActivity(false);

        startSessionAndWaitForPreload(getActivity(), sessionListener);

        obveFen.logAction(ACHIEVEMENT1);
        sessionListener.waitAndAssertOnUserUpdated();
        activityListener.waitAndAssertNothingHappened();

        // With autopresent off, the achievement from logAction must be retrievable through
        // getUnclaimedAchievement.
        assertNotNull(obveFen.getUnclaimedAchievement());

        Assert.assertTrue(obveFen.presentActivity(ActivityType.ACHIEVEMENT));
        activityListener.waitAndAssertActivityPresented();

        // Presenting claims it, so after the presented event there is no unclaimed achievement
        // left.
        assertNull(obveFen.getUnclaimedAchievement());

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    /**
     * Test that we don't let the activity be presented a second time
     */
    public void testActivityUnavailableOnSecondAchievementPresent() {
        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);
        obveFen.setAutopresentMode(false);
        activityListener.setShouldAutopresentActivity(false);

        startSessionAndWaitForPreload(getActivity(), sessionListener);

        /*
         * Log two actions and expect two achievements to be unclaimed (not
		 * autopresented)
		 */
        obveFen.logAction(ACHIEVEMENT1);
        // Both calls come before the single user-update wait, so both actions may still be in
        // flight when presentation is requested.
        obveFen.logAction(ACHIEVEMENT1);
        sessionListener.waitAndAssertOnUserUpdated();

        /* Present the achievement and expect the activity to be loaded */
        Assert.assertTrue(obveFen.presentActivity(ActivityType.ACHIEVEMENT));
        activityListener.waitAndAssertActivityPresented();

        /*
         * Duplicate present an achievement (should not have happened) (Second
		 * attempt before completion)
		 */
        Assert.assertFalse(obveFen.presentActivity(ActivityType.ACHIEVEMENT));

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    /**
     * isActivityPresented is checked at each step: false after start, true once presented, false
     * again after dismissal.
     */
    public void testIsActivityPresented() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        startSessionAndWaitForPreload(activity, sessionListener);
        assertFalse(obveFen.isActivityPresented());

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertActivityPresented();
        assertTrue(obveFen.isActivityPresented());

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();
        assertFalse(obveFen.isActivityPresented());

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    /**
     * Tests that the Activity presentation runs on the UI thread...sort of by
     * rapidly executing present activity.. This could result in concurrency
     * issues. Without the appropriate handling the presentation will have other
     * issues besides concurrency.
     */
    public void testMultiThreadAchievementPresent() {
        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.setAutopresentMode(false);
        activityListener.setShouldAutopresentActivity(false);

        startSessionAndWaitForPreload(getActivity(), sessionListener);

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertNothingHappened();

        // Five runnables are queued with prepare and started by execute, so presentActivity is
        // called from several threads at about the same time.
        AsyncExecutor exec = new AsyncExecutor();

        for (int i = 0; i < 5; i++) {
            exec.prepare(new Runnable() {

                @Override
                public void run() {
                    obveFen.presentActivity(ActivityType.ACHIEVEMENT);
                }
            });
        }

        exec.execute();

        // Assert only one activity presentation event will occur
        activityListener.waitAndAssertActivityPresented();
        // One presented event is awaited and the screen must report as presented.
        assertTrue(obveFen.isActivityPresented());

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();
        assertFalse(obveFen.isActivityPresented());

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    /**
     * Tests that the Activity presentation runs on the UI thread...sort of by
     * rapidly logging actions.. This could result in concurrency
     * issues. Without the appropriate handling the presentation will have other
     * issues besides concurrency.
     */
    public void testMultiThreadLogActionAndAutopresentAchievement() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.startSession(activity, apiKey);

        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        // Same pattern as the previous test, but the concurrent calls are logAction with
        // autopresent on, so presentation comes from the SDK rather than from the test.
        AsyncExecutor exec = new AsyncExecutor();

        for (int i = 0; i < 5; i++) {
            exec.prepare(new Runnable() {

                @Override
                public void run() {
                    obveFen.logAction(ACHIEVEMENT1);
                }
            });
        }

        exec.execute();

        activityListener.waitAndAssertActivityPresented();
        assertTrue(obveFen.isActivityPresented());

        pauseUI();

        obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();
        assertFalse(obveFen.isActivityPresented());

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    /**
     * Tests running dismiss Activity multiple times and how it may affect the
     * stopping of connected views...
     */
    public void testMultiThreadActivityDismiss() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.setAutopresentMode(false);
        activityListener.setShouldAutopresentActivity(false);

        obveFen.startSession(activity, apiKey);

        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.logAction(ACHIEVEMENT1);
        activityListener.waitAndAssertNothingHappened();

        obveFen.presentActivity(ActivityType.ACHIEVEMENT);
        activityListener.waitAndAssertActivityPresented();
        assertTrue(obveFen.isActivityPresented());

        pauseUI();

        // Five concurrent dismissActivity calls on a screen that is presented once; one dismissal
        // event is awaited and the screen must then report as not presented.
        AsyncExecutor exec = new AsyncExecutor();

        for (int i = 0; i < 5; i++) {
            exec.prepare(new Runnable() {

                @Override
                public void run() {
                    obveFen.dismissActivity();
                }
            });

        }

        exec.execute();

        activityListener.waitAndAssertActivityDismissed();
        assertFalse(obveFen.isActivityPresented());

        obveFen.stopSession();
        sessionListener.waitAndAssert(ObveFen.State.STOPPED);
    }

    public void testJSAlert() {
        MockBaseActivity activity = (MockBaseActivity) getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        obveFen.setSessionListener(sessionListener);

        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        obveFen.setActivityListener(activityListener);

        obveFen.startSession(activity, apiKey);

        sessionListener.waitAndAssert(ObveFen.State.STARTED_ONLINE);

        obveFen.presentActivity(ActivityType.PORTAL);
        activityListener.waitAndAssertActivityPresented();

        pauseUI();

        // JavaScript run inside the portal's controller through the session; the pauses around it
        // leave the resulting alert on screen for observation.
        String alertCall = "alert('test alert')";
        Session.getSession().getCurrentActivityController()
                .executeJavascript(alertCall);

        pauseUI();

        // The fully qualified name is needed because the imported ObveFen is the ext class. No
        // dismissal is awaited here, so tearDown waits if the activity still reports as presented.
        com.obvefen.api.ObveFen.getInstance().dismissActivity();
    }

    public void testLogActionWithDisabledCache() {
        // Held as a plain Activity because only getActivity() context is needed.
        Activity activity = getActivity();

        SessionListenerImpl sessionListener = new SessionListenerImpl();
        ActivityListenerImpl listener = new ActivityListenerImpl();
        obveFen.setSessionListener(sessionListener);
        obveFen.setActivityListener(listener);

        /*
         * Start session note: startSession touches fileCache.
         */
        startSessionAndWaitForPreload(activity, sessionListener);

        /*
         * Reset the FileCache (aka simulate the cache cleaning up). We do this
		 * after session is up because session touches FileCache and would
		 * restore files immediately afterwards.
		 */
        Session.getSession().getFileCache().resetFileCache();

        // Log an action
        obveFen.logAction(ACHIEVEMENT1);
        // The user update still arrives after the cache reset, so the achievement is recorded as
        // unclaimed even though its files were removed.
        sessionListener.waitAndAssertOnUserUpdated();
        Assert.assertNotNull(obveFen.getUnclaimedAchievement());

        /*
         * Note that we would see activity presented if cache was intact, but
		 * since we forced a cache reset (by deleting resources), we should
		 * expect no activity
		 */
        listener.waitAndAssertNothingHappened();
    }
}
