// Stand-in for the app's native engine: OrgServer.
package net.melladex.stand;

import net.melladex.mobile.*;

final class OrgServer {
  private OrgServer() {}

  static String answerJoin(String id, boolean accept) throws Exception {
    return null;
  }

  static String console() throws Exception {
    return null;
  }

  static String createJoinLink(String role, String authKey) throws Exception {
    return null;
  }

  static byte[] joinLinkQR(String linkURL) {
    return null;
  }

  static String joinLinks() throws Exception {
    return null;
  }

  static String joinOrg(String link) throws Exception {
    return null;
  }

  static String joinRequests() throws Exception {
    return null;
  }

  static String peekJoin(String tokenCode) throws Exception {
    return null;
  }

  static String revokeJoinLink(String serverURL) throws Exception {
    return null;
  }

  static String setMyTag(String tag) throws Exception {
    return null;
  }

  static String updateOrg(String uri, String old) throws Exception {
    return null;
  }

  static String useOrg(String id) throws Exception {
    return null;
  }

  /** Adds orgs to state(). */
  static void state(org.json.JSONObject s) throws Exception {
  }
}
