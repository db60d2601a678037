// Stand-in for the app's native engine: Diag.
package net.melladex.stand;

import net.melladex.mobile.*;

final class Diag {
  private Diag() {}

  static String diagCall(String method, String json) throws Exception {
    return null;
  }

  static String exportLogs(String cacheDir, String appInfo) throws Exception {
    return null;
  }

  static void setDiagRecord(boolean enabled) throws Exception {
  }
}
