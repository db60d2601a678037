/*
 * Runs blocking jobs one at a time on a single background thread and reports each outcome, null or
 * the thrown exception, back to its activity on the main thread.
 */
package net.melladex.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Work {

  interface Job {
    void run() throws Exception;
  }

  interface Then {
    void done(Exception error);
  }

  private static final ExecutorService pool = Executors.newSingleThreadExecutor();
  private static final Handler ui = new Handler(Looper.getMainLooper());

  private Work() {}

  static void run(Activity activity, Job job, Then then) {
    pool.execute(
        () -> {
          Exception error;
          try {
            job.run();
            error = null;
          } catch (Exception e) {
            error = e;
          }
          Exception result = error;
          ui.post(
              () -> {
                // The callback is dropped if the activity is finishing or destroyed, so then never
                // runs against a closed screen.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                then.done(result);
              });
        });
  }
}
