// Stand-in for the app's native engine (not in this repository, served by no registry): the one
// world every job shares, as ../shared/ENGINE.md describes it. Two devices: this phone and one
// peer, "this machine", whose files are a real folder here, served as its files page. Each change
// calls the registered Watcher.
package net.melladex.stand;

import java.io.File;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.melladex.mobile.DiagListener;
import net.melladex.mobile.LinkInfo;
import net.melladex.mobile.LogSink;
import net.melladex.mobile.Nameservers;
import net.melladex.mobile.PhoneFiles;
import net.melladex.mobile.RdListener;
import net.melladex.mobile.RdSoundListener;
import net.melladex.mobile.SessListener;
import net.melladex.mobile.SyncListener;
import net.melladex.mobile.TunRebuilder;
import net.melladex.mobile.Watcher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class World {
  public static final String SELF = "phone-1";
  public static final String PEER = "peer-1";

  private static World it = new World();

  /** The world every Engine handle shares. */
  public static World it() {
    return it;
  }

  /** A fresh world, as after a reinstall: tests start from it. */
  public static synchronized void reset() {
    it = new World();
  }

  // Listener slots: each keeps the last one set; null clears.
  public volatile Watcher watcher;
  public volatile SessListener sessListener;
  public volatile RdListener rdListener;
  public volatile RdSoundListener rdSoundListener;
  public volatile DiagListener diagListener;
  public volatile TunRebuilder tunRebuilder;
  public volatile SyncListener syncListener;
  public volatile PhoneFiles phoneFiles;
  public volatile LogSink logSink;
  public volatile Nameservers nameservers;
  public volatile LinkInfo linkInfo;

  public volatile boolean started;
  public String workDir = "", cacheDir = "", hostName = "android";

  /** The devices by id, this phone first. */
  public final Map<String, JSONObject> devices = new LinkedHashMap<>();
  /** settings(): diag_record, language, offer_exit, kill_switch, exit_on, exit_device, exit_lost, … */
  public final JSONObject settings = new JSONObject();

  private World() {
    try {
      devices.put(SELF, new JSONObject()
          .put("device_id", SELF).put("name", "Pixel").put("tag", "").put("device_type", "phone")
          .put("self", true).put("online", true).put("status", "lan").put("status_label", "")
          .put("short_label", "").put("can_open", false).put("can_close", false)
          .put("local_addr", "").put("remote_addr", "").put("files_url", "")
          .put("capabilities", new JSONArray()).put("path_quiet", false).put("path_dead", false));
      devices.put(PEER, new JSONObject()
          .put("device_id", PEER).put("name", "this machine").put("tag", "").put("device_type", "linux")
          .put("self", false).put("online", true).put("status", "lan").put("status_label", "LAN")
          .put("short_label", "LAN").put("can_open", false).put("can_close", true)
          .put("local_addr", "127.0.0.1:41641").put("remote_addr", "127.0.0.1:41642")
          .put("files_url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
              + OrgServer.port() + Web.FILES)
          .put("capabilities", new JSONArray().put("SESS").put("RD").put("EXIT"))
          .put("path_quiet", false).put("path_dead", false));
      settings.put("diag_record", false).put("language", "en")
          .put("languages", new JSONArray()
              .put(new JSONObject().put("code", "en").put("name", "English"))
              .put(new JSONObject().put("code", "de").put("name", "Deutsch")))
          .put("proxy_address", "127.0.0.1:" + Web.PROXY_PORT).put("offer_exit", false).put("kill_switch", false)
          .put("exit_on", false).put("exit_device", "").put("exit_lost", false);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Each part's state for this world, made on first use: a fresh world starts every part anew. */
  private final Map<Class<?>, Object> parts = new ConcurrentHashMap<>();

  public <T> T part(Class<T> type, Supplier<T> make) {
    return type.cast(parts.computeIfAbsent(type, k -> make.get()));
  }

  /** The peer's files: a real folder on this machine (system property melladex.peer). */
  public static File peerRoot() {
    File root = new File(System.getProperty("melladex.peer", "target/peer")).getAbsoluteFile();
    root.mkdirs();
    return root;
  }

  /**
   * stop(): the engine's work ends (sync, folder watches, session streams) and the listener slots
   * that the app sets again on each start clear; the sound listener, set once per process, stays.
   */
  public void stop() {
    started = false;
    watcher = null;
    sessListener = null;
    rdListener = null;
    diagListener = null;
    tunRebuilder = null;
    syncListener = null;
    phoneFiles = null;
    logSink = null;
    nameservers = null;
    linkInfo = null;
    Terms.sessDrop(PEER);
  }

  /** Tells the registered Watcher that the state changed. */
  public void changed() {
    Watcher w = watcher;
    if (w != null) w.changed();
    Net.changed();
  }

  /** A device, or an error the app shows. */
  public JSONObject device(String id) throws Exception {
    JSONObject d = devices.get(id);
    if (d == null) throw new Exception("no such device: " + id);
    return d;
  }

  /** state(): the account, the devices and what the other parts add to it. */
  public synchronized String state() throws Exception {
    JSONObject s = new JSONObject()
        .put("email", "").put("auth", "ok").put("lang", settings.optString("language"));
    JSONArray list = new JSONArray();
    for (JSONObject d : devices.values()) list.put(d);
    s.put("devices", list);
    Accounts.state(s);
    OrgServer.state(s);
    return s.toString();
  }

  public static String text(String key) {
    return key;
  }

  public static String textWith(String key, String... values) {
    StringBuilder b = new StringBuilder(key);
    for (String v : values) b.append(' ').append(v);
    return b.toString();
  }
}
