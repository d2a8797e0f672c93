/*
 * Singleton that owns the request queue and file cache for the current application, runs the
 * session through STOPPED, STARTING and STARTED_ONLINE, and batches logged events. start queues a
 * session-start request, and the queue's reply comes back through onReplyReceived, which goes
 * online and stores the user, interstitial and assets, or reports the failure. Calls made while
 * online go to the session's path, built from the server address, key and session id. Fields are
 * guarded by the instance lock, state is also volatile for unlocked reads, and every listener
 * callback is posted to the main looper.
 */
package com.obvefen.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.obvefen.api.ObveFen;
import com.obvefen.api.SessionListener;
import com.obvefen.json.JSONObject;
import com.obvefen.net.Request;
import com.obvefen.net.RequestQueue;
import com.obvefen.net.RequestQueueListener;
import com.obvefen.net.http.Client;
import com.obvefen.store.ListStore;
import com.obvefen.store.PersistentStore;
import com.obvefen.store.RequestStore;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session with the server: its state, the user, the earned achievement and the events that
 * wait to be sent. Every server call goes through the one request queue.
 */
public class Session implements RequestQueueListener {

    private static final String TAG = "ObveFen.Session";
    private static final String PREFERENCES = "deviceIDFile";
    private static final String DEVICE_ID = "deviceID";
    private static final String SESSION_COOKIE = "obvefen_session";

    /**
     * Created eagerly, so getSession never returns null; the application context arrives later
     * through setApplicationContext.
     */
    private static final Session session = new Session();

    public interface ClientResetListener {
        void onClientReset();
    }

    /**
     * Shared by the request queue and the file cache's downloads.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    private Context applicationContext;
    private RequestQueue requestQueue;
    private FileCache fileCache;

    /**
     * Volatile so getSessionState reads it without the lock; every write goes through setState
     * under the lock.
     */
    private volatile ObveFen.State state = ObveFen.State.STOPPED;
    private String apiKey;
    /**
     * Fixed at start, so a server change in Config reaches the session's calls only after the next
     * start.
     */
    private String serverURL;
    private String sessionId;
    private UserImpl user;
    private AchievementImpl unclaimedAchievement;
    private JSONObject interstitial;
    /**
     * Event name to count since the last flush; the ids per event are kept in the map below.
     */
    private final Map<String, Integer> pendingEvents = new LinkedHashMap<String, Integer>();
    private final Map<String, List<String>> pendingEventIds = new LinkedHashMap<String, List<String>>();

    private Session() {
    }

    public static Session getSession() {
        return session;
    }

    /**
     * Keeps the application of the given context; a new application gets its own request queue
     * and file cache.
     */
    public synchronized void setApplicationContext(Context context) {
        Context application = context.getApplicationContext();
        // Repeated calls with the same application keep the queue and cache; a different
        // application replaces both.
        if (application == applicationContext) {
            return;
        }
        applicationContext = application;
        List<RequestStore> stores = Arrays.<RequestStore>asList(new PersistentStore(application, "obvefen.db"), new ListStore());
        requestQueue = new RequestQueue(application, stores, RequestQueue.RequestQueueType.BEST_EFFORT, executorService, new Client(application));
        requestQueue.addRequestQueueListener(this);
        fileCache = new FileCache(application, executorService);
    }

    public synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public synchronized RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public synchronized FileCache getFileCache() {
        return fileCache;
    }

