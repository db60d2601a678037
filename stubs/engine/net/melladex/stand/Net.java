// Stand-in for the app's native engine: Net.
package net.melladex.stand;

import net.melladex.mobile.*;

final class Net {
  static final String ADDRESS = "100.64.0.2";
  static final int PREFIX_BITS = 32;
  static final int MTU = 1280;
  static final String RESOLVER = "100.64.0.53";

  private Net() {}

  static void attachTun(int fd) throws Exception {
  }

  static String checkOwnTrafficIsOutsideTheTunnel() {
    return null;
  }

  static void delete(String fileID) throws Exception {
  }

  static boolean detachTun() {
    return false;
  }

  static void rename(String fileID, String name) throws Exception {
  }

  static void setUpstreamDNS(String addr) throws Exception {
  }

  static String shares() throws Exception {
    return null;
  }

  static String tunRoutes() {
    return null;
  }

  static void tunnel(String device, boolean up) throws Exception {
  }

  static void setTunRebuilder(TunRebuilder cb) {
    World.it().tunRebuilder = cb;
  }
}
