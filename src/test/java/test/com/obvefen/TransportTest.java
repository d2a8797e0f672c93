package test.com.obvefen;

import com.obvefen.api.mmc.data.Receipt;
import com.obvefen.api.mmc.data.Reward;
import com.obvefen.core.Session;
import com.obvefen.json.JSONObject;
import com.obvefen.net.Request;
import com.obvefen.net.RequestQueue;
import com.obvefen.net.http.Client;
import com.obvefen.store.ListStore;
import com.obvefen.store.PersistentStore;
import com.obvefen.store.RequestStore;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import test.com.obvefen.unit.MockRequest;
import test.com.obvefen.unit.SlowRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's transport: requests through the session's queue, its stores, and the JSON wrapper.
 */
public class TransportTest extends SdkTestCase {

    private RequestQueue queue;

    /**
     * Runs before each test, giving the shared Session the Robolectric application so that every
     * test drives that session's queue.
     */
    @Before
    public void useSessionQueue() {
        Session.getSession().setApplicationContext(RuntimeEnvironment.getApplication());
        queue = Session.getSession().getRequestQueue();
    }

    /**
     * Starts a session on the server. Sent as SESSION_START, its reply reaches the stopped Session,
     * which ends that session; other types leave it alone.
     */
    private Request startRequest(Request.Type type) {
        JSONObject params = JSONObject.create().put("device", JSONObject.create().put("id", "device-1"));
        return new Request(type, server.url() + "/apps/key1/sessions", params);
    }

    private Request eventRequest() {
        // The session id none is not one the server issued, so once this request is really sent it
        // gets a 404, which noNetworkFailsRequestsWithoutLosingThem checks.
        return new Request(Request.Type.ACTION, server.url() + "/apps/key1/sessions/none/events", JSONObject.create());
    }

