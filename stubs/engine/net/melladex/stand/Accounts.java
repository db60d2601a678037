// Stand-in for the app's native engine: Accounts. The sign-in service (accounts with their
// passwords, Google sign-in) is not rebuilt: a plain in-memory book of what it is told. Google
// sign-in opens a one-shot page on 127.0.0.1 that finishes the flow when the browser visits it.
// Also the phone's settings switches, each written into World.settings.
package net.melladex.stand;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
  private Accounts() {}

  /** The account this phone is signed in to at the start of a fresh world, and its password. */
  static final String FIRST = "me@example.com", FIRST_PASSWORD = "first-password";

  /** What the sign-in service and this phone keep, for one World. */
  private static final class Book {
    final World world = World.it();
    String current = FIRST;
    /** The service's accounts and their passwords (none for a Google account). */
    final Map<String, String> known = new HashMap<>(Map.of(FIRST, FIRST_PASSWORD));
    /** The other accounts saved on this phone, with this phone's name in each. */
    final Map<String, String> saved = new LinkedHashMap<>();
    JSONObject google;
    long flows;
  }

  private static Book book() {
    return World.it().part(Book.class, Book::new);
  }

  private static String selfName() {
    synchronized (World.it()) {
      return World.it().devices.get(World.SELF).optString("name");
    }
  }

  static String addAccount(String email, String password) throws Exception {
    Book b = book();
    String name = selfName();
    synchronized (b) {
      if (!email.contains("@")) return "bad_email";
      if (email.equals(b.current)) return "current";
      String kept = b.known.putIfAbsent(email, password);
      if (kept != null && !kept.equals(password)) return "wrong_password";
      b.saved.put(email, name);
    }
    Diag.log("account| saved " + email);
    World.it().changed();
    return "ok";
  }

  /**
   * What the sign-in service sees of this phone: it runs on this machine, so the loopback address;
   * the same through an exit device, which is this machine too.
   */
  static String addresses() throws Exception {
    String seen = InetAddress.getLoopbackAddress().getHostAddress();
    World w = World.it();
    synchronized (w) {
      boolean on = w.settings.optBoolean("exit_on");
      String exit = w.settings.optString("exit_device");
      JSONObject d = w.devices.get(exit);
      return new JSONObject().put("direct", seen).put("exit", on ? seen : "")
          .put("exit_device", d == null ? exit : d.optString("name")).put("exit_on", on).toString();
    }
  }

  static String addAccountGoogle() throws Exception {
    Book b = book();
    long flow;
    synchronized (b) {
      flow = ++b.flows;
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      String email = "google" + flow + "@example.com", name = selfName();
      try {
        synchronized (b) {
          b.saved.put(email, name);
          b.google = new JSONObject().put("flow", flow).put("result", "ok").put("email", email);
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      Diag.log("account| google saved " + email);
      b.world.changed();
      byte[] page = "Signed in. Go back to the app.".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, page.length);
      ex.getResponseBody().write(page);
      ex.close();
      new Thread(() -> server.stop(0)).start();
    });
    server.start();
    // A flow nobody finishes ends after two minutes.
    Thread end = new Thread(() -> {
      try { Thread.sleep(120_000); } catch (InterruptedException ignored) { }
      server.stop(0);
    });
    end.setDaemon(true);
    end.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/google?flow=" + flow;
    return new JSONObject().put("result", "ok").put("url", url).put("email", "").put("flow", flow).toString();
  }

  private static String refusal(int status, String error) throws Exception {
    return new JSONObject().put("refusal", new JSONObject().put("status", status).put("error", error)).toString();
  }

  static String changePassword(String current, String next, boolean endOthers) throws Exception {
    Book b = book();
    synchronized (b) {
      String kept = b.known.get(b.current);
      if (kept == null) return refusal(409, "this account has no password");
      if (!kept.equals(current)) return refusal(403, "wrong password");
      if (next.codePointCount(0, next.length()) < 8) return refusal(400, "password too short");
      b.known.put(b.current, next);
    }
    Diag.log("account| password changed" + (endOthers ? ", other sign-ins ended" : ""));
    return new JSONObject().put("data", new JSONObject().put("ended_others", endOthers)).toString();
  }

  static void forgetAccount(String email) throws Exception {
    Book b = book();
    synchronized (b) {
      if (b.saved.remove(email) == null) throw new Exception("no saved account " + email);
    }
    Diag.log("account| forgot " + email);
    World.it().changed();
  }

  static void setAllFilesAccess(boolean granted) {
    try {
      set("all_files", granted);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static void setKillSwitch(boolean enabled) throws Exception {
    set("kill_switch", enabled);
  }

  static void setLanguage(String code) throws Exception {
    World w = World.it();
    boolean known = false;
    synchronized (w) {
      JSONArray list = w.settings.getJSONArray("languages");
      for (int i = 0; i < list.length(); i++) known |= code.equals(list.getJSONObject(i).optString("code"));
    }
    if (!known) throw new Exception("no such language: " + code);
    set("language", code);
  }

  static void setOfferExit(boolean enabled) throws Exception {
    set("offer_exit", enabled);
  }

  /** Writes one setting; a change is logged and tells the Watcher. Answers whether it changed. */
  static boolean set(String key, Object value) throws Exception {
    World w = World.it();
    synchronized (w) {
      if (value.equals(w.settings.opt(key))) return false;
      w.settings.put(key, value);
    }
    Diag.log("settings| " + key + " " + value);
    w.changed();
    return true;
  }

  static void useAccount(String email) throws Exception {
    Book b = book();
    String name = selfName();
    synchronized (b) {
      if (b.saved.remove(email) == null) throw new Exception("no saved account " + email);
      b.saved.put(b.current, name);
      b.current = email;
    }
    Diag.log("account| now " + email);
    World.it().changed();
  }

  /** Adds email, auth, accounts and google to state(). */
  static void state(JSONObject s) throws Exception {
    Book b = book();
    synchronized (b) {
      JSONArray list = new JSONArray();
      for (Map.Entry<String, String> a : b.saved.entrySet()) {
        list.put(new JSONObject().put("email", a.getKey()).put("device_name", a.getValue()));
      }
      s.put("email", b.current).put("auth", "ok").put("accounts", list);
      if (b.google != null) s.put("google", b.google);
    }
  }
}
