package test.com.obvefen.unit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.test.ActivityInstrumentationTestCase2;

import com.obvefen.api.ext.ObveFen;
import com.obvefen.core.FileCache;
import com.obvefen.core.Session;
import com.obvefen.net.http.Client;

/**
 * The wake lock from setUp is never released explicitly; its two-minute timeout ends it.
 */
@SuppressLint("Wakelock")
public class ActivityTest2 extends ActivityInstrumentationTestCase2<MockActivity>
{
    private ObveFen obveFen;

    private String apiKey = "YOUR_OBVEFEN_API_KEY";

    FileCacheListenerImpl fcListener;

    /**
     * Constructor
     */
    public ActivityTest2()
    {
        super(MockActivity.class);
    }
    
    /**
     * Requires setUp to have installed fcListener. The helper returns only after the session is
     * online, the user has been updated, and achievements are loaded into the file cache.
     */
    private void startSessionAndWaitForPreload(Context ctx, SessionListenerImpl sessionListener){
        // Start up the session
        this.obveFen.setSessionListener(sessionListener);
        this.obveFen.startSession(ctx, this.apiKey);
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        sessionListener.waitAndAssertOnUserUpdated();
        
        this.fcListener.waitAndAssertAchievementsLoaded();
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        TestUtils.configureTestServer();
        this.obveFen = ObveFen.getInstance();
        this.obveFen.setAutopresentMode(true);
        // Clears any test request class left behind, so requests use the normal client.
        Client.setTestRequestClass(null);
        
        /* Acquire a wake lock that keeps the screen on for the test. */
        PowerManager pm = ((PowerManager)((MockActivity)this.getActivity()).getApplicationContext().getSystemService(Context.POWER_SERVICE));
        // Turns the screen on and keeps it on, so presented activities can appear during the test.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "TAG");
        // 2 * 60 * 1000 = 120000 ms.
        wakeLock.acquire(2 * 60 * 1000 /* 2 minutes*/);
        Session.getSession().resetDeviceID();
        
        // Installs a new cache with a listener in each test, so tests can wait for the preload to
        // finish.
        FileCache fc = new FileCache(this.getActivity(), obveFen.getExecutorService());
        fcListener = new FileCacheListenerImpl();
        fc.setListener(fcListener);
        Session.getSession().setFileCache(fc);
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The session is not stopped here; each test stops it itself.
        super.tearDown();
    }

    // Test if autopresent priority is in the baseactivity(presented from activity)
    public void testAutopresentFlagPrecedenceToBaseActivity()
    {
        Session.getSession().resetDeviceID();
        Activity activity = this.getActivity();

        // Start up the session
        SessionListenerImpl sessionListener = new SessionListenerImpl();
        this.obveFen.setSessionListener(sessionListener);
        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        this.obveFen.setActivityListener(activityListener);
        this.obveFen.startSession(activity, this.apiKey);
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        this.obveFen.onActivityStart(activity);
        this.obveFen.onActivityResume(activity);

        // Disable autopresent mode on ObveFen and on the activity listener
        this.obveFen.setAutopresentMode(false);
        // Autopresent is off both globally and in the activity listener, so nothing should be
        // presented.
        activityListener.setShouldAutopresentActivity(false);

        // Verify that no autopresent occurs
        this.obveFen.logAction("Achievement1");
        activityListener.waitAndAssertNothingHappened();

        // And that it occurs once the activity listener allows it.
        activityListener.setShouldAutopresentActivity(true);
        // With only the listener allowing it, the achievement is presented even though ObveFen's
        // mode is still off.
        this.obveFen.logAction("Achievement1");
        activityListener.waitAndAssertActivityPresented();
        this.obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        // Now launch another task. Block auto-presentation in the activity
        // listener and allow it in the new base activity
        activityListener.setShouldAutopresentActivity(false);
        Intent intent = new Intent(activity, MockBaseActivity.class);
        // The activity is started from the instrumentation context in a separate task.
        // startActivitySync blocks until it is running.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MockBaseActivity baseActivity = (MockBaseActivity) this.getInstrumentation().startActivitySync(intent);
        // The new base activity allows presentation while the listener refuses it, and the
        // presentation below is still expected.
        baseActivity.setShouldAutopresentActivity(true);

        this.obveFen.logAction("Achievement1");
        activityListener.waitAndAssertActivityPresented();
        this.obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        // Now finish our new task to reveal the original task
        this.getInstrumentation().callActivityOnPause(baseActivity);
        this.getInstrumentation().callActivityOnStop(baseActivity);
        baseActivity.finish();

        this.obveFen.onActivityPause(activity);
        this.obveFen.onActivityStop(activity);

        activity.finish();

        // And stop up the session
        this.obveFen.stopSession();
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);
    }

    public void testAutopresentFlagPrecedenceToActivityListener()
    {

        Activity activity = this.getActivity();

        // Start up the session
        SessionListenerImpl sessionListener = new SessionListenerImpl();
        this.obveFen.setSessionListener(sessionListener);
        ActivityListenerImpl activityListener = new ActivityListenerImpl();
        this.obveFen.setActivityListener(activityListener);
        // The listener's default of true is expected to override setAutopresentMode(false) set
        // below.
        startSessionAndWaitForPreload(this.getActivity(), sessionListener);
        
        this.obveFen.onActivityStart(activity);
        this.obveFen.onActivityResume(activity);

        // Disable autopresent mode on ObveFen
        this.obveFen.setAutopresentMode(false);

        // Verify that the activity is still presented because the activity
        // listener allows it
        this.obveFen.logAction("Achievement1");
        activityListener.waitAndAssertActivityPresented();
        this.obveFen.dismissActivity();
        activityListener.waitAndAssertActivityDismissed();

        // Stop up the session
        this.obveFen.onActivityPause(activity);
        this.obveFen.onActivityStop(activity);
        activity.finish();
        this.obveFen.stopSession();
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);

    }

    public void testPresentInterstitialUnavailable()
    {
        // Start up the session
        SessionListenerImpl sessionListener = new SessionListenerImpl();
        startSessionAndWaitForPreload(this.getActivity(), sessionListener);
        
        // With the preloaded files cleared, presentActivity has nothing to show and must return
        // false.
        Session.getSession().getFileCache().resetFileCache();

        assertFalse(this.obveFen.presentActivity(com.obvefen.api.ObveFen.ActivityType.INTERSTITIAL));

        // Stop up the session
        this.obveFen.stopSession();
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);
    }

}