    /**
     * The request has its answer and the queue has dealt with it.
     */
    private void waitForAnswer(final Request request) throws Exception {
        waitFor("an answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (request.getState() == Request.State.COMPLETED || request.getState() == Request.State.FAILED)
                        && queue.getQueueSendState() == RequestQueue.RequestQueueSendState.IDLE;
            }
        });
    }

    private static void noNetwork() {
        // These are static fields of MockRequest, so every request fails with
        // FileNotFoundException and status 0 after a 10 ms round trip until the test request class
        // is cleared.
        MockRequest.error = new FileNotFoundException();
        MockRequest.code = 0;
        MockRequest.roundtripTime = 10;
        Client.setTestRequestClass(MockRequest.class);
    }

    @Test
    public void requestReachesServerAndReplyComesBack() throws Exception {
        Request request = startRequest(Request.Type.USER);
        queue.enqueueRequest(request);
        waitForAnswer(request);

        assertEquals(200, request.getStatusCode());
        assertTrue(request.getReplyJSON().getJSONObject("session").has("id"));
        assertEquals(1, server.device("key1", "device-1").sessionsStarted);
        assertEquals(0, queue.getSize());
        assertEquals(1, queue.getRequestSendAttemptCount());
        assertEquals(Arrays.asList(request), queue.getSentRequests());
        assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
    }

    @Test
    public void noNetworkFailsRequestsWithoutLosingThem() throws Exception {
        noNetwork();
        Request event = eventRequest();
        queue.enqueueRequest(event);
        waitForAnswer(event);
        assertEquals(Request.State.FAILED, event.getState());
        assertEquals(0, event.getStatusCode());
        assertEquals(1, queue.getSize());
        assertEquals(RequestQueue.RequestQueueNetworkState.DISCONNECTED, queue.getNetworkState());

        // A failed session start is not kept: the session fails instead.
        Request start = startRequest(Request.Type.SESSION_START);
        queue.enqueueRequest(start);
        waitForAnswer(start);
        assertEquals(Request.State.FAILED, start.getState());
        assertEquals(1, queue.getSize());

        // With the network back, the kept request goes out first.
        Client.setTestRequestClass(null);
        Request next = startRequest(Request.Type.USER);
        queue.enqueueRequest(next);
        waitForAnswer(next);
        // Answering next meant sending the kept event first. The server rejects its unknown
        // session with 404, and that answered request leaves the queue, so the size drops from 1
        // to 0.
        assertEquals(404, event.getStatusCode());
        assertEquals(0, queue.getSize());
    }

    @Test
    public void slowNetworkAnswersAfterFiveSeconds() throws Exception {
        Client.setTestRequestClass(SlowRequest.class);
        Request request = startRequest(Request.Type.USER);
        long sent = System.currentTimeMillis();
        queue.enqueueRequest(request);
        waitForAnswer(request);
        assertTrue(System.currentTimeMillis() - sent >= 5000);
        assertEquals(200, request.getStatusCode());
    }

    @Test
    public void databaseFailureKeepsRequestsInMemory() throws Exception {
        noNetwork();
        PersistentStore.setDbShouldFail(true);
        Request inMemory = eventRequest();
        queue.enqueueRequest(inMemory);
        waitForAnswer(inMemory);
        assertEquals(1, queue.getSize());

        PersistentStore.setDbShouldFail(false);
        Request kept = eventRequest();
        queue.enqueueRequest(kept);
        waitForAnswer(kept);
        // A fresh store over the same database file sees only the request enqueued after the
        // database recovered. The first request lives only in memory, yet it still counts toward
        // the queue size of 2.
        PersistentStore store = new PersistentStore(RuntimeEnvironment.getApplication(), "obvefen.db");
        assertEquals(Arrays.asList(kept), store.getRequests(10));
        assertEquals(kept.getJSONParams().toString(), store.getRequests(1).get(0).getJSONParams().toString());
        assertEquals(2, queue.getSize());
    }

    @Test
    public void storesKeepOrderAndLimits() {
        // The same add, read and remove contract is checked on both the in-memory ListStore and
        // the database-backed PersistentStore.
        for (RequestStore store : new RequestStore[]{new ListStore(), new PersistentStore(RuntimeEnvironment.getApplication(), "order.db")}) {
            Request first = new Request("a", Request.Type.ACTION, "http://x/1", null, 1);
            Request second = new Request("b", Request.Type.ACTION, "http://x/2", null, 2);
            assertTrue(store.add(first));
            assertTrue(store.add(second));
            // Adding a request the store already holds returns false and adds no copy, as the
            // reads below show.
            assertFalse(store.add(first));
            // getRequests(n) gives the oldest n requests in insertion order, so asking for 5 when
            // 2 are held gives both.
            assertEquals(Arrays.asList(first), store.getRequests(1));
            assertEquals(Arrays.asList(first, second), store.getRequests(5));
            store.remove(first);
            assertEquals(1, store.getSize());
        }
    }

    @Test
    public void paramsAreFormEncoded() throws Exception {
        JSONObject params = JSONObject.create()
                .put("device[id]", "d 1")
                .put("e", JSONObject.create().put("text sent", 2).put("none", org.json.JSONObject.NULL))
                .put("ids", JSONObject.create().put("click", new JSONArray(Arrays.asList("r1", "r&2"))));
        // Top-level keys are encoded whole, so device[id] becomes device%5Bid%5D. Nested objects
        // become key[sub] with literal brackets. Spaces become +, and JSON NULL becomes an empty
        // value. Arrays repeat key[]= once per item, and the & in r&2 becomes %26.
        assertEquals("device%5Bid%5D=d+1&e[text+sent]=2&e[none]=&ids[click][]=r1&ids[click][]=r%262",
                Request.constructParamString(params));
    }

    @Test
    public void absentKeysReadAsNullOrZero() {
        // An unrecognised state and a missing one both read as PENDING, while missing strings and
        // lists read as null.
        Receipt receipt = new Receipt(JSONObject.create("{\"id\":\"r1\",\"state\":\"bogus\"}"));
        assertEquals("r1", receipt.getID());
        assertNull(receipt.getName());
        assertNull(receipt.getPayloads());
        assertEquals(Receipt.ReceiptStatusType.PENDING, receipt.getStatus());
        assertEquals(Receipt.ReceiptStatusType.PENDING, new Receipt(JSONObject.create("{}")).getStatus());

        Reward reward = new Reward(JSONObject.create("{\"name\":\"Mug\"}"));
        // A missing number reads as 0, and text that is not JSON makes create return null rather
        // than throw.
        assertEquals(0, reward.getPointValue());
        assertNull(reward.getUrl());
        assertNull(JSONObject.create("not json"));
    }
}
