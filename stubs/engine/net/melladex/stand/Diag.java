// Stand-in for the app's native engine: Diag, the diagnostics the page asks for (computed from the
// world's state), the recording that sends each device's path as points to the one DiagListener,
// the log export, and the engine's log lines to the registered LogSink.
package net.melladex.stand;

import java.io.File;
import java.nio.file.StandardCopyOption;

import net.melladex.mobile.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diag {
  private Diag() {}

  /** How often a recording samples the paths. */
  static final long SAMPLE_MS = 1000;

  /** Bumped by each change of recording, so only the newest sampler runs. */
  private static volatile int generation;

  /** An engine log line, to the sink EngineService set. */
  static void log(String line) {
    LogSink sink = World.it().logSink;
    if (sink != null) sink.line(line);
  }

  /** diag.report [device_id, "local" or ""]: recording, and the path of that device (or of every one). */
  static String diagCall(String method, String json) throws Exception {
    if (!"diag.report".equals(method)) throw new Exception("no such diagnostic: " + method);
    String peer = new JSONArray(json).optString(0);
    if (peer.equals("local")) peer = World.SELF;
    World w = World.it();
    synchronized (w) {
      JSONArray list = new JSONArray();
      for (JSONObject d : w.devices.values()) {
        if (peer.isEmpty() || peer.equals(d.optString("device_id"))) list.put(path(d));
      }
      if (!peer.isEmpty() && list.length() == 0) throw new Exception("no such device: " + peer);
      return new JSONObject().put("record", w.settings.optBoolean("diag_record"))
          .put("devices", list).toString();
    }
  }

  private static JSONObject path(JSONObject d) throws Exception {
    JSONObject p = new JSONObject();
    for (String k : new String[] {"device_id", "name", "online", "status", "status_label",
        "local_addr", "remote_addr", "path_quiet", "path_dead"}) p.put(k, d.opt(k));
    return p;
  }

  /** Copies each file of logDir into destDir; answers {files, bytes, to}. */
  static String exportLogs(String logDir, String destDir) throws Exception {
    File[] logs = new File(logDir).listFiles(File::isFile);
    if (logs == null || logs.length == 0) throw new Exception("no logs in " + logDir);
    File to = new File(destDir);
    if (!to.isDirectory() && !to.mkdirs()) throw new Exception("cannot make " + destDir);
    JSONArray names = new JSONArray();
    long bytes = 0;
    for (File f : logs) {
      java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      names.put(f.getName());
      bytes += f.length();
    }
    log("diag| exported " + names.length() + " log files to " + destDir);
    return new JSONObject().put("files", names).put("bytes", bytes).put("to", destDir).toString();
  }

  static void setDiagRecord(boolean enabled) throws Exception {
    if (!Accounts.set("diag_record", enabled)) return;
    World w = World.it();
    int g = ++generation;
    if (!enabled) return;
    Thread t = new Thread(() -> {
      try {
        while (g == generation && World.it() == w) {
          DiagListener l = w.diagListener;
          if (l != null) for (String point : points(w)) l.point(point);
          Thread.sleep(SAMPLE_MS);
        }
      } catch (Exception e) {
        log("diag| recording stopped: " + e);
      }
    }, "diag-record");
    t.setDaemon(true);
    t.start();
  }

  /** One point a device: the time and its path now, each a JSON literal. */
  private static String[] points(World w) throws Exception {
    synchronized (w) {
      long now = System.currentTimeMillis();
      String[] out = new String[w.devices.size()];
      int i = 0;
      for (JSONObject d : w.devices.values()) out[i++] = path(d).put("t", now).toString();
      return out;
    }
  }
}
