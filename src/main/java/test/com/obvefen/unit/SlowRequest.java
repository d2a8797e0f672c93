/*
 * Delays each request's run by five seconds on the calling thread, then runs it as usual.
 */
package test.com.obvefen.unit;

import com.obvefen.net.http.Request;

/**
 * A slow network: each exchange waits 5 seconds, then goes out for real.
 */
public class SlowRequest extends Request {

	@Override
	public void run() {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {}

		super.run();
	}
}
