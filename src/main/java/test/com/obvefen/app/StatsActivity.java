/*
 * Shows four figures from the session's request queue as labelled text: size, send attempts,
 * network state and send state. The layout is set once in onCreate. The figures are read again in
 * every onResume, so they refresh each time the screen returns but not while it stays visible.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.obvefen.core.Session;
import com.obvefen.net.RequestQueue;

import test.com.obvefen.R;

/**
 * Shows the SDK request queue's figures, read each time the screen resumes.
 */
public class StatsActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stats_activity);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The queue is fetched on every resume rather than kept in a field, so the screen always reads
    // the session's current queue.
    RequestQueue queue = Session.getSession().getRequestQueue();
    ((TextView) findViewById(R.id.queueSizeTextView)).setText("Queue size: " + queue.getSize());
    ((TextView) findViewById(R.id.sendAttemptsTextView))
        .setText("Send attempts: " + queue.getRequestSendAttemptCount());
    ((TextView) findViewById(R.id.networkStateTextView))
        .setText("Network: " + queue.getNetworkState());
    ((TextView) findViewById(R.id.sendStateTextView))
        .setText("Send state: " + queue.getQueueSendState());
  }
}
