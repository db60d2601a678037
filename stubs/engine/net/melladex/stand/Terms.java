// Stand-in for the app's native engine: Terms, the terminal sessions of a device. The peer's
// sessions run a real `sh` on this machine, one process a session, in World.peerRoot(). The stand-in
// plays the terminal in front of each shell: it echoes and edits the line being typed (arrows move
// in it or walk the typed lines, Tab completes a file name, Esc or Ctrl-U drop it, Ctrl-C
// interrupts, Ctrl-D on an empty line ends the shell), hands finished lines to the shell's input
// and keeps its output as plain lines (escape sequences stripped; OSC 52 sets the phone's
// clipboard). Frames go out as `sess` pushes while a session is watched. This phone ("local") has
// no sessions.
package net.melladex.stand;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.melladex.mobile.*;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Terms {
  private static Terms cur;

  private final World world;
  private final Map<String, Sess> sessions = new LinkedHashMap<>();
  private final Set<String> watched = new LinkedHashSet<>();
  private final List<String> typed = new ArrayList<>();
  private int next;
  private boolean stopped;

  private Terms(World world) {
    this.world = world;
  }

  /** The sessions of the current world; a new world ends the shells of the last one. */
  private static synchronized Terms it() {
    if (cur == null || cur.world != World.it()) {
      if (cur != null) cur.stop();
      cur = new Terms(World.it());
    }
    return cur;
  }

  /** Ends every shell this stand-in started, and waits for them. */
  public static synchronized void stopAll() {
    if (cur != null) cur.stop();
    cur = null;
  }

  /** The peer is lost (false) or found again (true): its device state changes and listeners hear it. */
  public static void peerOnline(boolean on) throws Exception {
    World w = World.it();
    synchronized (w) {
      w.device(World.PEER).put("online", on).put("status", on ? "lan" : "failed")
          .put("status_label", on ? "LAN" : "").put("short_label", on ? "LAN" : "");
    }
    w.changed();
    SessListener l = w.sessListener;
    if (l == null) return;
    if (on) l.push(World.PEER, "sessBack", "{}");
    else l.down(World.PEER, "lost");
  }

  private void stop() {
    List<Sess> all;
    synchronized (this) {
      stopped = true;
      all = new ArrayList<>(sessions.values());
    }
    for (Sess s : all) s.kill();
  }

  static String sessCall(String peer, String method, String json) throws Exception {
    JSONArray a = new JSONArray(json);
    if (!reach(peer)) {
      if (method.equals("sess.list") || method.equals("sess.history")) return "[]";
      throw new Exception("this phone has no terminal sessions");
    }
    Terms t = it();
    switch (method) {
      case "sess.list": {
        JSONArray out = new JSONArray();
        for (Sess s : t.all()) {
          out.put(new JSONObject().put("id", s.id).put("name", s.name()).put("alive", s.alive)
              .put("dir", s.dir()));
        }
        return out.toString();
      }
      case "sess.open": {
        JSONObject size = a.optJSONObject(0);
        Sess s;
        synchronized (t) {
          t.next++;
          s = t.new Sess("s" + t.next, "sh " + t.next);
          t.sessions.put(s.id, s);
        }
        if (size != null) s.resize(size.optInt("cols", 80), size.optInt("rows", 24));
        s.start();
        synchronized (t) {
          if (t.stopped) s.kill(); // the world ended meanwhile
        }
        return new JSONObject().put("id", s.id).put("name", s.name()).toString();
      }
      case "sess.watch": {
        JSONArray specs = a.getJSONArray(0), out = new JSONArray();
        List<Sess> want = new ArrayList<>();
        for (int i = 0; i < specs.length(); i++) {
          JSONObject w = specs.getJSONObject(i);
          Sess s = t.get(w.getString("sid"));
          s.resize(w.optInt("cols", 80), w.optInt("rows", 24));
          want.add(s);
        }
        synchronized (t) {
          t.watched.clear();
          for (Sess s : want) t.watched.add(s.id);
        }
        for (Sess s : want) out.put(s.message(true));
        return out.toString();
      }
      case "sess.scrollback":
        return t.get(a.getString(0)).scrollback(a.getInt(1)).toString();
      case "sess.history": {
        JSONArray out = new JSONArray();
        synchronized (t) {
          for (int i = t.typed.size() - 1; i >= 0; i--) out.put(t.typed.get(i));
        }
        return out.toString();
      }
      case "sess.close": {
        Sess s = t.get(a.getString(0));
        synchronized (t) {
          t.sessions.remove(s.id);
          t.watched.remove(s.id);
        }
        s.kill();
        return "{}";
      }
      case "sess.rename": {
        Sess s = t.get(a.getString(0));
        String name = a.getString(1).trim();
        if (name.isEmpty()) throw new Exception("a session needs a name");
        s.rename(name);
        t.push("sessInfo", new JSONObject().put("i", new JSONObject().put("id", s.id).put("name", name)));
        return "{}";
      }
      default:
        throw new Exception("unknown session call " + method);
    }
  }

  /** Stops streaming the device's sessions to this phone; the shells go on. */
  static void sessDrop(String peer) {
    if (World.PEER.equals(peer)) {
      Terms t = it();
      synchronized (t) { t.watched.clear(); }
    }
  }

  /** A knock wakes the path to a device. The stand-in's peer is found only when a test says so. */
  static void sessKnock(String peer) {
  }

  static void sessSend(String peer, String type, String json) throws Exception {
    JSONArray a = new JSONArray(json);
    if (!reach(peer)) throw new Exception("this phone has no terminal sessions");
    Sess s = it().get(a.getString(0));
    if (!s.alive) throw new Exception("the session has ended");
    switch (type) {
      case "sess.key":
      case "sess.paste":
        s.type(a.getString(1));
        break;
      case "sess.keypress":
        s.key(a.getJSONObject(1));
        break;
      case "sess.mouse":
        break; // sh asks for no mouse reports
      default:
        throw new Exception("unknown session input " + type);
    }
  }

  /** Mobile.sessOverlay: the overlay's lines for a lost or connecting device, "" for "". */
  static String overlay(String state) {
    switch (state) {
      case "lost": return World.text("term.lost") + "\n" + World.text("term.lost_enter");
      case "connecting": return World.text("term.connecting") + "\n" + World.text("term.connecting_wait");
      default: return "";
    }
  }

  /** Whether the device runs sessions (only the peer); a lost peer throws. */
  private static boolean reach(String peer) throws Exception {
    JSONObject d = World.it().device("local".equals(peer) ? World.SELF : peer);
    if (d.optBoolean("self")) return false;
    if (!d.optBoolean("online")) throw new Exception(d.optString("name") + " is offline");
    return true;
  }

  private synchronized List<Sess> all() {
    return new ArrayList<>(sessions.values());
  }

  private synchronized Sess get(String sid) throws Exception {
    Sess s = sessions.get(sid);
    if (s == null) throw new Exception("no such session: " + sid);
    return s;
  }

  private void typed(String line) {
    synchronized (this) {
      typed.remove(line);
      typed.add(line);
    }
  }

  /** Pushes to the listener, while the peer is reachable. */
  private void push(String kind, JSONObject m) {
    SessListener l = world.sessListener;
    JSONObject d = world.devices.get(World.PEER);
    if (l != null && d.optBoolean("online")) l.push(World.PEER, kind, m.toString());
  }

  /** One shell and the terminal screen in front of it. */
  private final class Sess {
    final String id;
    private String name;
    volatile boolean alive = true;
    private volatile Process p;
    private Writer in;
    private final List<String> done = new ArrayList<>(); // finished lines, oldest first
    private final StringBuilder out = new StringBuilder(), edit = new StringBuilder();
    private final List<String> mine = new ArrayList<>(); // lines typed here, for the arrows
    private int pos, back, cols = 80, rows = 24, gen, dropped, esc;
    private boolean cr;
    private volatile boolean busy; // busy: a line went to the shell and no prompt came back yet
    private final CountDownLatch up = new CountDownLatch(1);
    private final StringBuilder osc = new StringBuilder();

    Sess(String id, String name) {
      this.id = id;
      this.name = name;
    }

    synchronized String name() { return name; }

    synchronized void rename(String to) { name = to; }

    void start() throws Exception {
      ProcessBuilder b = new ProcessBuilder("sh", "+m", "-i").directory(World.peerRoot())
          .redirectErrorStream(true);
      b.environment().put("PS1", "$ ");
      b.environment().put("TERM", "dumb");
      p = b.start();
      in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
      Thread r = new Thread(this::read, "sess-" + id);
      r.setDaemon(true);
      r.start();
      up.await(10, TimeUnit.SECONDS); // the first prompt
    }

    /** The shell's own folder, read off /proc where there is one. */
    String dir() {
      try {
        return p.isAlive() ? Paths.get("/proc", "" + p.pid(), "cwd").toRealPath().toString()
            : World.peerRoot().getPath();
      } catch (Exception e) {
        return World.peerRoot().getPath();
      }
    }

    void kill() {
      if (p == null) return;
      p.descendants().forEach(ProcessHandle::destroyForcibly);
      p.destroyForcibly();
      try { p.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void read() {
      char[] buf = new char[4096];
      try (Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
        for (int n; (n = r.read(buf)) > 0; ) {
          List<String> clips = new ArrayList<>();
          synchronized (this) {
            for (int i = 0; i < n; i++) take(buf[i], clips);
            if (out.toString().equals("$ ")) busy = false;
          }
          up.countDown();
          for (String c : clips) push("sessClip", new JSONObject().put("sid", id).put("text", c));
          frame();
        }
      } catch (Exception e) {
        // the shell went away
      }
      alive = false;
      up.countDown();
      try {
        push("sessGone", new JSONObject().put("sid", id));
      } catch (Exception e) {
        // not reachable
      }
    }

    /** One character of the shell's output. */
    private void take(char c, List<String> clips) {
      if (esc == 1) { // after ESC
        esc = c == '[' ? 2 : c == ']' ? 3 : 0;
        osc.setLength(0);
      } else if (esc == 2) { // CSI: up to a final byte
        if (c >= 0x40 && c <= 0x7e) esc = 0;
      } else if (esc == 3 || esc == 4) { // OSC: up to BEL or ESC \
        if (c == 7 || (esc == 4 && c == '\\')) {
          esc = 0;
          String s = osc.toString();
          if (s.startsWith("52;")) {
            try {
              clips.add(new String(Base64.getDecoder().decode(s.substring(s.indexOf(';', 3) + 1)),
                  StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
              // "?" asks for the clipboard; nothing to set
            }
          }
        } else if (c == 27) esc = 4;
        else osc.append(c);
      } else if (c == 27) esc = 1;
      else if (c == '\n') { line(out.toString()); out.setLength(0); cr = false; }
      else if (c == '\r') cr = true;
      else if (c == '\b') { if (out.length() > 0) out.setLength(out.length() - 1); }
      else if (c == '\t') { do out.append(' '); while (out.length() % 8 != 0); }
      else if (c >= 0x20 && c != 0x7f) {
        if (cr) { out.setLength(0); cr = false; }
        out.append(c);
      }
    }

    /** A finished line; the oldest are let go past 2000. */
    private void line(String s) {
      done.add(s);
      if (done.size() > 2000) dropped += rowsOf(done.remove(0)).size();
    }

    private List<String> rowsOf(String s) {
      List<String> r = new ArrayList<>();
      for (int i = 0; i < s.length() || r.isEmpty(); i += cols) r.add(s.substring(i, Math.min(s.length(), i + cols)));
      return r;
    }

    synchronized void resize(int c, int r) {
      if (c <= 0 || r <= 0 || (c == cols && r == rows)) return;
      cols = c;
      rows = r;
      gen++;
      dropped = 0;
    }

    /** Every row, oldest first, with whether it continues the row before; and the cursor's row. */
    private int all(List<JSONObject> lines) {
      for (String s : done) add(lines, s);
      int at = lines.size(), cpos = out.length() + pos;
      add(lines, out.toString() + edit);
      while (lines.size() <= at + cpos / cols) lines.add(row("", true));
      return at + cpos / cols;
    }

    private void add(List<JSONObject> lines, String s) {
      List<String> r = rowsOf(s);
      for (int i = 0; i < r.size(); i++) lines.add(row(r.get(i), i > 0));
    }

    private JSONObject row(String t, boolean wrapped) {
      JSONArray spans = new JSONArray();
      try {
        if (!t.isEmpty()) spans.put(new JSONObject().put("t", t).put("w", t.codePointCount(0, t.length())));
        return new JSONObject().put("s", spans).put("w", wrapped);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    /** The `sess` message: the screen, and with info the name and whether the shell lives. */
    synchronized JSONObject message(boolean info) throws Exception {
      List<JSONObject> lines = new ArrayList<>();
      int cy = all(lines), top = Math.max(0, lines.size() - rows);
      JSONArray grid = new JSONArray();
      for (int i = top; i < top + rows; i++) grid.put(i < lines.size() ? lines.get(i) : row("", false));
      JSONObject f = new JSONObject().put("l", grid).put("x", (out.length() + pos) % cols)
          .put("y", cy - top).put("v", true).put("alt", false).put("g", gen).put("b", dropped + top)
          .put("mo", false);
      JSONObject m = new JSONObject().put("sid", id).put("f", f);
      if (info) m.put("i", new JSONObject().put("id", id).put("name", name).put("alive", alive));
      return m;
    }

    /** The n rows just above the screen. */
    synchronized JSONObject scrollback(int n) throws Exception {
      List<JSONObject> lines = new ArrayList<>();
      all(lines);
      int top = Math.max(0, lines.size() - rows), from = Math.max(0, top - n);
      JSONArray l = new JSONArray();
      for (int i = from; i < top; i++) l.put(lines.get(i));
      return new JSONObject().put("l", l).put("b", dropped + from).put("top", from == 0 && dropped == 0)
          .put("back", n);
    }

    /** Pushes the screen while it is watched; under the lock, so frames go out in the order they are made. */
    synchronized void frame() throws Exception {
      boolean w;
      synchronized (Terms.this) { w = watched.contains(id); }
      if (w) push("sess", message(false));
    }

    /** Typed or pasted text: each newline ends a line. */
    void type(String s) throws Exception {
      synchronized (this) {
        for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c == '\n' || c == '\r') {
            if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
            enter();
          } else if (c >= 0x20 || c == '\t') edit.insert(pos++, c);
        }
      }
      frame();
    }

    void key(JSONObject k) throws Exception {
      String name = k.getString("k");
      if (k.optBoolean("a")) return;
      boolean stop = false;
      synchronized (this) {
        if (k.optBoolean("c") && name.length() == 1) stop = ctrl(name.toLowerCase());
        else switch (name) {
          case "Enter": enter(); break;
          case "Backspace": if (pos > 0) edit.deleteCharAt(--pos); break;
          case "Delete": if (pos < edit.length()) edit.deleteCharAt(pos); break;
          case "ArrowLeft": pos = Math.max(0, pos - 1); break;
          case "ArrowRight": pos = Math.min(edit.length(), pos + 1); break;
          case "Home": pos = 0; break;
          case "End": pos = edit.length(); break;
          case "Escape": edit.setLength(0); pos = 0; break;
          case "ArrowUp": recall(Math.min(mine.size(), back + 1)); break;
          case "ArrowDown": recall(Math.max(0, back - 1)); break;
          case "Tab": if (!k.optBoolean("s")) complete(); break;
          default:
            if (name.codePointCount(0, name.length()) == 1) { edit.insert(pos, name); pos += name.length(); }
        }
      }
      frame();
      if (stop) interrupt();
    }

    /** Ctrl and a letter; true when the command that runs is to be interrupted. */
    private boolean ctrl(String c) throws Exception {
      switch (c) {
        case "c": // an interrupt for the command that runs, or a fresh prompt
          line(out + edit.toString() + "^C");
          out.setLength(0);
          edit.setLength(0);
          pos = 0;
          if (!busy) write("\n");
          return busy;
        case "u": edit.setLength(0); pos = 0; break;
        case "d": if (edit.length() == 0) in.close(); break;
        default: break;
      }
      return false;
    }

    /** Interrupts the shell's command, once it has started (within 5 s). */
    private void interrupt() throws Exception {
      for (long end = System.currentTimeMillis() + 5000; busy && System.currentTimeMillis() < end; Thread.sleep(10)) {
        StringBuilder pids = new StringBuilder();
        p.children().forEach(h -> pids.append(' ').append(h.pid()));
        if (pids.length() > 0) { // sh's own kill: SIGINT, as a terminal's Ctrl-C sends
          new ProcessBuilder("sh", "-c", "kill -INT" + pids).start().waitFor(5, TimeUnit.SECONDS);
          return;
        }
      }
    }

    private void enter() throws Exception {
      String s = edit.toString();
      line(out + s);
      out.setLength(0);
      edit.setLength(0);
      pos = 0;
      back = 0;
      busy = true;
      if (!s.isBlank()) {
        mine.remove(s);
        mine.add(s);
        typed(s);
      }
      write(s + "\n");
    }

    private void write(String s) throws Exception {
      try {
        in.write(s);
        in.flush();
      } catch (java.io.IOException e) {
        throw new Exception("the session has ended");
      }
    }

    /** The n-th line typed here, counting back from the newest; 0 is an empty line. */
    private void recall(int n) {
      back = n;
      edit.setLength(0);
      if (n > 0) edit.append(mine.get(mine.size() - n));
      pos = edit.length();
    }

    /** Completes the file name before the cursor, in the shell's folder: a single match whole. */
    private void complete() {
      int from = edit.lastIndexOf(" ", pos - 1) + 1;
      String word = edit.substring(from, pos);
      int slash = word.lastIndexOf('/') + 1;
      File folder = new File(dir(), word.substring(0, slash));
      String stem = word.substring(slash), common = null, one = null;
      String[] names = folder.list();
      for (String f : names == null ? new String[0] : names) {
        if (!f.startsWith(stem)) continue;
        one = common == null ? f : null;
        int i = 0;
        while (common != null && i < common.length() && i < f.length() && common.charAt(i) == f.charAt(i)) i++;
        common = common == null ? f : common.substring(0, i);
      }
      if (common == null) return;
      String add = common.substring(stem.length())
          + (one == null ? "" : new File(folder, one).isDirectory() ? "/" : " ");
      edit.insert(pos, add);
      pos += add.length();
    }
  }
}
