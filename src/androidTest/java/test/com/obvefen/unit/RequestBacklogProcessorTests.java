/*
 * Drives the backlog processor with two in-memory ListStores, one for the current session's
 * requests and one for the backlog, and checks the JSON array of session data it returns. Each
 * round adds a session start request and optionally action requests, then reports a start, an ID
 * and a stop to the processor, and finally calls processBackLog. The returned array goes into the
 * next round's start request as its sessions parameter, so results build up across rounds. Some
 * tests also change the maximum session age or the sync batch size.
 */
package test.com.obvefen.unit;

import android.test.ActivityInstrumentationTestCase2;

import com.obvefen.api.ext.ObveFen;
import com.obvefen.core.RequestBacklogProcessor;
import com.obvefen.core.Session;
import com.obvefen.json.JSONObject;
import com.obvefen.net.Request;
import com.obvefen.store.ListStore;
import com.obvefen.store.RequestStore;

import org.json.JSONArray;

/**
 * Test suite for RequestBacklogProcessor
 */
public class RequestBacklogProcessorTests extends
		ActivityInstrumentationTestCase2<MockActivity> {

	private RequestBacklogProcessor processor;

	private RequestStore sessionStore;

	private RequestStore backlogStore;

	public RequestBacklogProcessorTests() {
		super(MockActivity.class);
	}

	@Override
	protected void setUp() throws Exception {
		
		// Runs before super.setUp; getActivity launches the activity under test if it is not
		// already running.
		ObveFen.getInstance().setSessionAutoStartEnabled(false);
		Session.getSession().setApplicationContext(getActivity());
		processor = new RequestBacklogProcessor(getActivity());
		sessionStore = new ListStore();
		backlogStore = new ListStore();
		
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		// Restores the processor's default configuration after each test, since several tests
		// change its age and batch limits.
		RequestBacklogProcessor.setDefaultConfiguration();
		super.tearDown();
	}

	public void testSingleSessionNoActions() {
		sendSessionStartRequest(null);
		Request genericRequest = new Request(Request.Type.GENERIC);
		genericRequest.setParams(JSONObject.create());
		sessionStore.add(genericRequest);

		logSession();

		JSONArray syncData = processor.processBackLog(sessionStore, backlogStore);

		// One session with one generic request yields one entry, and the request moves from the
		// session store to the backlog.
		assertEquals(1, syncData.length());

		assertEquals(0, sessionStore.getSize());
		assertEquals(1, backlogStore.getSize());
	}

	public void testEmptySession() {
		logSession();

		JSONArray syncData = processor.processBackLog(sessionStore, backlogStore);

		// With no requests at all there is nothing to sync, so the test expects null rather than
		// an empty array.
		assertNull(syncData);
		assertEquals(0, sessionStore.getSize());
		assertEquals(0, backlogStore.getSize());
	}

	public void testMultipleSessions() {
		JSONArray syncData = null;
		int N = 5;
		for (int i = 0; i < N; i++) {
			sendSessionStartRequest(syncData);
			logSession();

			syncData = processor.processBackLog(sessionStore, backlogStore);
		}

		// Five rounds, each carrying the previous result forward, produce five entries, and both
		// stores end empty.
		assertEquals(N, syncData.length());

		assertEquals(0, sessionStore.getSize());
		assertEquals(0, backlogStore.getSize());
	}

	public void testSessionWithActions() {
		JSONArray syncData = null;
		int M = 3;
		int N = 5;
		for (int j = 0; j < M; j++) {
			sendSessionStartRequest(syncData);
			logSession();
			
			for (int i = 0; i < N; i++) {
				sendEventsRequest();
			}

			syncData = processor.processBackLog(sessionStore, backlogStore);
		}

		// Three sessions with five action requests each; the test expects 3 * 5 * 2 = 30 entries.
		assertEquals(M * N * 2, syncData.length());

		assertEquals(0, sessionStore.getSize());
		assertEquals(0, backlogStore.getSize());

	}

	public void testMaxAgePartialSessions() throws InterruptedException {
		// Five sessions about 2000 ms apart, with no sleep after the last, and a maximum age of 4;
		// the test expects only two entries in the final result.
		processor.setMaxSessionAge(4);
		JSONArray syncData = null;
		int N = 5;
		for (int i = 0; i < N; i++) {
			sendSessionStartRequest(syncData);
			logSession();

			syncData = processor.processBackLog(sessionStore, backlogStore);

			if (i < N - 1) {
				Thread.sleep(2000);
			}
		}

		assertEquals(2, syncData.length());

		assertEquals(0, sessionStore.getSize());
		assertEquals(0, backlogStore.getSize());

	}

	public void testMaxAgeEmptySessions() throws InterruptedException {
		// Each round sleeps 3000 ms before processing with a maximum age of 1, and the test
		// expects null every time, with both stores left empty.
		processor.setMaxSessionAge(1);
		JSONArray syncData = null;
		int N = 5;
		for (int i = 0; i < N; i++) {
			sendSessionStartRequest(syncData);
			logSession();

			Thread.sleep(3000);
			syncData = processor.processBackLog(sessionStore, backlogStore);
			assertNull(syncData);
		}

		assertEquals(0, sessionStore.getSize());
		assertEquals(0, backlogStore.getSize());

	}

	public void testMaxSyncBatchSize() {
		JSONArray syncData = null;
		int N = 5;
		for (int i = 0; i < N; i++) {
			sendSessionStartRequest(syncData);
			logSession();
			
			syncData = processor.processBackLog(sessionStore, backlogStore);
		}

		sendSessionStartRequest(syncData);
		logSession();

		// Five accumulated sessions plus this sixth exceed a batch size of 4, and the test expects
		// null.
		processor.setMaxSyncBatchSize(N-1);
		
		syncData = processor.processBackLog(sessionStore, backlogStore);

		assertNull(syncData);

	}

	private void sendEventsRequest() {
		Request actionRequest = new Request(Request.Type.ACTION);

		JSONObject params = JSONObject.create();
		params.put("e[Action1]", 1);
		params.put("z", 123);

		actionRequest.setParams(params);
		sessionStore.add(actionRequest);
	}

	/**
	 * Passing null leaves the start request without parameters, as in the first round.
	 */
	private void sendSessionStartRequest(JSONArray syncData) {
		final Request startRequest = new Request(Request.Type.SESSION_START, "testappkey");

		if (syncData != null) {
			JSONObject params = JSONObject.create();
			params.put("sessions", syncData);

			startRequest.setParams(params);
		}

		assertTrue(sessionStore.add(startRequest));
	}

	private void logSession() {
		// Reports a complete session to the processor in order: start, then the session ID, then
		// stop.
		processor.notifySessionStarted();
		processor.notifySessionID("testid");
		processor.notifySessionStopped();
	}

}
