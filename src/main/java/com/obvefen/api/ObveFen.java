/*
 * Keeps one process-wide instance that tracks the started and resumed host activity, asks the
 * session for the page to present, and adds a full-size web container to the host's view tree.
 * presentActivity reserves the presentation under the lock, then show builds and attaches the view
 * on the main thread, and endPresentation tears it down and tells the activity listener. A
 * counter, bumped by every reservation and every end, lets a show that a dismissal overtook drop
 * out. The lifecycle hooks, reached through callbacks registered on the application or forwarded
 * by hosts, track the current activity, restart the session and end presentations when their host
 * pauses or stops.
 */
package com.obvefen.api;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.obvefen.core.Session;
import com.obvefen.ui.ObveFenViewContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry point: the session, actions, and the presentation of the portal, achievements
 * and interstitials in the resumed host activity. getInstance() returns the one instance, an
 * instance of com.obvefen.api.ext.ObveFen.
 */
public class ObveFen {

    public enum State {
        STOPPED,
        STARTING,
        STARTED_ONLINE
    }

    public enum ActivityType {
        ACHIEVEMENT,
        PORTAL,
        INTERSTITIAL
    }

    /**
     * Created lazily by getInstance as the ext subclass, so that subclass's cast of it always
     * succeeds.
     */
    private static ObveFen instance;

    /**
     * Settings written by the ext subclass's setters; volatile so a change is seen by the next
     * show or hook on any thread.
     */
    protected volatile boolean sessionAutoStartEnabled = true;
    /**
     * Read when a session start builds its request, so entries added later reach only later
     * starts.
     */
    protected final Map<String, String> metaData = new HashMap<String, String>();
    protected volatile boolean collectsLocation;
    /**
     * With -1 no host view id is tried; show then asks the listener and falls back to the
     * activity's content view.
     */
    protected volatile int fragmentFrameLayoutId = -1;
    protected volatile boolean expandedPresentationMode;
    protected volatile boolean hardwareAccelerationDisabled;

    private volatile SessionListener sessionListener;
    private volatile ActivityListener activityListener;

    /**
     * The application whose lifecycle callbacks are registered; follow registers once per
     * application object.
     */
    private Application trackedApplication;
    /**
     * The last started or resumed activity; presentActivity uses it only while
     * currentActivityResumed is true.
     */
    private Activity currentActivity;
    private boolean currentActivityResumed;
    /** The host of the presentation under way, null when none is. */
    private Activity presentationHost;
    private ObveFenViewContainer container;
    /**
     * Raised by every reservation and every end; show compares its own number with it to tell
     * whether it is still current.
     */
    private int presentationCount;

    protected ObveFen() {
    }

    public static synchronized ObveFen getInstance() {
        if (instance == null) {
            instance = new com.obvefen.api.ext.ObveFen();
        }
        return instance;
    }

    public State getSessionState() {
        return Session.getSession().getSessionState();
    }

    public User getUser() {
        return Session.getSession().getUser();
    }

    public void logAction(String action) {
        Session.getSession().logAction(action, 1, null);
    }

