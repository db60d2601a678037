// Stand-in for the app's native engine: Terms.
package net.melladex.stand;

import net.melladex.mobile.*;

final class Terms {
  private Terms() {}

  static String sessCall(String peer, String method, String json) throws Exception {
    return null;
  }

  static void sessDrop(String peer) {
  }

  static void sessKnock(String peer) {
  }

  static void sessSend(String peer, String type, String json) throws Exception {
  }

  /** Mobile.sessOverlay: the overlay's lines for a lost or connecting device, "" for "". */
  static String overlay(String state) {
    return "";
  }
}
