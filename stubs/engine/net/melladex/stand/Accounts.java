// Stand-in for the app's native engine: Accounts.
package net.melladex.stand;

import net.melladex.mobile.*;

final class Accounts {
  private Accounts() {}

  static String addAccount(String serverURL, String email) throws Exception {
    return null;
  }

  static String addresses() throws Exception {
    return null;
  }

  static String addAccountGoogle() throws Exception {
    return null;
  }

  static String changePassword(String current, String next, boolean endOthers) throws Exception {
    return null;
  }

  static void forgetAccount(String serverURL) throws Exception {
  }

  static String login(String serverURL, String secret, String name) throws Exception {
    return null;
  }

  static String loginInfo() throws Exception {
    return null;
  }

  static void setAllFilesAccess(boolean granted) {
  }

  static void setExitDevice(String name) throws Exception {
  }

  static void setKillSwitch(boolean enabled) throws Exception {
  }

  static void setLanguage(String id) throws Exception {
  }

  static void setOfferExit(boolean enabled) throws Exception {
  }

  static void useAccount(String serverURL) throws Exception {
  }

  /** Adds email, auth, accounts and google to state(). */
  static void state(org.json.JSONObject s) throws Exception {
  }
}
