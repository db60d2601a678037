// Stand-in for the app's native engine: Syncer, the auto-sync of phone folders to a folder of the
// peer (a subfolder of World.peerRoot()). The copy is real; each pair's files that are missing on
// the far side, or changed since (or asked for again by a resync) wait, and one daemon worker per
// world sends them while the engine runs, looking again at short intervals.
// The peer folder's room is the disk's free space, or what the quota in the system property
// melladex.peer.quota (bytes) leaves.
package net.melladex.stand;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.melladex.mobile.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class Syncer {
  private Syncer() {}

  /** Under this much free room (or under what waits) the peer's folder counts as low. */
  private static final long LOW = 64L << 20;
  /** How often a settled pair looks at its source for new and changed files. */
  private static final long RESCAN_MS = 500;

  private static final class Pair {
    String id, from, dev, to, state = "ok", error = "";
    boolean paused, now, warned;
    long lastOk, leftBytes;
    int done, left;
    final Set<String> again = new HashSet<>();
    final List<JSONObject> sent = new ArrayList<>();
  }

  private static final class State {
    boolean wifiOnly = true, onWifi = true, dirty, running;
    int next;
    final Map<String, Pair> pairs = new LinkedHashMap<>();
  }

  private static State st() {
    return World.it().part(State.class, State::new);
  }

  private static Pair pair(State s, String id) throws Exception {
    Pair p = s.pairs.get(id);
    if (p == null) throw new Exception("no such sync: " + id);
    return p;
  }

  /** The far folder, which must lie in the peer's folder. */
  private static File far(String dev, String to) throws Exception {
    World.it().device(dev);
    File f = new File(to).getCanonicalFile();
    if (!f.toPath().startsWith(World.peerRoot().getCanonicalFile().toPath()))
      throw new Exception("not a folder on " + dev + ": " + to);
    return f;
  }

  /** The source's files that wait: missing, older or resized on the far side, or asked for again. */
  private static Map<String, File> waiting(Pair p) throws Exception {
    File from = new File(p.from);
    if (!from.isDirectory()) throw new Exception("cannot read " + p.from);
    Map<String, File> out = new TreeMap<>();
    walk(from, "", out);
    out.entrySet().removeIf(e -> {
      File there = new File(p.to, e.getKey());
      return !p.again.contains(e.getKey()) && there.isFile() && there.length() == e.getValue().length()
          && there.lastModified() >= e.getValue().lastModified();
    });
    return out;
  }

  private static void walk(File dir, String rel, Map<String, File> out) {
    File[] list = dir.listFiles();
    for (int i = 0; list != null && i < list.length; i++) {
      String name = rel + list[i].getName();
      if (list[i].isDirectory()) walk(list[i], name + "/", out);
      else if (list[i].isFile()) out.put(name, list[i]);
    }
  }

  private static long room() {
    String quota = System.getProperty("melladex.peer.quota");
    if (quota == null) return World.peerRoot().getUsableSpace();
    Map<String, File> all = new TreeMap<>();
    walk(World.peerRoot(), "", all);
    long used = 0;
    for (File f : all.values()) used += f.length();
    return Math.max(0, Long.parseLong(quota) - used);
  }

  private static long farTotal() {
    String quota = System.getProperty("melladex.peer.quota");
    return quota == null ? World.peerRoot().getTotalSpace() : Long.parseLong(quota);
  }

  private static JSONObject item(Pair p, String rel, File src) throws Exception {
    return new JSONObject().put("name", src.getName()).put("src", src.getPath())
        .put("far", new File(p.to, rel).getPath()).put("size", src.length())
        .put("mtime", src.lastModified() / 1000);
  }

  private static String status(State s) throws Exception {
    JSONArray list = new JSONArray();
    long room = room(), total = farTotal();
    for (Pair p : s.pairs.values()) {
      boolean low = room < LOW || room < p.leftBytes;
      if (!low) p.warned = false;
      list.put(new JSONObject().put("id", p.id).put("from", p.from).put("dev", p.dev).put("to", p.to)
          .put("name", World.it().devices.get(p.dev).optString("name")).put("paused", p.paused)
          .put("last_ok", p.lastOk).put("state", p.state).put("left", p.left).put("done", p.done)
          .put("total", p.done + p.left).put("error", p.error).put("room", room)
          .put("far_total", total).put("space_at", System.currentTimeMillis() / 1000)
          .put("low", low).put("warned", p.warned));
    }
    return new JSONObject().put("wifi_only", s.wifiOnly).put("pairs", list).toString();
  }

  /** Sends the fresh status to the SyncListener of the world it belongs to. */
  private static void push(State s) {
    String json;
    synchronized (s) {
      if (st() != s) return;
      try {
        json = status(s);
      } catch (Exception e) {
        return;
      }
    }
    SyncListener l = World.it().syncListener;
    if (l != null) l.onSync(json);
  }

  /**
   * Asks the world's worker for a pass over every pair; starts it when none runs. The worker runs
   * while the engine does and has pairs; between passes it looks for new and changed files.
   */
  private static void kick(State s) {
    synchronized (s) {
      s.dirty = true;
      s.notifyAll();
      if (s.running) return;
      s.running = true;
    }
    Thread t = new Thread(() -> {
      while (true) {
        List<Pair> all;
        synchronized (s) {
          try {
            if (!s.dirty) s.wait(RESCAN_MS);
          } catch (InterruptedException e) {
            // looks again
          }
          if (st() != s || !World.it().started || s.pairs.isEmpty()) {
            s.running = false;
            return;
          }
          if (!s.dirty && !grown(s)) continue;
          s.dirty = false;
          all = new ArrayList<>(s.pairs.values());
        }
        for (Pair p : all) while (step(s, p)) { }
      }
    }, "sync");
    t.setDaemon(true);
    t.start();
  }

  /** Whether a pair that is on and settled has new or changed files in its source. */
  private static boolean grown(State s) {
    for (Pair p : s.pairs.values()) {
      try {
        if (!p.paused && "ok".equals(p.state) && !waiting(p).isEmpty()) return true;
      } catch (Exception e) {
        // the pass reports it
      }
    }
    return false;
  }

  /** Settles the pair's state and sends one waiting file; true while there is more to send. */
  private static boolean step(State s, Pair p) {
    File src, dst;
    String rel;
    boolean tell;
    synchronized (s) {
      if (st() != s || !World.it().started || s.pairs.get(p.id) != p) return false;
      String was = p.state;
      Map<String, File> wait = new TreeMap<>();
      try {
        wait = waiting(p);
        p.error = "";
      } catch (Exception e) {
        p.error = String.valueOf(e.getMessage());
      }
      p.left = wait.size();
      p.leftBytes = 0;
      for (File f : wait.values()) p.leftBytes += f.length();
      Map.Entry<String, File> first = wait.isEmpty() ? null : wait.entrySet().iterator().next();
      p.state = !p.error.isEmpty() ? "failed"
          : p.paused ? "paused"
          : !World.it().devices.get(p.dev).optBoolean("online") ? "offline"
          : !new File(p.to).isDirectory() ? "no-disk"
          : first == null ? "ok"
          : s.wifiOnly && !s.onWifi && !p.now ? "wait-wifi"
          : first.getValue().length() > room() ? "full" : "sending";
      if ("ok".equals(p.state)) {
        p.now = false;
        p.lastOk = System.currentTimeMillis() / 1000;
      }
      boolean sending = "sending".equals(p.state);
      if (sending ? !"sending".equals(was) : first != null) p.done = 0;
      tell = sending || !p.state.equals(was) || "ok".equals(p.state);
      rel = sending ? first.getKey() : null;
      src = sending ? first.getValue() : null;
      dst = sending ? new File(p.to, rel) : null;
    }
    if (tell) push(s);
    if (src == null) return false;
    try {
      dst.getParentFile().mkdirs();
      Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
      synchronized (s) {
        p.again.remove(rel);
        p.done++;
        p.sent.add(0, item(p, rel, src));
      }
      return true;
    } catch (Exception e) {
      synchronized (s) {
        p.state = "failed";
        p.error = String.valueOf(e.getMessage());
      }
      push(s);
      return false;
    }
  }

  static String syncAdd(String from, String dev, String to) throws Exception {
    State s = st();
    Pair p = new Pair();
    synchronized (s) {
      String at = far(dev, to).getPath();
      for (Pair o : s.pairs.values()) {
        if (o.from.equals(from) || o.dev.equals(dev) && o.to.equals(at))
          throw new Exception(from + " already syncs to " + o.to);
      }
      if (!new File(from).isDirectory()) throw new Exception("cannot read " + from);
      p.id = "s" + ++s.next;
      p.from = from;
      p.dev = dev;
      p.to = at;
      p.state = "sending";
      s.pairs.put(p.id, p);
    }
    push(s);
    kick(s);
    return p.id;
  }

  static String syncList() {
    State s = st();
    synchronized (s) {
      try {
        return status(s);
      } catch (Exception e) {
        return "{}";
      }
    }
  }

  static void syncMove(String id, String dev, String to) throws Exception {
    State s = st();
    synchronized (s) {
      Pair p = pair(s, id);
      String at = far(dev, to).getPath();
      for (Pair o : s.pairs.values()) {
        if (o != p && o.dev.equals(dev) && o.to.equals(at))
          throw new Exception(o.from + " already syncs to " + at);
      }
      p.dev = dev;
      p.to = at;
      p.again.clear();
    }
    kick(s);
  }

  static void syncPause(String id, boolean paused) throws Exception {
    State s = st();
    synchronized (s) {
      pair(s, id).paused = paused;
    }
    kick(s);
  }

  static String syncPreview(String from, String dev, String to) throws Exception {
    Pair p = new Pair();
    p.from = from;
    p.to = far(dev, to).getPath();
    long bytes = 0;
    Map<String, File> wait = waiting(p);
    for (File f : wait.values()) bytes += f.length();
    return new JSONObject().put("files", wait.size()).put("bytes", bytes).toString();
  }

  static String syncRecent(String id, long limit, boolean received) throws Exception {
    State s = st();
    synchronized (s) {
      Pair p = pair(s, id);
      JSONArray wait = new JSONArray(), sent = new JSONArray();
      for (Map.Entry<String, File> e : waiting(p).entrySet()) {
        if (wait.length() < limit) wait.put(item(p, e.getKey(), e.getValue()).put("far", ""));
      }
      for (int i = 0; i < p.sent.size() && i < limit; i++) sent.put(p.sent.get(i));
      return new JSONObject().put("wait", wait).put("sent", sent).put("count", p.sent.size()).toString();
    }
  }

  static void syncRemove(String id) throws Exception {
    State s = st();
    synchronized (s) {
      pair(s, id);
      s.pairs.remove(id);
    }
    push(s);
  }

  static void syncResync(String id) throws Exception {
    State s = st();
    synchronized (s) {
      Pair p = pair(s, id);
      Map<String, File> all = new TreeMap<>();
      walk(new File(p.from), "", all);
      p.again.addAll(all.keySet());
    }
    kick(s);
  }

  static void syncSendNow(String id) {
    State s = st();
    synchronized (s) {
      Pair p = s.pairs.get(id);
      if (p == null) return;
      p.now = true;
    }
    kick(s);
  }

  /** The phone's network moved: every pair is looked at again. */
  static void networkChanged() {
    kick(st());
  }

  static void syncSetOnWifi(boolean onWifi) {
    State s = st();
    synchronized (s) {
      s.onWifi = onWifi;
    }
    kick(s);
  }

  static void syncSetWifiOnly(boolean wifiOnly) throws Exception {
    State s = st();
    synchronized (s) {
      s.wifiOnly = wifiOnly;
    }
    push(s);
    kick(s);
  }

  static String syncUnsent(String id) throws Exception {
    State s = st();
    synchronized (s) {
      JSONArray out = new JSONArray();
      for (File f : waiting(pair(s, id)).values()) out.put(f.getPath());
      return out.toString();
    }
  }

  static void syncWarned(String id) throws Exception {
    State s = st();
    synchronized (s) {
      pair(s, id).warned = true;
    }
    push(s);
  }
}
