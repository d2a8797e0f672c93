/*
 * Keeps one process-wide instance that hands submitted Runnables to a single daemon worker thread.
 * Tasks therefore run off the UI thread, one at a time and in submission order. Check points go to
 * the Android log under a fixed tag.
 */
package test.com.obvefen.app;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the test app's work off the UI thread, one task at a time, and logs check points.
 */
public class TestAppBackgroundService {

  private static final String TAG = "ObveFen.TestApp";

  private static final TestAppBackgroundService service = new TestAppBackgroundService();

  /**
   * A single thread with a FIFO queue means a task that has finished proves every task queued
   * before it has finished too.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "Test App Background");
      // As a daemon thread it never keeps the JVM alive, for example at the end of a test run.
      thread.setDaemon(true);
      return thread;
    }
  });

  public static TestAppBackgroundService getService() {
    return service;
  }

  public void execute(Runnable task) {
    executor.execute(task);
  }

  public void logCheckPoint(String checkPoint) {
    Log.i(TAG, "check point: " + checkPoint);
  }
}
