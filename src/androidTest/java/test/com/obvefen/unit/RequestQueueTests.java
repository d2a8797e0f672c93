package test.com.obvefen.unit;

import android.test.ActivityInstrumentationTestCase2;

import com.obvefen.core.Session;
import com.obvefen.net.Request;
import com.obvefen.net.RequestQueue;
import com.obvefen.net.http.Client;
import com.obvefen.store.ListStore;
import com.obvefen.store.RequestStore;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unit tests of the request queue
 *
 */
public class RequestQueueTests extends ActivityInstrumentationTestCase2<MockActivity>  {

  private RequestQueue queue;

  public RequestQueueTests() {
    super(MockActivity.class);
  }

  @Override
  public void setUp() throws Exception{
    RequestStore store = new ListStore();
    List<RequestStore> stores = new ArrayList<RequestStore>();
    stores.add(store);
    // Each test gets a fresh queue over a single in-memory ListStore, but the executor service is
    // the one held by Session.getSession().
    queue = new RequestQueue(getActivity(), stores, RequestQueue.RequestQueueType.BEST_EFFORT, Session.getSession().getExecutorService(), new Client(getActivity()));
    super.setUp();
  }

  @Override
  public void tearDown() throws Exception {
    // remove all requests in each store
    for(RequestStore store : queue.getStores()) {
      store.removeAll();
    }
    // Listeners are detached so that callbacks from sends still running on the shared executor do
    // not reach a finished test.
    queue.removeRequestQueueListeners();
    queue = null;
    // MockRequest settings are static, so clearing the test request class here keeps one test's
    // simulated network from leaking into the next test.
    Client.setTestRequestClass(null);
    super.tearDown();
  }

  /*
   * Utilities for the testing
   */

  /**
   * Add new requests to the queue
   * @param numberOfRequests - number of requests to enqueue
   * @return a list of enqueued requests
   */
  public List<Request> enqueueRequests(int numberOfRequests) {
    // The requests are returned in enqueue order, which the tests index to match the order in
    // which the queue sends them.
    List<Request> requests = new ArrayList<Request>();
    for(int i=0; i< numberOfRequests; i++) {
      Request req = new Request("http://www.test.com", "GET");
      requests.add(req);
      queue.enqueueRequest(req);
    }
    return requests;
  }

  /**
   * Add new requests to the queue that use the specified data store.
   * @param numberOfRequests - number of requests to enqueue
   * @param store the data store to use
   * @return a list of enqueued requests
   */
  public List<Request> enqueueRequests(int numberOfRequests, RequestStore store) {
    List<Request> requests = new ArrayList<Request>();
    for(int i=0; i< numberOfRequests; i++) {
      Request req = new Request("http://www.test.com", "GET");
      requests.add(req);
      // Each request is placed in the given store instead of going through the single-argument
      // enqueueRequest.
      queue.enqueueRequest(req, store);
    }
    return requests;
  }

  /**
   * Configure the queue to simulate a no network device for tests
   * @param latency the latency in ms for the request to complete
   */
  public void disableNetworkWithLatency(int latency) {
    // A status code of 0 plus a FileNotFoundException makes each send fail as if there were no
    // network, and only after the given latency.
    MockRequest.code = 0;
    MockRequest.error = new FileNotFoundException();
    MockRequest.roundtripTime = latency;
    Client.setTestRequestClass(MockRequest.class);
  }

    /**
   * Configure the queue to simulate a network device that is responding for tests
   * @param latency the latency in ms for the request to complete
   */
  public void enableNetworkWithLatency(int latency) {
    MockRequest.code = 200;
    MockRequest.response = "OK";
    MockRequest.roundtripTime = latency;
    // The error is static and must be cleared, or a disableNetworkWithLatency call earlier in the
    // same test would keep every send failing.
    MockRequest.error = null;
    Client.setTestRequestClass(MockRequest.class);
  }
  
  /*
   * Tests
   */

