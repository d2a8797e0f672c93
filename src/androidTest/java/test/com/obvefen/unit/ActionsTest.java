package test.com.obvefen.unit;

import android.app.Activity;
import android.test.ActivityInstrumentationTestCase2;

import com.obvefen.api.ext.ObveFen;
import com.obvefen.core.Session;
import com.obvefen.net.Request;
import com.obvefen.net.RequestQueue;
import com.obvefen.net.RequestQueueListener;
import com.obvefen.net.http.Client;

import junit.framework.Assert;

/**
 * Instrumentation tests for action and payment logging. Each test starts from a STOPPED session
 * and checks progress through Session.getRequestCount(), where the session start request counts as
 * 1.
 */
public class ActionsTest extends ActivityInstrumentationTestCase2<MockBaseActivity>
{
    /**
     * Constructor
     */
    public ActionsTest()
    {
        super(MockBaseActivity.class);
    }

    private String apiKey = "YOUR_OBVEFEN_API_KEY";

    private ObveFen obveFen;

    /**
     * Runs once when the class loads, before the first setUp, so all tests in this class share a
     * single device ID reset.
     */
    static
    {
        Session.getSession().resetDeviceID();
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();

        TestUtils.configureTestServer();
        this.obveFen = ObveFen.getInstance();
        // With auto-start off, every test begins in STOPPED and calls startSession itself. The
        // opening STOPPED assertions depend on this.
        this.obveFen.setSessionAutoStartEnabled(false);
        this.obveFen.setAutopresentMode(true);
        // We need the application context
        Session.getSession().setApplicationContext(this.getActivity().getApplicationContext());
        // Gives each test a fresh request queue, so the request counts asserted below carry
        // nothing over from an earlier test.
        Session.getSession().resetRequestQueue();
    }

    /**
     * Only stops the session if a test left it running. The cast requires the listener to be a
     * SessionListenerImpl or null; any other listener type throws here.
     */
    @Override
    protected void tearDown() throws Exception
    {
        // Shut down the test session
        if (this.obveFen.getSessionState() != com.obvefen.api.ObveFen.State.STOPPED)
        {
            this.obveFen.stopSession();
            SessionListenerImpl sessionListener = (SessionListenerImpl) obveFen.getSessionListener();
            if (sessionListener != null)
            {
                sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);
            }
        }
        // Listeners are cleared only after the STOPPED wait, because that wait needs the listener
        // still attached.
        this.obveFen.setActivityListener(null);
        this.obveFen.setSessionListener(null);

