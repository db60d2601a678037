// Stand-in for the app's native engine: Syncer.
package net.melladex.stand;

import net.melladex.mobile.*;

final class Syncer {
  private Syncer() {}

  static String syncAdd(String local, String to, String apply) throws Exception {
    return null;
  }

  static String syncList() {
    return null;
  }

  static void syncMove(String id, String from, String to) throws Exception {
  }

  static void syncPause(String id, boolean paused) throws Exception {
  }

  static String syncPreview(String local, String to, String apply) throws Exception {
    return null;
  }

  static String syncRecent(String id, long limit, boolean received) throws Exception {
    return null;
  }

  static void syncRemove(String id) throws Exception {
  }

  static void syncResync(String id) throws Exception {
  }

  static void syncRun(String id) {
  }

  static void syncSendNow(String id) {
  }

  static void syncSetOnWifi(boolean onWifi) {
  }

  static void syncSetWifiOnly(boolean wifiOnly) throws Exception {
  }

  static String syncUnsent(String bubble) throws Exception {
    return null;
  }

  static void syncWarned(String bubble) throws Exception {
  }
}
