// Stand-in for the app's native engine: a Robolectric shadow of FolderWatch, the handle that
// Engine.watchFolder returns. Files keeps what each handle watches.
package net.melladex.stand;

import net.melladex.mobile.FolderWatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FolderWatch.class)
public class ShadowFolderWatch {
  private static int next = 1;

  /** What this handle watches, set by Files when it makes the handle. */
  Files.Watch watch;

  @Implementation
  protected static synchronized int __New() {
    return next++;
  }

  @Implementation
  protected boolean alive() {
    return watch != null && watch.alive();
  }

  @Implementation
  protected boolean is(String device, String dir) {
    return watch != null && watch.is(device, dir);
  }

  @Implementation
  protected void stop() {
    if (watch != null) watch.stop();
  }
}
