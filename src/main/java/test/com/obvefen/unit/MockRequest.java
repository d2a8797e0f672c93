/*
 * HTTP request that sends nothing: it reports itself as sent, sleeps for roundtripTime
 * milliseconds, then finishes with the static error and code. The settings are static, so they
 * apply to every instance until reset restores the defaults.
 */
package test.com.obvefen.unit;

import com.obvefen.net.HttpResponseHandler;
import com.obvefen.net.http.Request;
import com.obvefen.net.http.RequestResponse;

public class MockRequest extends Request {

	public static int code = 0;
	public static long roundtripTime = 1000;
	public static String response = null;
	/**
	 * Non-null by default, so onRequestFinished receives an error unless a test replaces it.
	 */
	public static Throwable error = new Throwable();
	
	public static void reset() {
		error = new Throwable();
		code = 0;
		response = null;
		roundtripTime = 1000;
	}
	
	@Override
	public void run() {
		HttpResponseHandler handler = getResponseHandler();

		// Without a response handler, run does nothing.
		if (handler != null) {
			handler.onRequestSent();

			try {
				Thread.sleep(roundtripTime);
			} catch (InterruptedException e) {}
			
			handler.onRequestFinished(new RequestResponse(null), error, code, null);
		}
	}
}
