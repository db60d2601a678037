// Stand-in for the organisation server (a service that is not rebuilt, see ../shared/ENGINE.md):
// a plain in-memory server keeping orgs with their seats (member accounts), join requests and
// join links, and the people who hold those seats. The phone is one person; a test may act as
// another through as(). Replies are {"data": …} or {"refusal": {"status", "error"}}; each change
// calls the Watcher. console() serves a small page on this machine's loopback, whose server also
// serves the peer's files page.
package net.melladex.stand;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrgServer {
  /** The phone's person: its email as the orgs' admins see it. */
  static final String ME = "me@vendor.example";
  private static final String LINK = "https://vendor.example/join/";
  private static final String PAGE = "<!doctype html><title>console</title><h1 id=org></h1>"
      + "<script>document.getElementById('org').textContent=(window.melladex||{}).org||''</script>";
  private static HttpServer web;

  /** One org: its member accounts {email, role, tag}, requests {request_id, email, role, requested_at} and links. */
  private static final class Org {
    final String id;
    String name = "", tag = "";
    final Map<String, JSONObject> members = new LinkedHashMap<>();
    final List<JSONObject> requests = new ArrayList<>(), links = new ArrayList<>();

    Org(String id) {
      this.id = id;
    }
  }

  /** A refused call. */
  private static final class No extends Exception {
    final int status;

    No(int status, String error) {
      super(error);
      this.status = status;
    }
  }

  private interface Op {
    Object run(OrgServer s) throws Exception;
  }

  private final List<Org> orgs = new ArrayList<>();
  /** Each person's seats (account ids) and current seat. */
  private final Map<String, List<String>> seats = new LinkedHashMap<>();
  private final Map<String, String> current = new LinkedHashMap<>();
  /** Who calls: the phone, or whom a test acts as on its own thread. */
  private final ThreadLocal<String> caller = ThreadLocal.withInitial(() -> ME);
  private int next;

  private OrgServer() {}

  private static OrgServer of(World w) {
    return w.part(OrgServer.class, OrgServer::new);
  }

  /** Runs calls as another person (an email), as if from their own device; for tests. */
  public static <T> T as(String who, Callable<T> call) throws Exception {
    OrgServer s = of(World.it());
    s.caller.set(who);
    try {
      return call.call();
    } finally {
      s.caller.remove();
    }
  }

  /** One call: its data or its refusal; a change tells the Watcher, outside the lock. */
  private static String reply(boolean change, Op op) throws Exception {
    World w = World.it();
    OrgServer s = of(w);
    String out;
    try {
      synchronized (s) {
        Object data = op.run(s);
        out = new JSONObject().put("data", data == null ? JSONObject.NULL : data).toString();
      }
    } catch (No no) {
      return new JSONObject().put("refusal",
          new JSONObject().put("status", no.status).put("error", no.getMessage())).toString();
    }
    if (change) w.changed();
    return out;
  }

  private String id(String kind) {
    return kind + "-" + ++next;
  }

  /** A person's seats; someone first seen gets an org of their own, as after signing up. */
  private List<String> seatsOf(String who) throws Exception {
    List<String> mine = seats.get(who);
    if (mine == null) {
      seats.put(who, mine = new ArrayList<>());
      Org own = new Org(id("org"));
      orgs.add(own);
      current.put(who, seat(own, who, "admin"));
    }
    return mine;
  }

  private String seat(Org org, String who, String role) throws Exception {
    String account = id("acct");
    org.members.put(account, new JSONObject().put("email", who)
        .put("role", role).put("tag", who.replaceAll("@.*", "")));
    seatsOf(who).add(account);
    return account;
  }

  private Org orgOf(String account) {
    for (Org o : orgs) if (o.members.containsKey(account)) return o;
    return null;
  }

  private String here() throws Exception {
    seatsOf(caller.get());
    return current.get(caller.get());
  }

  /** The caller's current org, which the caller must run. */
  private Org admin() throws Exception {
    String account = here();
    Org o = orgOf(account);
    if (!"admin".equals(o.members.get(account).optString("role"))) throw new No(403, "admins only");
    return o;
  }

  /** The live link a join link names. */
  private Object[] link(String link) throws No {
    String token = link.substring(link.lastIndexOf('/') + 1);
    for (Org o : orgs) {
      for (JSONObject l : o.links) {
        if (l.optString("token").equals(token)
            && OffsetDateTime.parse(l.optString("expires_at")).isAfter(OffsetDateTime.now())) {
          return new Object[] {o, l};
        }
      }
    }
    throw new No(404, "no such link");
  }

  private static void tagShape(String tag) throws No {
    if (!tag.matches("[a-z0-9-]{1,32}")) throw new No(400, "a tag is lowercase letters, digits and -");
  }

  static String peekJoin(String link) throws Exception {
    return reply(false, s -> new JSONObject().put("name", ((Org) s.link(link)[0]).name));
  }

  static String joinOrg(String link) throws Exception {
    return reply(true, s -> {
      Object[] found = s.link(link);
      Org o = (Org) found[0];
      String who = s.caller.get();
      for (String a : s.seatsOf(who)) if (o.members.containsKey(a)) throw new No(409, "already a member");
      for (JSONObject r : o.requests) if (r.optString("email").equals(who)) throw new No(409, "already asked");
      o.requests.add(new JSONObject().put("request_id", s.id("req")).put("email", who)
          .put("role", ((JSONObject) found[1]).optString("role"))
          .put("requested_at", OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString()));
      return null;
    });
  }

  static String joinRequests() throws Exception {
    return reply(false, s -> new JSONArray(s.admin().requests));
  }

  static String answerJoin(String id, boolean approve) throws Exception {
    return reply(true, s -> {
      Org o = s.admin();
      for (JSONObject r : o.requests) {
        if (!r.optString("request_id").equals(id)) continue;
        o.requests.remove(r);
        if (approve) s.seat(o, r.optString("email"), r.optString("role"));
        return null;
      }
      throw new No(404, "no such request");
    });
  }

  static String createJoinLink(String name, String role) throws Exception {
    return reply(true, s -> {
      Org o = s.admin();
      if (!name.isEmpty()) o.name = name;
      if (o.name.isEmpty()) throw new No(409, "name the organisation first");
      if (!role.equals("member") && !role.equals("admin")) throw new No(400, "no such role");
      String token = UUID.randomUUID().toString().replace("-", "");
      JSONObject l = new JSONObject().put("link_id", s.id("link")).put("token", token).put("role", role)
          .put("expires_at", OffsetDateTime.now(ZoneOffset.UTC).withNano(0).plusDays(7).toString());
      o.links.add(l);
      return new JSONObject().put("link", LINK + token).put("role", role)
          .put("expires_at", l.optString("expires_at"));
    });
  }

  static String joinLinks() throws Exception {
    return reply(false, s -> {
      JSONArray out = new JSONArray();
      for (JSONObject l : s.admin().links) out.put(new JSONObject(l, new String[] {"link_id", "role", "expires_at"}));
      return out;
    });
  }

  static String revokeJoinLink(String id) throws Exception {
    return reply(true, s -> {
      if (!s.admin().links.removeIf(l -> l.optString("link_id").equals(id))) throw new No(404, "no such link");
      return null;
    });
  }

  /** A PNG of the link as a QR code (drawn with zxing). */
  static byte[] joinLinkQR(String link) {
    try {
      com.google.zxing.common.BitMatrix dark = new com.google.zxing.qrcode.QRCodeWriter()
          .encode(link, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
      int side = dark.getWidth();
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(side, side, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
      for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) img.setRGB(x, y, dark.get(x, y) ? 0 : 0xFFFFFF);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(img, "png", png);
      return png.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static String useOrg(String account) throws Exception {
    return reply(true, s -> {
      if (!s.seatsOf(s.caller.get()).contains(account)) throw new No(404, "no such seat");
      s.current.put(s.caller.get(), account);
      return null;
    });
  }

  static String updateOrg(String name, String tag) throws Exception {
    return reply(true, s -> {
      Org o = s.admin();
      if (!tag.isEmpty()) {
        tagShape(tag);
        for (Org other : s.orgs) if (other != o && other.tag.equals(tag)) throw new No(409, "another organisation has that tag");
        o.tag = tag;
      }
      if (!name.isEmpty()) o.name = name;
      return new JSONObject().put("name", o.name).put("tag", o.tag);
    });
  }

  static String setMyTag(String tag) throws Exception {
    return reply(true, s -> {
      tagShape(tag);
      String account = s.here();
      Map<String, JSONObject> members = s.orgOf(account).members;
      for (Map.Entry<String, JSONObject> m : members.entrySet()) {
        if (!m.getKey().equals(account) && m.getValue().optString("tag").equals(tag)) throw new No(409, "that tag is taken");
      }
      members.get(account).put("tag", tag);
      return null;
    });
  }

  /** The org's console: a page on this machine's loopback and the script that signs it in. */
  static String console() throws Exception {
    return reply(false, s -> {
      Org o = s.admin();
      String origin = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
      return new JSONObject().put("url", origin + "/console/" + o.id).put("origin", origin)
          .put("seed", "window.melladex=" + new JSONObject().put("org", o.name)
              .put("account", s.here()).put("key", UUID.randomUUID().toString()) + ";");
    });
  }

  /** The loopback server of the console page and the peer's files page, started once, on a daemon thread. */
  static synchronized int port() throws Exception {
    if (web == null) {
      HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      h.createContext("/", x -> Web.html(x, PAGE));
      h.createContext(Web.FILES, Web::page);
      // The dispatcher thread takes its daemon flag from the thread that starts it.
      Thread start = new Thread(h::start);
      start.setDaemon(true);
      start.start();
      start.join();
      web = h;
    }
    return web.getAddress().getPort();
  }

  /** Adds orgs to state(): the phone's seats, its pending ones, its tag and its org's requests. */
  static void state(JSONObject state) throws Exception {
    OrgServer s = of(World.it());
    synchronized (s) {
      s.seatsOf(ME);
      String account = s.current.get(ME);
      Org here = s.orgOf(account);
      JSONObject me = here.members.get(account);
      JSONArray seats = new JSONArray(), pending = new JSONArray();
      for (String a : s.seats.get(ME)) {
        Org o = s.orgOf(a);
        seats.put(new JSONObject().put("account_id", a).put("name", o.name)
            .put("role", o.members.get(a).optString("role")).put("tag", o.tag));
      }
      for (Org o : s.orgs) {
        for (JSONObject r : o.requests) {
          if (r.optString("email").equals(ME)) {
            pending.put(new JSONObject().put("account_id", "").put("name", o.name)
                .put("role", r.optString("role")).put("tag", o.tag));
          }
        }
      }
      state.put("orgs", new JSONObject().put("current", account).put("tag", me.optString("tag"))
          .put("requests", "admin".equals(me.optString("role")) ? here.requests.size() : 0)
          .put("seats", seats).put("pending", pending));
    }
  }
}