    public ObveFen.State getSessionState() {
        return state;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    /**
     * The key of the last session started.
     */
    public synchronized String getApiKey() {
        return apiKey;
    }

    public synchronized UserImpl getUser() {
        return user;
    }

    public synchronized AchievementImpl getUnclaimedAchievement() {
        return unclaimedAchievement;
    }

    /**
     * The device's ID, made once and kept in preferences; null before a context is known.
     */
    public synchronized String getDeviceID() {
        if (applicationContext == null) {
            return null;
        }
        SharedPreferences preferences = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            // Made only when the preferences hold none, so the ID stays the same until resetClient
            // removes it.
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so a call right after reads the same ID.
            preferences.edit().putString(DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * Gives the device a new ID, forgets cookies and empties the file cache.
     */
    public static void resetClient(Context context, ClientResetListener listener) {
        // Sets the context first, so the preferences and file cache exist even before any session.
        session.setApplicationContext(context);
        synchronized (session) {
            session.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(DEVICE_ID).commit();
        }
        // The session cookie set at start goes with all the others.
        CookieManager.getInstance().removeAllCookies(null);
        session.getFileCache().resetFileCache();
        if (listener != null) {
            listener.onClientReset();
        }
    }

    /**
     * Asks the server for a session, unless one is running or starting.
     */
    public void start(Context context, String apiKey, Map<String, String> metaData, boolean collectLocation) {
        setApplicationContext(context);
        synchronized (this) {
            // A starting or online session keeps its key and settings; the new arguments are
            // ignored.
            if (state != ObveFen.State.STOPPED) {
                return;
            }
            this.apiKey = apiKey;
            // Read once here; every later call of this session uses this address.
            serverURL = Config.getInstance().getServerURL();
            // getDeviceID locks this same object, which the thread already holds.
            JSONObject device = JSONObject.create()
                    .put("id", getDeviceID())
                    .put("brand", Util.getBrand())
                    .put("model", Util.getModel())
                    .put("platform", "android");
            JSONObject params = JSONObject.create().put("device", device).put("meta", new org.json.JSONObject(metaData));
            // A location is added only when asked for and when a provider has a last fix the app
            // may read.
            Location location = collectLocation ? lastKnownLocation() : null;
            if (location != null) {
                params.put("location", JSONObject.create().put("lat", location.getLatitude()).put("lng", location.getLongitude()));
            }
            // Set before the request is queued, so a second start from another hook returns at the
            // check above.
            setState(ObveFen.State.STARTING);
            requestQueue.enqueueRequest(new Request(Request.Type.SESSION_START, serverURL + "/apps/" + apiKey + "/sessions", params));
        }
    }

    /**
     * Sends the waiting events, ends the session with the server and dismisses any presentation.
     */
    public void stop() {
        synchronized (this) {
            if (state == ObveFen.State.STOPPED) {
                return;
            }
            // A session still starting has no id, so nothing is sent; onSessionStarted ends it
            // with the server when its late reply arrives.
            if (state == ObveFen.State.STARTED_ONLINE) {
                // The flush and the end request are queued before the id is cleared, since send
                // builds its URL from it.
                flushEvents();
                send(Request.Type.SESSION_END, "/end", JSONObject.create());
            }
            sessionId = null;
            user = null;
            unclaimedAchievement = null;
            interstitial = null;
            setState(ObveFen.State.STOPPED);
        }
        // Called outside the lock; dismissActivity takes the entry point's lock and posts the
        // view's removal.
        ObveFen.getInstance().dismissActivity();
    }

    /**
     * Counts an event. It is sent with the others when the host pauses or the session stops, or
     * at once when one of the user's achievements counts it.
     *
     * @param id what the event is about (a receipt, a message), or null
     */
    public void logAction(String event, int count, String id) {
        synchronized (this) {
            Integer logged = pendingEvents.get(event);
            // Counts add up: two calls with count 1 for the same event send that event with 2.
            pendingEvents.put(event, (logged == null ? 0 : logged) + count);
            if (id != null) {
                if (!pendingEventIds.containsKey(event)) {
                    pendingEventIds.put(event, new ArrayList<String>());
                }
                pendingEventIds.get(event).add(id);
            }
            // With no user yet, or when countsAction is false, the event waits for the next flush.
            if (user == null || !user.countsAction(event)) {
                return;
            }
        }
        // Called after the lock block ends; flushEvents takes the lock itself.
        flushEvents();
    }

    /**
     * Sends the events that wait, if the session is online.
     */
    public synchronized void flushEvents() {
        // While starting or stopped, events keep piling up and go out with the first flush once
        // online.
        if (state != ObveFen.State.STARTED_ONLINE || pendingEvents.isEmpty()) {
            return;
        }
        JSONObject ids = JSONObject.create();
        for (Map.Entry<String, List<String>> entry : pendingEventIds.entrySet()) {
            ids.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        // Example body: e holds {play: 2} and ids holds {click_message: [m1]}.
        send(Request.Type.ACTION, "/events", JSONObject.create()
                .put("e", new org.json.JSONObject(pendingEvents))
                .put("ids", ids));
        // Cleared once queued, so the next flush sends only newer events.
        pendingEvents.clear();
        pendingEventIds.clear();
    }

    public void logPayment(float amount) {
        send(Request.Type.PAYMENT, "/payments", JSONObject.create().put("amount", amount));
    }

    void updateOptedOut(boolean optedOut) {
        send(Request.Type.USER, "/user", JSONObject.create().put("opted_out", optedOut));
    }

    public void updatePushNotificationToken(String token) {
        send(Request.Type.PUSH_TOKEN, "/push_token", JSONObject.create().put("token", token));
    }

    /**
     * Reports an action on a feed message; the server's answer names the page to open.
     */
    public void executeMessageAction(String messageID, int action) {
        // The message id goes into the path as given; the reply's url opens the portal in
        // onReplyReceived.
        send(Request.Type.MESSAGE_ACTION, "/messages/" + messageID + "/actions", JSONObject.create().put("action", action));
    }

    /**
     * Queues a call on the running session; without one online, nothing is sent.
     */
    private synchronized void send(Request.Type type, String path, JSONObject params) {
        if (state != ObveFen.State.STARTED_ONLINE) {
            Log.w(TAG, "No session online, not sent: " + type);
            return;
        }
        requestQueue.enqueueRequest(new Request(type, serverURL + "/apps/" + apiKey + "/sessions/" + sessionId + path, params));
    }

    /**
     * The page to open in the portal: a full URL as it is, another page under the server's
     * address, no page the portal itself.
     */
    public String getPageURL(String page) {
        // Full URLs pass unchanged, even when no server address is set.
        if (page != null && (page.startsWith("http://") || page.startsWith("https://"))) {
            return page;
        }
        String base = Config.getInstance().getServerURL();
        // CUSTOM without an address gives no base, so only full URLs can be presented then.
        if (base == null) {
            return null;
        }
        if (page == null || page.isEmpty()) {
            return base + "/portal";
        }
        // One leading slash is dropped: /offers and offers both give base/offers.
        return base + "/" + (page.startsWith("/") ? page.substring(1) : page);
    }

    /**
     * The earned achievement's page, which it leaves unclaimed; null when none is earned or its
     * image is not cached.
     */
    public synchronized String claimAchievement() {
        // Needs both an earned achievement and its cached image; otherwise the achievement stays
        // for a later call.
        if (unclaimedAchievement == null || !fileCache.isCached(unclaimedAchievement.getImageURL())) {
            return null;
        }
        String url = unclaimedAchievement.getURL();
        // Cleared as it is handed out, so each earned achievement is presented at most once.
        unclaimedAchievement = null;
        return url;
    }

    /**
     * The interstitial's page; null when the server named none or its image is not cached.
     */
    public synchronized String getInterstitialURL() {
        // Unlike an achievement, the interstitial is not cleared here, so it can be presented
        // again until the session stops.
        if (interstitial == null || !fileCache.isCached(interstitial.getString("image"))) {
            return null;
        }
        return interstitial.getString("url");
    }

    @Override
    public boolean shouldRetryRequest(RequestQueue queue, Request request) {
        // False only for session starts and message actions; every other call type gets true.
        return request.getType() != Request.Type.SESSION_START && request.getType() != Request.Type.MESSAGE_ACTION;
    }

    @Override
    public void onReplyReceived(RequestQueue queue, Request request) {
        int status = request.getStatusCode();
        // Non-2xx answers give a null reply; a session start still goes on, so its failure is
        // reported with the status.
        JSONObject reply = status >= 200 && status < 300 ? request.getReplyJSON() : null;
        if (request.getType() == Request.Type.SESSION_START) {
            onSessionStarted(reply, status);
        } else if (reply != null && request.getType() == Request.Type.MESSAGE_ACTION) {
            final String url = reply.getString("url");
            // Posted to the main looper; presentActivity returns false when no host is resumed or
            // something is already shown.
            post(new Runnable() {
                @Override
                public void run() {
                    ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL, url);
                }
            });
        } else if (reply != null && reply.has("user")) {
            // Any other successful reply carrying a user refreshes it, and may also name a newly
            // earned achievement.
            boolean earned;
            synchronized (this) {
                // A reply that arrives after stop is dropped, so a stopped session gets no user
                // back.
                if (state != ObveFen.State.STARTED_ONLINE) {
                    return;
                }
                user = new UserImpl(reply.getJSONObject("user"));
                earned = reply.has("achievement");
                if (earned) {
                    // Replaces an earlier achievement that was still waiting to be claimed.
                    unclaimedAchievement = new AchievementImpl(reply.getJSONObject("achievement"));
                }
            }
            notifyUserUpdated();
            if (earned) {
                // Posted so that the activity listener is asked on the main thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ObveFen.getInstance().presentEarnedAchievement();
                    }
                });
            }
        }
    }