        // Restores the shared statics and session flags that tests may change, so the next test
        // sees the defaults.
        MockRequest.reset();
        Client.setTestRequestClass(null);
        Session.getSession().setEnabled();
        com.obvefen.api.ObveFen.getInstance().setAutopresentMode(true);
        // Lets queued main-thread work finish before super.tearDown finishes the activity.
        this.getInstrumentation().waitForIdleSync();
        super.tearDown();
    }

    /**
     * Check to see that simple numeric actions do not notify, but only send off
     * a request.
     */
    public void testRequestSentOnAchievementEarned()
    {
        assertEquals(com.obvefen.api.ObveFen.State.STOPPED, this.obveFen.getSessionState());

        final SessionListenerImpl l = new SessionListenerImpl();

        this.obveFen.setAutopresentMode(false);
        this.obveFen.setSessionListener(l);
        this.obveFen.startSession(this.getActivity(), this.apiKey);
        l.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        l.waitAndAssertOnUserUpdated();

        Session session = Session.getSession();
        assertEquals(1, session.getRequestCount());
        // A plain action gives no listener callback and sends no request yet, so the count stays
        // at 1.
        this.obveFen.logAction("foo");
        l.waitAndAssertNothingHappened();
        assertEquals(1, session.getRequestCount());

        // An achievement action sends at once and updates the user, so the count goes from 1 to 2.
        this.obveFen.logAction("Achievement1");
        l.waitAndAssertOnUserUpdated();
        assertEquals(2, session.getRequestCount());

        this.obveFen.setAutopresentMode(true);
    }

    /**
     * This test proves that an achievement with no autopresent is handled
     * properly. We should make a second request, and we should have a user
     * with one more unclaimed achievement.
     */
    public void testNoDisplayHandledProperly()
    {
        assertEquals(com.obvefen.api.ObveFen.State.STOPPED, this.obveFen.getSessionState());

        final SessionListenerImpl l = new SessionListenerImpl();

        this.obveFen.setSessionListener(l);
        this.obveFen.startSession(this.getActivity(), this.apiKey);
        l.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        l.waitAndAssertOnUserUpdated();

        // Read before the action so the +1 check below is relative to whatever the server already
        // reported.
        final int oldUnclaimedAchievementCount = this.obveFen.getUser().getUnclaimedAchievementCount();

        Session session = Session.getSession();
        assertEquals(1, session.getRequestCount());
        this.obveFen.logAction("AchievementNoDisplay");
        l.waitAndAssertOnUserUpdated();
        assertEquals(2, session.getRequestCount());
        assertEquals(oldUnclaimedAchievementCount + 1, this.obveFen.getUser().getUnclaimedAchievementCount());

        // If we do this, we'll be able to verify that we get the stopped state,
        // and that the session
        // has truly ended.
        this.obveFen.stopSession();
        l.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);
        assertEquals(this.obveFen.getSessionState(), com.obvefen.api.ObveFen.State.STOPPED);
    }

    public void testPendingEventsFlushedOnPause() throws InterruptedException
    {
        // Wait for the activity
        Activity activity = this.getActivity();
        // The activity is started once before the session exists, and the same lifecycle calls are
        // repeated after startSession.
        this.getInstrumentation().callActivityOnStart(activity);

        // Check that things are stopped
        assertEquals(com.obvefen.api.ObveFen.State.STOPPED, this.obveFen.getSessionState());

        // Start up the session
        final SessionListenerImpl sessionListener = new SessionListenerImpl();
        this.obveFen.setSessionListener(sessionListener);
        this.obveFen.startSession(activity, this.apiKey);
        this.getInstrumentation().callActivityOnStart(activity);
        this.getInstrumentation().callActivityOnResume(activity);
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        sessionListener.waitAndAssertOnUserUpdated();

        Session session = Session.getSession();

        // What is the outcome if we assume no requests are going out and no
        // reply is coming in?
        assertEquals(1, session.getRequestCount());
        // The ten plain actions are held as pending events. The 100 ms sleep gives logAction time
        // to record them before hasPendingEvents is checked.
        for (int i = 0; i < 10; i++)
        {
            this.obveFen.logAction("foo");
        }
        Thread.sleep(100);
        assertTrue(session.hasPendingEvents());

        // Now that we've logged 10 actions, send a pause event with no delay
        this.getInstrumentation().callActivityOnPause(activity);

        // We should get a replacement request made it.
        sessionListener.waitAndAssertNothingHappened();
        // The pause flushes all ten pending events in a single request, taking the count from 1 to
        // 2.
        assertEquals(2, session.getRequestCount());
        assertFalse(session.hasPendingEvents());

        // If we do this, we'll be able to verify that we get the stopped state,
        // and that the session has truly ended.
        this.obveFen.stopSession();
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);
        assertEquals(this.obveFen.getSessionState(), com.obvefen.api.ObveFen.State.STOPPED);
    }

    public void testPendingEventsFlushedOnSessionStop() throws InterruptedException
    {
        // Wait for the activity
        Activity activity = this.getActivity();

        // Check that things are stopped
        assertEquals(com.obvefen.api.ObveFen.State.STOPPED, this.obveFen.getSessionState());

        // Start up the session
        SessionListenerImpl l = new SessionListenerImpl();
        this.obveFen.setSessionListener(l);
        this.obveFen.startSession(activity, this.apiKey);
        this.getInstrumentation().callActivityOnStart(activity);
        this.getInstrumentation().callActivityOnResume(activity);
        l.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        l.waitAndAssertOnUserUpdated();

        Session session = Session.getSession();

        // What is the outcome if we assume no requests are going out and no
        // reply is coming in?
        for (int i = 0; i < 10; i++)
        {
            this.obveFen.logAction("foo");
        }
        // Even after 500 ms no request has gone out, so logging alone never sends plain actions.
        Thread.sleep(500);

        // We should have at least one request and the others should be pending.
        assertEquals(1, session.getRequestCount());
        assertTrue(session.hasPendingEvents());

        // Checks the type of every request sent while it is registered. All other callbacks do
        // nothing.
        class TestRequestQueueListener implements RequestQueueListener
        {
            public Request.Type expectedRequestType;

            @Override
            public void onRequestSent(RequestQueue q, Request r)
            {
                Assert.assertEquals(this.expectedRequestType, r.getType());
            }

            @Override
            public void onReplyReceived(RequestQueue q, Request r)
            {
            }

            @Override
            public void onQueueStopped(RequestQueue q)
            {
            }

            @Override
            public void onQueueStarted(RequestQueue q)
            {
            }

            @Override
            public void onQueueTransitionedToNetworkState(RequestQueue q, RequestQueue.RequestQueueNetworkState state)
            {
            }

            @Override
            public boolean shouldAttemptReconnect(RequestQueue q)
            {
                return false;
            }

            @Override
            public void onQueueTransitionedToQueueState(RequestQueue q, RequestQueue.RequestQueueSendState state)
            {
            }

            @Override
            public boolean shouldRetryRequest(RequestQueue q, Request r)
            {
                return false;
            }
        }

        // Check the type of every request sent from here on
        TestRequestQueueListener tL = new TestRequestQueueListener();
        session.getRequestQueue().addRequestQueueListener(tL);

        // If we do a stop now, the first request is going to go out
        tL.expectedRequestType = Request.Type.ACTION;
        this.obveFen.stopSession();
        l.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);
        assertEquals(this.obveFen.getSessionState(), com.obvefen.api.ObveFen.State.STOPPED);
        assertFalse(session.hasPendingEvents());
        // Removed before the restart so the start request is not checked against ACTION.
        session.getRequestQueue().removeRequestQueueListener(tL);

        // Restart the session.
        this.obveFen.startSession(activity, this.apiKey);
        l.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        l.waitAndAssertOnUserUpdated();

        // The session stop request is where we should see a problem.
        session.getRequestQueue().removeRequestQueueListener(tL);
        session.getRequestQueue().addRequestQueueListener(tL);
        // After the restart nothing is pending, so the only request sent on stop must be
        // SESSION_END.
        tL.expectedRequestType = Request.Type.SESSION_END;
        this.obveFen.stopSession();
        l.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);
        assertEquals(this.obveFen.getSessionState(), com.obvefen.api.ObveFen.State.STOPPED);

        // Get rid of the test request queue listener
        session.getRequestQueue().removeRequestQueueListener(tL);
    }

    public void testPendingEventsNotSentImmediately() throws InterruptedException
    {
        // Wait for the activity
        Activity activity = this.getActivity();
        this.getInstrumentation().callActivityOnStart(activity);

        // Check that things are stopped
        assertEquals(com.obvefen.api.ObveFen.State.STOPPED, this.obveFen.getSessionState());

        // Start up the session
        final SessionListenerImpl sessionListener = new SessionListenerImpl();
        this.obveFen.setSessionListener(sessionListener);
        this.obveFen.startSession(activity, this.apiKey);
        this.getInstrumentation().callActivityOnStart(activity);
        this.getInstrumentation().callActivityOnResume(activity);
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        sessionListener.waitAndAssertOnUserUpdated();

        Session session = Session.getSession();

        // What is the outcome if we assume no requests are going out and no
        // reply is coming in?
        assertEquals(1, session.getRequestCount());
        for (int i = 0; i < 10; i++)
        {
            this.obveFen.logAction("foo");
        }
        Thread.sleep(100);
        assertTrue(session.hasPendingEvents());

        // Now that we've logged 10 actions, send a pause event with no delay
        this.getInstrumentation().callActivityOnPause(activity);

        // We should get a replacement request made it.
        Thread.sleep(2000);
        assertFalse(session.hasPendingEvents());
        assertEquals(2, session.getRequestCount());

        // What is the outcome if we assume no requests are going out and no
        // reply is coming in?
        for (int i = 0; i < 10; i++)
        {
            this.obveFen.logAction("foo");
        }
        Thread.sleep(100);
        assertTrue(session.hasPendingEvents());

        // Now that we've logged 10 actions, send a pause event with no delay
        this.getInstrumentation().callActivityOnStart(activity);
        this.getInstrumentation().callActivityOnPause(activity);

        // We should get a replacement request made it.
        Thread.sleep(1000);
        assertFalse(session.hasPendingEvents());

        // The second batch is flushed by another start/pause pair, taking the count from 2 to 3.
        assertEquals(3, session.getRequestCount());

        // We're now going to verify that after another time period, we get
        // no action. This proves that old slots expire and after some period of
        // time, newer slots are rolling.
        Thread.sleep(15000);

        // Nothing has been logged since the last flush, so this start/pause must not send anything
        // and the count stays at 3.
        this.getInstrumentation().callActivityOnStart(activity);
        this.getInstrumentation().callActivityOnPause(activity);

        // We should not see an additional request made.
        assertEquals(3, session.getRequestCount());
        assertFalse(session.hasPendingEvents());

    }

    public void testLogPayment() throws InterruptedException
    {
        // Start up the session
        final SessionListenerImpl sessionListener = new SessionListenerImpl();
        this.obveFen.setSessionListener(sessionListener);
        this.obveFen.startSession(this.getActivity(), this.apiKey);
        sessionListener.waitAndAssert(com.obvefen.api.ObveFen.State.STARTED_ONLINE);
        sessionListener.waitAndAssertOnUserUpdated();

        Session session = Session.getSession();
        assertEquals(1, session.getRequestCount());
        // Read first because an earlier test may have left a non-zero estimate. For example, 2.5
        // becomes 3.5 after logging 1.0.
        float spendEstimate = Session.getSession().getPurchaseManager().getSpendEstimate();
        this.obveFen.logPaymentTransaction(1.f);
        // Gives the purchase manager time to apply the payment before the estimate is read.
        Thread.sleep(100);
        assertEquals(1.f + spendEstimate, Session.getSession().getPurchaseManager().getSpendEstimate());
        // Resets the estimate to 0 so later tests do not inherit this payment.
        Session.getSession().getPurchaseManager().resetSpendEstimate(getActivity());
        assertEquals(0.f, Session.getSession().getPurchaseManager().getSpendEstimate());
    }
}
