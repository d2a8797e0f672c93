/*
 * Prepares the ObveFen singleton for instrumentation tests on MockBaseActivity, with auto start
 * enabled and a fresh session listener. Afterwards it stops any running session and restores the
 * global settings that tests may change. Because ObveFen and Session are process-wide singletons,
 * tearDown undoes each change so later test classes start from defaults.
 */
package test.com.obvefen.unit;

import android.test.ActivityInstrumentationTestCase2;

import com.obvefen.api.ext.ObveFen;
import com.obvefen.core.Session;
import com.obvefen.net.http.Client;

public class QuarantinedTests extends ActivityInstrumentationTestCase2<MockBaseActivity>{

	private ObveFen obveFen;

	private SessionListenerImpl sListener;

	// Resets the device ID before the tests run
	static {
		Session.getSession().resetDeviceID();
		Session.getSession().resetDeviceID();
	}
	
	public QuarantinedTests() {
		super(MockBaseActivity.class);
	}

	private void enableNetwork() {
		MockRequest.reset();
		Client.setTestRequestClass(null);
	}

	private void stopSession() {
		obveFen.stopSession();
		sListener.waitAndAssert(com.obvefen.api.ObveFen.State.STOPPED);
	}
	
	@Override
	protected void tearDown() throws Exception {
		// stopSession both stops the session and waits on the listener for STOPPED, so it runs
		// only when the session is not already in that state.
		Session.getSession().setRestartTimeThreshold(0);
		if (obveFen.getSessionState() != com.obvefen.api.ObveFen.State.STOPPED)
			stopSession();
		obveFen.setActivityListener(null);
		// Resets the mock request settings and clears the client's test request class, so later
		// code uses the normal client.
		enableNetwork();
		Session.getSession().setEnabled();
		com.obvefen.api.ObveFen.getInstance().setAutopresentMode(true);
		Session.getSession().resetRequestQueue();
		super.tearDown();
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		TestUtils.configureTestServer();
		
		obveFen = ObveFen.getInstance();
		// ObveFen is a singleton. The old listener is detached before autostart is enabled, and
		// the new one is attached after it.
		obveFen.setSessionListener(null);
		obveFen.setSessionAutoStartEnabled(true);
		
		sListener = new SessionListenerImpl();
		obveFen.setSessionListener(sListener);
	}
}
