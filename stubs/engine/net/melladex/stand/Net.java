// Stand-in for the app's native engine: Net, the devices' tunnels, their names and records, this
// phone's shares, and the phone's VPN interface (its address, routes, resolver and descriptor).
package net.melladex.stand;

import java.net.InetAddress;

import android.os.Environment;

import net.melladex.mobile.*;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Net {
  static final String ADDRESS = "100.64.0.2";
  static final int PREFIX_BITS = 32;
  static final int MTU = 1280;
  static final String RESOLVER = "100.64.0.53";
  /** The device network's range; with an exit device the default route joins it. */
  static final String RANGE = "100.64.0.0/10", EVERYTHING = "0.0.0.0/0";

  /** One world's tunnel interface: the descriptor attached, the upstream nameservers, the exit seen. */
  public static final class Tun {
    public volatile int fd = -1;
    public volatile String upstream = "";
    String exit;
  }

  private Net() {}

  /** This world's tunnel interface. */
  public static Tun tun() {
    return World.it().part(Tun.class, Tun::new);
  }

  /** The exit device in use, "" for none. */
  private static String exit() {
    JSONObject s = World.it().settings;
    return s.optBoolean("exit_on") ? s.optString("exit_device") : "";
  }

  /** Called on every change of the world: a new exit device means the interface needs rebuilding. */
  static void changed() {
    TunRebuilder r = World.it().tunRebuilder;
    Tun t = tun();
    synchronized (t) {
      if (r == null || exit().equals(t.exit)) return;
      t.exit = exit();
    }
    r.rebuild();
  }

  static void attachTun(int fd) throws Exception {
    if (fd < 0) throw new Exception("no descriptor to attach");
    tun().fd = fd;
  }

  static String checkOwnTrafficIsOutsideTheTunnel() {
    int fd = tun().fd;
    return fd < 0 ? "no tunnel attached" : "own traffic leaves outside tun fd " + fd;
  }

  static void delete(String id) throws Exception {
    World w = World.it();
    JSONObject d = w.device(id);
    if (d.optBoolean("self")) throw new Exception("this device cannot be deleted");
    if (d.optBoolean("online")) throw new Exception(d.optString("name") + " is online");
    synchronized (w) {
      w.devices.remove(id);
    }
    w.changed();
  }

  static boolean detachTun() {
    Tun t = tun();
    boolean had = t.fd >= 0;
    t.fd = -1;
    return had;
  }

  static void rename(String id, String name) throws Exception {
    World w = World.it();
    JSONObject d = w.device(id);
    if (name == null || name.trim().isEmpty()) throw new Exception("a device needs a name");
    synchronized (w) {
      d.put("name", name.trim());
    }
    w.changed();
  }

  static void setUpstreamDNS(String addrs) throws Exception {
    for (String a : addrs.split(",")) {
      if (!a.matches("\\d{1,3}(\\.\\d{1,3}){3}")) throw new Exception("not a nameserver address: " + a);
    }
    tun().upstream = addrs;
  }

  /** The phone shares its downloads folder, which is also where things sent to it land. */
  static String shares() throws Exception {
    return new JSONArray().put(new JSONObject()
        .put("name", Environment.DIRECTORY_DOWNLOADS + "/" + Mobile.downloadDirName()).put("inbox", true)).toString();
  }

  static String tunRoutes() {
    return exit().isEmpty() ? RANGE : RANGE + " " + EVERYTHING;
  }

  /** Holds (up) or releases a tunnel to a peer: its path, status and what can be done next. */
  static void tunnel(String id, boolean up) throws Exception {
    World w = World.it();
    JSONObject d = w.device(id);
    String name = d.optString("name");
    if (d.optBoolean("self")) throw new Exception("no tunnel to this device itself");
    if (!d.optBoolean("online")) throw new Exception(name + " is offline");
    if (!d.optBoolean(up ? "can_open" : "can_close")) throw new Exception(up ? "a tunnel to " + name + " is already held" : "no tunnel to " + name + " to release");
    String here = InetAddress.getLoopbackAddress().getHostAddress();
    synchronized (w) {
      d.put("status", up ? "lan" : "").put("status_label", up ? "LAN" : "").put("short_label", up ? "LAN" : "")
          .put("local_addr", up ? here + ":41641" : "").put("remote_addr", up ? here + ":41642" : "")
          .put("can_open", !up).put("can_close", up);
    }
    w.changed();
  }

  static void setTunRebuilder(TunRebuilder cb) {
    Tun t = tun();
    synchronized (t) {
      t.exit = exit();
      World.it().tunRebuilder = cb;
    }
  }
}
