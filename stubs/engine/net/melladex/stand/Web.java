// Stand-in for the app's native engine: Web.
package net.melladex.stand;

import net.melladex.mobile.*;

final class Web {
  private Web() {}

  static void cancelDownload() {
  }

  static String download(String uri, String permanode, String name, Progress progress) throws Exception {
    return null;
  }

  static void dropDownload(String dest, String fileID, String name) throws Exception {
  }

  static void pauseDownload() {
  }

  static String status() {
    return null;
  }

  static StatusMark statusIcon(long w, long h, boolean ring) throws Exception {
    return null;
  }
}