  /**
   * Base case on the initial state of the queue
   */
  public void testInitialState() {
    assertEquals(0, queue.getBatchSendAttemptCount());
    assertEquals(0, queue.getRequestSendAttemptCount());
    assertEquals(0, queue.getSize());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    // A new queue reports DISCONNECTED before any send; the later tests see CONNECTED after a
    // successful reply.
    assertEquals(RequestQueue.RequestQueueNetworkState.DISCONNECTED, queue.getNetworkState());
  }

  /**
   * Test sending a single request
   */
  public void testSendRequest(){

    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    enableNetworkWithLatency(1000);

    Request req = new Request("http://www.test.com", "GET");
    // The interval is 5000 ms but the test waits only 2000 ms, so sendRequest has to send without
    // waiting for the auto-send interval.
    queue.setSendInterval(5000);
    queue.startAutoSendMode();
    queue.sendRequest(req);
    listener.waitAndAssertRequestSent(req, 2000);
  }

  /**
   * Test sending a single request in auto-send mode
   */
  public void testAutoSend() throws InterruptedException {

    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    enableNetworkWithLatency(5000);

    Request req = new Request("http://www.test.com", "GET");
    queue.setSendInterval(5000);
    queue.startAutoSendMode();
    queue.enqueueRequest(req);
    // The send may wait up to the 5000 ms interval, so 7000 ms leaves margin; the reply then needs
    // the 5000 ms mock latency, with the same margin.
    listener.waitAndAssertRequestSent(req, 7000);
    listener.waitAndAssertRequestReply(req, 7000);
    assertEquals(0, queue.getSize());
    assertEquals(1, queue.getBatchSendAttemptCount());
    assertEquals(1, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
  }

  /**
   * Test sending a single batch in auto-send mode
   */
  public void testAutoSendBatch() {

    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    enableNetworkWithLatency(1000);

    queue.setSendInterval(5000);
    queue.startAutoSendMode();

    // trigger a batch send
    int maxBatchSize = 5;
    // The batch size equals the number of requests enqueued below, so all five go out as one
    // batch.
    queue.setMaxBatchSize(maxBatchSize);

    // add the requests to the queue
    List<Request> requests = enqueueRequests(maxBatchSize);

    // wait for each request to be sent and a reply received
    assertEquals(maxBatchSize, queue.getSize());
    for(Request req : requests) {
      // 6000 ms covers the 5000 ms send interval, and the reply wait adds room for the 1000 ms
      // latency.
      listener.waitAndAssertRequestSent(req, 6000);
      listener.waitAndAssertRequestReply(req, 7000);
    }
    assertEquals(0, queue.getSize());
    assertEquals(1, queue.getBatchSendAttemptCount());
    assertEquals(maxBatchSize, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
  }

  /**
   * test sending multiple batches in auto-send mode
   */
  public void testMaxBatchSize() {
    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    enableNetworkWithLatency(1000);

    queue.setSendInterval(5000);
    queue.startAutoSendMode();

    int maxBatchSize = 5;
    queue.setMaxBatchSize(maxBatchSize);

    // add new requests to the queue up to three times the batch size, this should trigger three batches of size 5
    List<Request> requests = enqueueRequests(maxBatchSize*3);

    // wait for each request to be sent and a reply received
    assertEquals(maxBatchSize*3, queue.getSize());
    // Checked straight after enqueueing: no batch has gone out yet, because sending waits for the
    // 5000 ms interval.
    assertEquals(0, queue.getBatchSendAttemptCount());
    assertEquals(0, queue.getRequestSendAttemptCount());
    // check first batch size
    for(int i=0; i < maxBatchSize; i++) {
      Request req = requests.get(i);
      listener.waitAndAssertRequestSent(req, 6000);
      listener.waitAndAssertRequestReply(req, 7000);
    }
    // Each batch of 5 lowers the size by 5 and raises the counters, so 15 requests give sizes 10,
    // 5, 0, batch counts 1, 2, 3 and request counts 5, 10, 15.
    assertEquals(maxBatchSize*2, queue.getSize());
    assertEquals(1, queue.getBatchSendAttemptCount());
    assertEquals(maxBatchSize*1, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
    // check second batch size
    for(int i=maxBatchSize; i < maxBatchSize*2; i++) {
      Request req = requests.get(i);
      listener.waitAndAssertRequestSent(req, 6000);
      listener.waitAndAssertRequestReply(req, 7000);
    }
    assertEquals(maxBatchSize*1, queue.getSize());
    assertEquals(2, queue.getBatchSendAttemptCount());
    assertEquals(maxBatchSize*2, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
    // check last batch size
    for(int i=maxBatchSize*2; i < maxBatchSize*3; i++) {
      Request req = requests.get(i);
      listener.waitAndAssertRequestSent(req, 6000);
      listener.waitAndAssertRequestReply(req, 7000);
    }
    assertEquals(0, queue.getSize());
    assertEquals(3, queue.getBatchSendAttemptCount());
    assertEquals(maxBatchSize*3, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
  }

  /**
   * Test that single requests with a zero send interval are sent when in auto-send mode.
   */
  public void testSingleRequestImmediateAutosendMode() {
    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    enableNetworkWithLatency(1000);

    // With a zero interval and a batch size of 1, each request is its own batch, so five requests
    // give five batch attempts.
    queue.setSendInterval(0);
    queue.startAutoSendMode();

    int maxBatchSize = 1;
    queue.setMaxBatchSize(maxBatchSize);

    List<Request> requests = enqueueRequests(maxBatchSize*5);

    // wait for each request to be sent and a reply received
    assertEquals(maxBatchSize*5, queue.getSize());
    for(Request req : requests) {
      listener.waitAndAssertRequestSent(req, 2000);
      listener.waitAndAssertRequestReply(req, 2000);
    }
    assertEquals(0, queue.getSize());
    assertEquals(5, queue.getBatchSendAttemptCount());
    assertEquals(maxBatchSize*5, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
  }

  /**
   * Test that a single request with a zero send interval can be sent when in non-autosend mode.
   */
  public void testSingleRequestNonAutosendMode() {
    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    enableNetworkWithLatency(1000);

    // Auto-send is not started here, so only the first request is sent; the other four stay
    // UNSENT.
    queue.setSendInterval(0);

    int maxBatchSize = 1;
    queue.setMaxBatchSize(maxBatchSize);

    List<Request> requests = enqueueRequests(maxBatchSize*5);

    // wait for each request to be sent and a reply received
    assertEquals(maxBatchSize*5, queue.getSize());
    // expect that the first request is sent
    listener.waitAndAssertRequestSent(requests.get(0), 2000);
    listener.waitAndAssertRequestReply(requests.get(0), 2000);
    // ensure all the other requests are unsent
    for(int i=1; i < requests.size(); i++) {
      Request request = requests.get(i);
      assertEquals(Request.State.UNSENT, request.getState());
    }

    assertEquals(maxBatchSize*5-1, queue.getSize());
    assertEquals(1, queue.getBatchSendAttemptCount());
    assertEquals(1, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
  }

  /**
   * Test that starting auto-send mode with a full queue flushes the remaining requests
   */
  public void testSingleRequestAutosendModeStartWithFullQueue() {
    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    enableNetworkWithLatency(1000);

    queue.setSendInterval(0);

    int maxBatchSize = 1;
    queue.setMaxBatchSize(maxBatchSize);

    List<Request> requests = enqueueRequests(maxBatchSize*5);

    // wait for each request to be sent and a reply received
    assertEquals(maxBatchSize*5, queue.getSize());
    // expect that the first request is sent
    listener.waitAndAssertRequestSent(requests.get(0), 2000);
    listener.waitAndAssertRequestReply(requests.get(0), 2000);
    // ensure all the other requests are unsent
    for(int i=1; i < requests.size(); i++) {
      Request request = requests.get(i);
      assertEquals(Request.State.UNSENT, request.getState());
    }

    assertEquals(maxBatchSize*5-1, queue.getSize());
    assertEquals(1, queue.getBatchSendAttemptCount());
    assertEquals(1, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
    // Starting auto-send now flushes the four requests still waiting.
    queue.startAutoSendMode();
    // check that the queue starts flushing all requests
    for(int i=1; i < requests.size(); i++) {
      Request req = requests.get(i);
      listener.waitAndAssertRequestSent(req, 2000);
      listener.waitAndAssertRequestReply(req, 2000);
    }
    assertEquals(0, queue.getSize());
    // The batch count of 5 is the single send made before auto-send started plus the four flushed
    // after it.
    assertEquals(maxBatchSize*5, queue.getBatchSendAttemptCount());
    assertEquals(maxBatchSize*5, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
  }

  /**
   * Test that stopping auto-send mode while a request with 3000 ms latency is being sent leaves the other requests unsent
   */
  public void testSingleRequestAutosendModeStopWithFullQueue() {
    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    // A 3000 ms latency keeps the first request in flight past the 2000 ms send wait, so SENDING
    // can be observed and auto-send stopped mid-request.
    enableNetworkWithLatency(3000);

    queue.setSendInterval(0);

    int maxBatchSize = 1;
    queue.setMaxBatchSize(maxBatchSize);
    queue.startAutoSendMode();
    List<Request> requests = enqueueRequests(maxBatchSize*5);

    // wait for each request to be sent and a reply received
    assertEquals(maxBatchSize*5, queue.getSize());
    // expect that the first request is sent
    listener.waitAndAssertRequestSent(requests.get(0), 2000);
    assertEquals(RequestQueue.RequestQueueSendState.SENDING, queue.getQueueSendState());
    queue.stopAutoSendMode();
    // the reply still arrives after auto-send mode is stopped
    listener.waitAndAssertRequestReply(requests.get(0), 4000);
    // ensure all the other requests are unsent
    for(int i=1; i < requests.size(); i++) {
      Request request = requests.get(i);
      assertEquals(Request.State.UNSENT, request.getState());
    }

    // Only the in-flight request leaves the queue; stopping auto-send leaves the other four queued
    // and unsent.
    assertEquals((maxBatchSize*5)-1, queue.getSize());
    assertEquals(1, queue.getBatchSendAttemptCount());
    assertEquals(1, queue.getRequestSendAttemptCount());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    assertEquals(RequestQueue.RequestQueueNetworkState.CONNECTED, queue.getNetworkState());
  }

  /**
   * Test that after a failed batch during auto-send mode due to a bad network the queue flushes once reconnected
   * @throws InterruptedException
   */
  public void testSingleRequestAutosendModeAfterNetworkError() throws InterruptedException {
    disableNetworkWithLatency(1000);

    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    // stop queue on network error
    listener.setStopOnDisconnect(true);
    // start queue on reconnect
    listener.setStartOnConnect(true);
    queue.addRequestQueueListener(listener);

    queue.setSendInterval(0);

    int maxBatchSize = 1;
    queue.setMaxBatchSize(maxBatchSize);
    queue.startAutoSendMode();

    List<Request> requests = enqueueRequests(maxBatchSize*5);
    // expect the first request is sent
    assertEquals(maxBatchSize*5, queue.getSize());
    listener.waitAndAssertRequestSent(requests.get(0), 2000);
    queue.stopAutoSendMode();
    // wait for the failed reply because our network is disconnected
    listener.waitAndAssertRequestReply(requests.get(0), 2000);
    // expect that first request will fail, and the remaining are unsent
    for(int i=0; i < requests.size(); i++) {
      Request request = requests.get(i);
      if(i == 0) {
        assertEquals(Request.State.FAILED, request.getState());
      } else {
        assertEquals(Request.State.UNSENT, request.getState());
      }
    }
    // The failed request is still counted, so a failed send keeps its request in the queue for a
    // later retry.
    assertEquals(maxBatchSize*5, queue.getSize());
    enableNetworkWithLatency(1000);
    // reconnect and resend the queued requests
    queue.reconnect();
    listener.waitAndAssertNetworkState(RequestQueue.RequestQueueNetworkState.CONNECTED);
    // Wait 6 seconds for all the request to complete
    Thread.sleep(6000);
    // Five requests sent one per batch at 1000 ms latency each fit inside the 6000 ms sleep.
    assertEquals(0, queue.getSize());
  }

  /**
   * Test that we stop the queue.
   * Simulates stopping the queue while waiting for a request to finish, the entire queue should reset.
   * @throws InterruptedException
   */
  public void testStop() throws InterruptedException {
    // setup queue with 3 second latency before error
    disableNetworkWithLatency(3000);

    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    queue.addRequestQueueListener(listener);

    queue.setSendInterval(0);

    int maxBatchSize = 1;
    queue.setMaxBatchSize(maxBatchSize);
    queue.startAutoSendMode();

    // enqueue a request and expect the queue to start sending the request right away
    Request req = new Request("http://www.test.com", "GET");
    assertTrue(queue.isAutoSendMode());
    assertEquals(Request.State.UNSENT, req.getState());
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
    queue.enqueueRequest(req);
    // wait for the request to be sent
    Thread.sleep(1000);
    // One second into a 3000 ms simulated latency, the request is still in flight.
    assertEquals(RequestQueue.RequestQueueSendState.SENDING, queue.getQueueSendState());
    // Stop our queue
    queue.stop();
    // assert stopped
    assertFalse(queue.isAutoSendMode());
    // stop() must reset the send state to IDLE at once, even though the request's 3000 ms latency
    // has not yet elapsed.
    assertEquals(RequestQueue.RequestQueueSendState.IDLE, queue.getQueueSendState());
  }

  /**
   * Test if a failed batch during auto-send mode due to a bad network the queue will not attempt to flush that batch again
   * @throws InterruptedException
   */
  public void testStopOnNetworkDisconnect() throws InterruptedException {
    // setup queue with 1 second latency before error
    disableNetworkWithLatency(1000);

    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    // stop queue on network error
    listener.setStopOnDisconnect(true);
    queue.addRequestQueueListener(listener);

    queue.setSendInterval(0);

    int maxBatchSize = 1;
    queue.setMaxBatchSize(maxBatchSize);
    queue.startAutoSendMode();

    enqueueRequests(maxBatchSize*5);
    // Wait 5 seconds for all the request to complete
    Thread.sleep(5000);
    // With stop-on-disconnect the first failure halts the queue, so all five stay queued and only
    // one batch and one request attempt are counted.
    assertEquals(5, queue.getSize());
    // batch and request should of both failed
    assertEquals(1, queue.getBatchSendAttemptCount());
    assertEquals(1, queue.getRequestSendAttemptCount());
    queue.stop();
  }

  /**
   * Test if a batch during auto-send mode that failed the queue will be restarted and that batch will be retried
   * @throws InterruptedException if Thread.sleep gets interrupted.
   */
  public void testRestartOnNetworkDisconnect() throws InterruptedException {
    // setup network to fail now
    disableNetworkWithLatency(1000);

    RequestQueueListenerImpl listener = new RequestQueueListenerImpl();
    // stop queue on network error
    listener.setStopOnDisconnect(true);
    // restart queue on reconnect
    listener.setStartOnConnect(true);
    queue.addRequestQueueListener(listener);

    queue.setSendInterval(0);

    int maxBatchSize = 1;
    queue.setMaxBatchSize(maxBatchSize);
    queue.startAutoSendMode();

    enqueueRequests(maxBatchSize*5);
    // wait for the queue to stop
    listener.waitAndAssertNetworkState(RequestQueue.RequestQueueNetworkState.DISCONNECTED);
    assertEquals(5, queue.getSize());
    // batch and request should of both failed
    assertEquals(1, queue.getBatchSendAttemptCount());
    assertEquals(1, queue.getRequestSendAttemptCount());
    enableNetworkWithLatency(1000);
    // reconnect and resend the queued requests
    queue.reconnect();
    listener.waitAndAssertNetworkState(RequestQueue.RequestQueueNetworkState.CONNECTED);
    // Wait 6 seconds for all the request to complete
    Thread.sleep(6000);
    assertEquals(0, queue.getSize());
    // Six attempts are the one that failed before reconnecting plus one for each of the five
    // queued requests afterwards, including a retry of the failed one.
    assertEquals(6, queue.getBatchSendAttemptCount());
    assertEquals(6,queue.getRequestSendAttemptCount());
  }
}
