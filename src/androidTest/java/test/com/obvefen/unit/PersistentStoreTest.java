/*
 * Exercises the database-backed request store on a file named obvefen.db in the test context:
 * adding, reading back, removing, counting and clearing requests. Every test starts and ends with
 * removeAll, so the shared database file carries nothing between tests. Requests read back are
 * compared field by field through assertRequests.
 */
package test.com.obvefen.unit;

import android.test.AndroidTestCase;

import com.obvefen.json.JSONObject;
import com.obvefen.net.Request;
import com.obvefen.store.PersistentStore;

import java.util.List;

/**
 * Test suite for RequestStore (expressed through PersistentStore)
 */
public class PersistentStoreTest extends AndroidTestCase {
	/**
	 * Recreated in each setUp, so each test method works on a fresh store object over the same
	 * database file.
	 */
	PersistentStore store;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		store = new PersistentStore(getContext(), "obvefen.db");
		store.removeAll();
		// Guards the precondition the size assertions below depend on: the store is empty before
		// each test.
		assertEquals(0, store.getSize());
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Clears again after the test so rows added here don't remain in the database file for
		// later runs or other suites.
		store.removeAll();
	}

	public void testAddRequest() {
		Request testRequest = new Request(Request.Type.ACTION);

		store.add(testRequest);

		// getRequests takes a maximum count; with one stored request and a limit of 1, exactly one
		// comes back.
		List<Request> requests = store.getRequests(1);

		assertRequests(testRequest, requests.get(0));
		assertEquals(1, store.getSize());
	}

	public void testDoubleAddRequest() {
		Request testRequest = new Request(Request.Type.ACTION);

		assertTrue(store.add(testRequest));
		// Adding the same request object a second time returns false and, per the size check,
		// stores no duplicate.
		assertFalse(store.add(testRequest));

		assertEquals(1, store.getSize());
	}

	public void testRemoveRequest() {
		Request testRequest = new Request(Request.Type.ACTION);
		
		store.add(testRequest);

		List<Request> requests = store.getRequests(1);

		assertRequests(testRequest, requests.get(0));
		assertEquals(1, store.getSize());

		store.remove(testRequest);
		
		// The store is queried again rather than trusting the earlier list, which still holds the
		// removed request.
		requests = store.getRequests(1);
		assertEquals(0, requests.size());
		assertEquals(0, store.getSize());
	}
	
	public void testGetSize() {
		assertEquals(0, store.getSize());
		
		Request testRequest = new Request(Request.Type.ACTION);
		
		store.add(testRequest);
		assertEquals(1, store.getSize());

		store.remove(testRequest);
		assertEquals(0, store.getSize());
	}
	
	public void testRemoveAllRequests() {
		for (int i=0; i<20; i++){
			Request testRequest = new Request(Request.Type.ACTION);
			store.add(testRequest);
		}
		
		assertEquals(20, store.getSize());
		
		store.removeAll();
		
		assertEquals(0, store.getSize());
	}
	
	public void testGetRequests() {
		assertEquals(0, store.getRequests(10).size());

		JSONObject params = JSONObject.create();
		params.put("foo", "bar");
		params.put("barf", "barf1");
		for (int i=0; i<20; i++){
			Request testRequest = new Request(Request.Type.ACTION);
			testRequest.setParams(params);
			store.add(testRequest);
		}
		
		// Twenty requests were stored, so a limit of 10 must cap the result at 10.
		List<Request> requests = store.getRequests(10);
		assertEquals(10, requests.size());
		
		Request firstRequest = requests.get(0);
		Request secondRequest = requests.get(1);
		// The oldest request comes first; requests added in the same millisecond share a time stamp.
		assertTrue(firstRequest.getCreateTimeStamp() <= secondRequest.getCreateTimeStamp());
		
	}
	
	public void testRequestWithJsonParameter() {
		assertEquals(0, store.getRequests(10).size());

		JSONObject params = JSONObject.create();
		params.put("foo", "bar");
		// A long string full of quotes and brackets, stored as a plain string value; the test
		// checks that it comes back from storage exactly unchanged.
		String jsonString = "[[\"7644\",\"181cef56-5465-11e3-8933-dcf53e9205ae\"],[\"8266\",\"181fb7b8-5465-11e3-91b4-60743e9205ae\"],[\"12012\",\"18227520-5465-11e3-9bd5-dfae3e9205ae\"],[\"12160\",\"182402e6-5465-11e3-818c-6d793e9205ae\"],[\"11386\",\"18257f9a-5465-11e3-82fd-a4013e9205ae\"],[\"10274\",\"1826eee8-5465-11e3-9db2-2d153e9205ae\"],[\"8074\",\"18290ac0-5465-11e3-9fd6-a6b13e9205ae\"],[\"6756\",\"182ab3e8-5465-11e3-862d-71603e9205ae\"],[\"6208\",\"182d1d22-5465-11e3-9f32-16813e9205ae\"],[\"5016\",\"182f9700-5465-11e3-83d2-fcf83e9205ae\"]]";
		params.put("barf", jsonString);
		
		Request testRequest = new Request(Request.Type.ACTION);
		testRequest.setParams(params);
		store.add(testRequest);
		
		List<Request> requests = store.getRequests(10);
		assertEquals(1, requests.size());
		
		Request firstRequest = requests.get(0);
		JSONObject json = firstRequest.getJSONParams();
		assertEquals(jsonString, json.getString("barf"));
	}
	
	/**
	 * Compares ID, params, method and creation time stamp one by one, so a request read back from
	 * the store matches its original when all four survived storage.
	 */
	public void assertRequests(Request expected, Request actual) {
		assertEquals(expected.getID(), actual.getID());
		assertEquals(expected.getParams(), actual.getParams());
		assertEquals(expected.getMethod(), actual.getMethod());
		assertEquals(expected.getCreateTimeStamp(), actual.getCreateTimeStamp());
	}
}