    /**
     * Reports an action on a feed message (2 is a tap); the portal then opens at the message's
     * page.
     */
    public void executeMessageAction(String messageID, int action) {
        Session.getSession().executeMessageAction(messageID, action);
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public SessionListener getSessionListener() {
        return sessionListener;
    }

    public void setActivityListener(ActivityListener listener) {
        activityListener = listener;
    }

    public boolean presentActivity(ActivityType type) {
        return presentActivity(type, null);
    }

    /**
     * Presents in the resumed host. Returns false when there is nothing to present, a
     * presentation is already shown, or no host is resumed.
     *
     * @param page for the portal: a full URL, a page under the server's address, or null for the
     *             portal itself
     */
    public boolean presentActivity(ActivityType type, String page) {
        final Activity host;
        final String url;
        final int presentation;
        // The checks, the lookup of the page and the reservation happen under one lock, so two
        // concurrent calls cannot both see presentationHost as null.
        synchronized (this) {
            host = currentActivityResumed ? currentActivity : null;
            if (host == null || presentationHost != null) {
                return false;
            }
            Session session = Session.getSession();
            if (type == ActivityType.ACHIEVEMENT) {
                // Claiming clears the session's earned achievement here, before the view exists,
                // so a second call finds nothing to present.
                url = session.claimAchievement();
            } else if (type == ActivityType.INTERSTITIAL) {
                url = session.getInterstitialURL();
            } else {
                url = session.getPageURL(page);
            }
            if (url == null) {
                return false;
            }
            // Reserving makes isActivityPresented true and blocks other presentations until
            // endPresentation clears it. Example: with the count at 2, this makes it 3 and passes
            // 3 to show.
            presentationHost = host;
            presentation = ++presentationCount;
        }
        // On the main thread show runs before this method returns, so onPresented can arrive
        // before true is returned.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                show(host, url, presentation);
            }
        });
        return true;
    }

    private void show(Activity host, String url, int presentation) {
        // Whenever the container runs this callback, the presentation ends as unavailable, so the
        // listener gets onUnavailable rather than onDismissed.
        final ObveFenViewContainer shown = new ObveFenViewContainer(host, hardwareAccelerationDisabled, new Runnable() {
            @Override
            public void run() {
                endPresentation(true);
            }
        });
        synchronized (this) {
            // A dismissal after the reservation raised the count: reserved as 3, ended to 4, so
            // this stale show adds nothing.
            if (presentation != presentationCount) {
                return;
            }
            container = shown;
        }
        ViewGroup parent = null;
        // Parent choice: expanded mode uses the window's decor view; otherwise the configured id,
        // then the listener's view group, then the content view.
        if (expandedPresentationMode) {
            parent = (ViewGroup) host.getWindow().getDecorView();
        } else {
            if (fragmentFrameLayoutId != -1) {
                parent = (ViewGroup) host.findViewById(fragmentFrameLayoutId);
            }
            if (parent == null && activityListener != null) {
                parent = activityListener.viewGroupForActivity(this);
            }
            if (parent == null) {
                parent = (ViewGroup) host.findViewById(android.R.id.content);
            }
        }
        // Added after container is published, so any end from here on finds the view and removes
        // it.
        parent.addView(shown, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shown.requestFocus();
        // A refused load ends the presentation as unavailable, which clears the reservation, and
        // onPresented is never called.
        if (!shown.load(url)) {
            endPresentation(true);
            return;
        }
        // Read once into a local, so a listener cleared concurrently is not called after its null
        // check.
        ActivityListener listener = activityListener;
        if (listener != null) {
            listener.onPresented(this);
        }
    }

    public void dismissActivity() {
        // Reports onDismissed if a view was attached; otherwise nothing is heard, but the count
        // still rises and cancels a show that is still queued.
        endPresentation(false);
    }

    /**
     * Ends the presentation under way; the listener hears of it if it was shown.
     */
    private void endPresentation(final boolean unavailable) {
        final ObveFenViewContainer shown;
        synchronized (this) {
            // Clears the reservation and raises the count even when nothing was shown yet, which
            // cancels a pending show.
            shown = container;
            presentationHost = null;
            container = null;
            presentationCount++;
        }
        if (shown == null) {
            return;
        }
        // Removal and the callback go to the main thread because the view belongs to the host's
        // view tree.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                shown.remove();
                ActivityListener listener = activityListener;
                if (listener != null && unavailable) {
                    listener.onUnavailable(ObveFen.this);
                } else if (listener != null) {
                    listener.onDismissed(ObveFen.this);
                }
            }
        });
    }

    public synchronized boolean isActivityPresented() {
        return presentationHost != null;
    }

    /**
     * Presents the earned achievement when the activity listener says so.
     */
    public void presentEarnedAchievement() {
        // Only peeks at the achievement; presentActivity claims it, but returns false before
        // claiming when something is shown or no host is resumed, so the achievement waits for a
        // later resume.
        AchievementData achievement = Session.getSession().getUnclaimedAchievement();
        ActivityListener listener = activityListener;
        if (achievement != null && listener != null && listener.shouldPresentAchievement(this, achievement)) {
            presentActivity(ActivityType.ACHIEVEMENT);
        }
    }

    /*
     * Lifecycle hooks. Hosts may forward their own lifecycle; the SDK also follows every activity
     * of the application, so each hook takes repeated calls.
     */

    public void onActivityStart(Activity activity) {
        // Tracking comes first, so the session has an application context before it is touched.
        follow(activity);
        synchronized (this) {
            currentActivity = activity;
        }
        Session session = Session.getSession();
        // Restarts only a stopped session that was started before, since getApiKey stays null
        // until a first start and stop keeps it; a repeated call finds the session starting and
        // does nothing.
        if (sessionAutoStartEnabled && session.getSessionState() == State.STOPPED && session.getApiKey() != null) {
            session.start(activity, session.getApiKey(), metaData, collectsLocation);
        }
    }

    public void onActivityResume(final Activity activity) {
        follow(activity);
        synchronized (this) {
            currentActivity = activity;
            currentActivityResumed = true;
        }
        // After the host's own onResume, which may register its listeners.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The link goes first: if it opens the portal, the achievement's attempt returns
                // false without claiming. A repeated hook runs this twice, and the second run
                // finds the link cleared.
                openLink(activity);
                presentEarnedAchievement();
            }
        });
    }

    public void onActivityPause(Activity activity) {
        boolean dismiss;
        synchronized (this) {
            // A pause of another activity, or a second report of the same pause, is ignored.
            if (activity != currentActivity || !currentActivityResumed) {
                return;
            }
            currentActivityResumed = false;
            // Expanded presentations survive a pause; they still end when their host stops.
            dismiss = presentationHost == activity && !expandedPresentationMode;
        }
        // Events waiting in the session are sent on every host pause.
        Session.getSession().flushEvents();
        if (dismiss) {
            dismissActivity();
        }
    }

    public void onActivityStop(Activity activity) {
        boolean dismiss;
        synchronized (this) {
            // Ends the presentation in either mode once its own host stops; stops of other
            // activities are ignored.
            dismiss = presentationHost == activity;
        }
        if (dismiss) {
            dismissActivity();
        }
    }

    /**
     * A link sm<app key>://portal/<page> opens the portal at that page.
     */
    private void openLink(Activity activity) {
        Uri link = activity.getIntent().getData();
        // Any scheme beginning with those letters and host portal match; the path becomes the
        // portal page, so /offers opens the server's offers page.
        if (link != null && link.getScheme() != null && link.getScheme().startsWith("sm") && "portal".equals(link.getHost())) {
            // Cleared before presenting, so a later resume of the same activity does not open it
            // again, even if this presentation is refused.
            activity.getIntent().setData(null);
            presentActivity(ActivityType.PORTAL, link.getPath());
        }
    }

    private void follow(Activity activity) {
        // Runs on every call, so the session follows the activity's application even when it is
        // already tracked.
        Session.getSession().setApplicationContext(activity);
        Application application = activity.getApplication();
        synchronized (this) {
            // One registration per application; a host that also forwards its own lifecycle makes
            // every hook run twice, which the hooks tolerate.
            if (application == trackedApplication) {
                return;
            }
            trackedApplication = application;
        }
        // Registered outside the lock; trackedApplication is already set, so a concurrent call
        // returns early.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                onActivityStart(a);
            }

            @Override
            public void onActivityResumed(Activity a) {
                onActivityResume(a);
            }

            @Override
            public void onActivityPaused(Activity a) {
                onActivityPause(a);
            }

            @Override
            public void onActivityStopped(Activity a) {
                onActivityStop(a);
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so the work finishes before the caller
        // continues; otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
