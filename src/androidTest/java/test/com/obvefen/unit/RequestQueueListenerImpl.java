/*
 * Records the sent and replied requests of a RequestQueue in arrival order, and lets a test thread
 * block until an expected request or network state shows up. Queue callbacks are synchronized and
 * call notifyAll, which wakes the waitAndAssert methods waiting on the same monitor. Two flags let
 * it stop or restart the queue's auto send mode when the network state changes.
 */
package test.com.obvefen.unit;

import android.util.Log;

import com.obvefen.net.Request;
import com.obvefen.net.RequestQueue;
import com.obvefen.net.RequestQueueListener;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class RequestQueueListenerImpl implements RequestQueueListener {
	/**
	 * FIFO lists: the waitAndAssert methods check and remove the head, so requests must be awaited
	 * in the order they were sent or replied.
	 */
	List<Request> sentRequests = new ArrayList<Request>();
	List<Request> repliedRequests = new ArrayList<Request>();
	boolean startedCalled;
	boolean networkStateCalled;
	boolean stoppedCalled;
	RequestQueue.RequestQueueState queueState;
	RequestQueue.RequestQueueNetworkState networkState;
	boolean stopOnDisconnect;
	private boolean startOnConnect;

	@Override
	public synchronized void onQueueStarted(RequestQueue queue) { }

	@Override
	public synchronized void onQueueStopped(RequestQueue queue) { }

	@Override
	public synchronized void onRequestSent(RequestQueue queue, Request request) {
		sentRequests.add(request);
		
		if (Log.isLoggable("ObveFen.RequestQueue", Log.DEBUG))
			Log.d("ObveFen.RequestQueue", "request sent: " + request);
		
		notifyAll();
	}

	@Override
	public synchronized void onReplyReceived(RequestQueue queue, Request request) {
		repliedRequests.add(request);
		
		if (Log.isLoggable("ObveFen.RequestQueue", Log.DEBUG))
			Log.d("ObveFen.RequestQueue", "request reply received" + request);
		
		notifyAll();
	}
	
	@Override
	public synchronized void onQueueTransitionedToNetworkState(RequestQueue queue, RequestQueue.RequestQueueNetworkState newState) {
		networkStateCalled = true;
		networkState = newState;
		// stopOnDisconnect is checked first; with both flags set, DISCONNECTED stops auto send and
		// CONNECTED starts it.
		if(stopOnDisconnect && newState.equals(RequestQueue.RequestQueueNetworkState.DISCONNECTED)) {
			queue.stopAutoSendMode();
		}
		else if(startOnConnect && newState.equals(RequestQueue.RequestQueueNetworkState.CONNECTED)) {
			queue.startAutoSendMode();
		}
		notifyAll();
	}

	
	synchronized void waitAndAssertRequestSent(Request req, int timeout) {
		long startTime = System.currentTimeMillis();
		
		if (Log.isLoggable("ObveFen.RequestQueue", Log.DEBUG))
			Log.d("ObveFen.RequestQueue", "Waiting for request to be sent: " + req);
		
		// Loops until the head of the list is the expected request or the timeout passes; the
		// condition is rechecked after every wake-up, so notifications for other requests don't
		// end the wait early.
		while ((sentRequests.size() == 0 || !req.equals(sentRequests.get(0))) && (System.currentTimeMillis() - startTime < timeout)) {
			try {
				// Waits slightly longer than the timeout; any notifyAll wakes it sooner, and the
				// elapsed-time check in the loop bounds the total.
				wait(timeout+100);
			} catch (InterruptedException ignored) { }
		}
		
		Assert.assertTrue(sentRequests.size() > 0);
		Assert.assertEquals(req, sentRequests.get(0));
		// Consumes the matched request so the next call waits for the following one.
		sentRequests.remove(0);
	}
	
	synchronized void waitAndAssertRequestReply(Request req, int timeout) {
		long startTime = System.currentTimeMillis();
		
		if (Log.isLoggable("ObveFen.RequestQueue", Log.DEBUG))
			Log.d("ObveFen.RequestQueue", "Waiting for request reply: " + req);
		
		while ((repliedRequests.size() == 0 || !req.equals(repliedRequests.get(0))) && (System.currentTimeMillis() - startTime < timeout)) {
			try {
				wait(timeout+100);
			} catch (InterruptedException ignored) {}
		}

		Assert.assertTrue(repliedRequests.size() > 0);
		Assert.assertEquals(req, repliedRequests.get(0));
		repliedRequests.remove(0);
	}

	public void reset() {
		sentRequests.clear();
		repliedRequests.clear();
		startedCalled = false;
		networkStateCalled = false;
		stoppedCalled = false;
	}


	synchronized void waitAndAssertNetworkState(RequestQueue.RequestQueueNetworkState state) {
		long startTime = System.currentTimeMillis();
		
		// Fixed 20000 ms limit; networkState keeps only the latest state, so a transition
		// overwritten before this call is not seen.
		while (!state.equals(networkState) && (System.currentTimeMillis() - startTime < 20000)) {
			try {
				wait(20100);
			} catch (InterruptedException ignored) { }
		}

		Assert.assertTrue(networkStateCalled);
		Assert.assertEquals(state, networkState);

	}

	public void setStopOnDisconnect(boolean flag) {
		stopOnDisconnect = flag;
	}

	@Override
	public void onQueueTransitionedToQueueState(RequestQueue queue,
			RequestQueue.RequestQueueSendState newState) { }

	@Override
	public boolean shouldRetryRequest(RequestQueue queue, Request request) {
		// Never retries a failed request, and always asks to reconnect.
		return false;
	}

	@Override
	public boolean shouldAttemptReconnect(RequestQueue queue) {
		return true;
	}

	public void setStartOnConnect(boolean startOnConnect) {
		this.startOnConnect = startOnConnect;
	}
}