    private void onSessionStarted(JSONObject reply, final int status) {
        synchronized (this) {
            if (state != ObveFen.State.STARTING) {
                // Stopped while starting: the late reply's session is ended with the server.
                if (reply != null && reply.getJSONObject("session") != null) {
                    // The end request uses the late reply's own id, since sessionId was never set
                    // for it.
                    requestQueue.enqueueRequest(new Request(Request.Type.SESSION_END, serverURL + "/apps/" + apiKey + "/sessions/"
                            + reply.getJSONObject("session").getString("id") + "/end", JSONObject.create()));
                }
                return;
            }
            // A failed or non-2xx answer, or one without a session object, returns to STOPPED;
            // status 0 means that no answer came.
            if (reply == null || reply.getJSONObject("session") == null) {
                setState(ObveFen.State.STOPPED);
                post(new Runnable() {
                    @Override
                    public void run() {
                        SessionListener listener = ObveFen.getInstance().getSessionListener();
                        if (listener != null) {
                            listener.onSessionFailed(ObveFen.getInstance(), status);
                        }
                    }
                });
                return;
            }
            sessionId = reply.getJSONObject("session").getString("id");
            user = new UserImpl(reply.getJSONObject("user"));
            interstitial = reply.getJSONObject("interstitial");
            // The cookie carries the session id for the pages loaded from the server's address.
            CookieManager.getInstance().setCookie(serverURL, SESSION_COOKIE + "=" + sessionId);
            // Asset downloads start here; achievements and interstitials become presentable once
            // their images are cached.
            fileCache.fetch(reply.getJSONArray("assets"));
            // Online is set last, so send and flushEvents work only once the id and user are in
            // place.
            setState(ObveFen.State.STARTED_ONLINE);
        }
        // Outside the lock; the user is read again and posted to the listener.
        notifyUserUpdated();
    }

    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Enabled providers are tried in order and the first with a last known fix wins; none
            // gives null.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the start goes on with no location.
            Log.w(TAG, "No permission to read the location");
        }
        return null;
    }

    private void setState(final ObveFen.State newState) {
        // The callback is posted, so listeners see the states in the order they were set, after
        // the lock is released.
        state = newState;
        post(new Runnable() {
            @Override
            public void run() {
                SessionListener listener = ObveFen.getInstance().getSessionListener();
                if (listener != null) {
                    listener.onSessionStateChanged(ObveFen.getInstance(), newState);
                }
            }
        });
    }

    private void notifyUserUpdated() {
        // Captured now, so a later stop cannot turn the posted callback's user into null; a null
        // user sends nothing.
        final UserImpl updated = getUser();
        post(new Runnable() {
            @Override
            public void run() {
                SessionListener listener = ObveFen.getInstance().getSessionListener();
                if (listener != null && updated != null) {
                    listener.onUserUpdated(ObveFen.getInstance(), updated);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        // Always posts, even from the main thread, unlike the entry point's runOnMainThread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
