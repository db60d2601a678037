// Stand-in for the app's native engine: Web. The browser's status (with the local proxy's port),
// its status icon as a plain placeholder PNG, and downloads fetched for real with java.net.http into
// the folder the app names; a paused download keeps its partial file and resumes with a Range. The
// peer's files page: its folder as plain web pages on the loopback server, with an upload form.
package net.melladex.stand;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.melladex.mobile.*;

import org.json.JSONObject;

final class Web {
  /** The port the engine's local web proxy is configured on: the binding's. */
  static final int PROXY_PORT = (int) Mobile.ProxyPort;
  /** Where the loopback server serves the peer's files page. */
  static final String FILES = "/files/";

  private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
      .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
  /** Why the download in flight must end ("paused" or "cancelled"), and its body. */
  private static volatile String stop;
  private static volatile InputStream body;

  private Web() {}

  static void cancelDownload() {
    halt("cancelled");
  }

  static void pauseDownload() {
    halt("paused");
  }

  /** Closing the body ends the exchange and wakes the read that waits on it. */
  private static void halt(String why) {
    stop = why;
    try (InputStream in = body) {
      // closed
    } catch (Exception ignored) {
      // already gone
    }
  }

  /** Fetches url into dir, as name (or the URL's last segment); returns the saved name. */
  static String download(String url, String dir, String name, Progress progress) throws Exception {
    stop = null;
    name = nameFor(url, name);
    File part = new File(dir, name + ".part");
    new File(dir).mkdirs();
    long have = part.length();
    HttpRequest.Builder ask = HttpRequest.newBuilder(URI.create(url));
    if (have > 0) ask.header("Range", "bytes=" + have + "-");
    try {
      HttpResponse<InputStream> r = http.send(ask.build(), HttpResponse.BodyHandlers.ofInputStream());
      body = r.body();
      if (stop != null) body.close();
      if (r.statusCode() >= 400) throw new Exception("HTTP " + r.statusCode());
      boolean append = have > 0 && r.statusCode() == 206;
      if (!append) have = 0;
      long len = r.headers().firstValueAsLong("content-length").orElse(-1);
      long total = len < 0 ? -1 : have + len;
      try (InputStream in = body; OutputStream out = new FileOutputStream(part, append)) {
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) {
          out.write(buf, 0, n);
          have += n;
          progress.onProgress(have, total, have + " / " + (total < 0 ? "?" : total) + " B");
        }
      }
      if (stop != null) throw new Exception("download " + stop);
      File to = free(dir, name);
      if (!part.renameTo(to)) throw new Exception("cannot save " + to);
      return to.getName();
    } catch (Exception e) {
      if ("cancelled".equals(stop)) part.delete();
      throw stop != null ? new Exception("download " + stop) : e;
    } finally {
      body = null;
    }
  }

  /** Drops what a paused download left behind. */
  static void dropDownload(String url, String dir, String name) throws Exception {
    new File(dir, nameFor(url, name) + ".part").delete();
  }

  private static String nameFor(String url, String name) {
    if (name != null && !name.isEmpty()) return name;
    String path = url.replaceAll("[?#].*", "");
    String last = path.substring(path.lastIndexOf('/') + 1);
    return last.isEmpty() ? "download" : last;
  }

  /** dir/name, or while that is taken, the first free "name (i)" with the extension kept. */
  private static File free(String dir, String name) {
    int dot = name.lastIndexOf('.');
    String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
    File to = new File(dir, name);
    for (int i = 1; to.exists(); i++) to = new File(dir, stem + " (" + i + ")" + ext);
    return to;
  }

  static String status() {
    try {
      return new JSONObject().put("state", World.it().started ? "running" : "stopped")
          .put("device_id", World.SELF).put("error", "").put("proxy_port", PROXY_PORT).toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A square of the icon's width: amber while loading, green through an online exit, else grey. */
  static StatusMark statusIcon(long width, long frame, boolean loading) throws Exception {
    JSONObject s = World.it().settings;
    boolean online = false;
    for (JSONObject d : World.it().devices.values()) {
      online |= s.optBoolean("exit_on") && d.optString("name").equals(s.optString("exit_device")) && d.optBoolean("online");
    }
    Color c = loading ? new Color(0xF0A020) : online ? new Color(0x30B050) : Color.GRAY;
    int side = (int) Math.max(1, Math.min(width, 256));
    BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) img.setRGB(x, y, c.getRGB());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    StatusMark mark = new StatusMark();
    mark.setPNG(png.toByteArray());
    return mark;
  }

  /**
   * The peer's files page: a folder of World.peerRoot() lists a link to each subfolder and file,
   * with a form that uploads files into it; a file comes with its bytes, type and length.
   */
  static void page(HttpExchange x) throws IOException {
    try {
      File root = World.peerRoot().getCanonicalFile();
      File f = new File(root, x.getRequestURI().getPath().substring(FILES.length())).getCanonicalFile();
      if (!f.toPath().startsWith(root.toPath()) || !f.exists()) {
        x.sendResponseHeaders(404, -1);
      } else if (f.isFile()) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        x.sendResponseHeaders(200, f.length());
        try (OutputStream out = x.getResponseBody()) { java.nio.file.Files.copy(f.toPath(), out); }
      } else if ("POST".equals(x.getRequestMethod())) {
        upload(x, f);
        x.getResponseHeaders().set("Location", x.getRequestURI().getPath());
        x.sendResponseHeaders(303, -1);
      } else {
        StringBuilder b = new StringBuilder("<!doctype html><meta charset=utf-8><title>")
            .append(html(f.getName())).append("</title><ul>");
        File[] list = f.listFiles();
        Arrays.sort(list);
        for (File c : list) {
          String name = c.getName() + (c.isDirectory() ? "/" : "");
          b.append("<li><a href=\"").append(html(URLEncoder.encode(c.getName(), StandardCharsets.UTF_8)
              .replace("+", "%20"))).append(c.isDirectory() ? "/\">" : "\" download>").append(html(name))
              .append("</a>");
        }
        html(x, b.append("</ul><form method=post enctype=multipart/form-data>")
            .append("<input type=file name=file multiple><button>upload</button></form>").toString());
      }
    } finally {
      x.close();
    }
  }

  /** Answers the exchange with this HTML page. */
  static void html(HttpExchange x, String page) throws IOException {
    byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    x.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
  }

  private static String html(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Saves each file of a multipart/form-data upload into dir; a taken name gets a number. */
  private static void upload(HttpExchange x, File dir) throws IOException {
    String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
    byte[] sep = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"))
        .getBytes(StandardCharsets.ISO_8859_1);
    // The body after a line break, so the first boundary reads like every other.
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    all.write(new byte[] {'\r', '\n'});
    try (InputStream in = x.getRequestBody()) { in.transferTo(all); }
    byte[] body = all.toByteArray();
    Pattern named = Pattern.compile("filename=\"([^\"]*)\"");
    for (int at = find(body, sep, 0), next; at >= 0; at = next) {
      int head = at + sep.length + 2;
      next = find(body, sep, head);
      int blank = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
      if (next < 0 || blank < 0 || blank > next) break;
      Matcher m = named.matcher(new String(body, head, blank - head, StandardCharsets.UTF_8));
      if (!m.find() || m.group(1).isEmpty()) continue;
      File to = free(dir.getPath(), new File(m.group(1)).getName());
      java.nio.file.Files.write(to.toPath(), Arrays.copyOfRange(body, blank + 4, next));
    }
  }

  /** Where needle first occurs in hay from index from, or -1. */
  private static int find(byte[] hay, byte[] needle, int from) {
    outer:
    for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }
}
