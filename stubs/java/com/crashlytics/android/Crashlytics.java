// Stand-in for the Crashlytics crash reporting library, which no package registry serves.
package com.crashlytics.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * start(Context) installs a default uncaught-exception handler that writes the crash's stack trace
 * to files/crash.txt of the app, then hands the crash on to the handler that was there before.
 */
public class Crashlytics {

  public static final String CRASH_FILE = "crash.txt";

  private static volatile Context appContext;

  /**
   * Only a local file is written here, whereas the Crashlytics library also sends crash reports to
   * its service, which this stub never contacts.
   */
  public static synchronized void start(Context context) {
    appContext = context.getApplicationContext();
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    if (previous instanceof CrashHandler) {
      // Already installed: later starts only update the context.
      return;
    }
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
  }

  private static class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    CrashHandler(Thread.UncaughtExceptionHandler previous) {
      this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
      Context context = appContext;
      if (context != null) {
        try (PrintStream out = new PrintStream(
            new FileOutputStream(new File(context.getFilesDir(), CRASH_FILE)))) {
          error.printStackTrace(out);
        } catch (IOException e) {
          // Nothing more can be done while crashing.
        }
      }
      if (previous != null) {
        previous.uncaughtException(thread, error);
      }
    }
  }
}
