// Stand-in for the app's native engine: Desk, the remote desktop and its sound. The remote screen
// and its renderer are not rebuilt: the peer has a fixed screen, rdOpen/rdRebox answer with the
// rd.size that screen gets in the stage box they were given, and what the app sends (views, input,
// key frame requests) is kept for the tests to see. A key frame request is answered at once with a
// bare IDR access unit (no picture); while a device's sound is on, frames of silence flow.
package net.melladex.stand;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.melladex.mobile.*;

import org.json.JSONObject;

public final class Desk {
  /** The peer's screen, in pixels. */
  public static final int SCREEN_W = 1920, SCREEN_H = 1080;
  /** The sound's rate, and the samples each sound frame holds. */
  private static final int RATE = 48000, SAMPLES = 1024;

  /** One device's stream: the stage box it was opened for and what the app sent on it. */
  public static final class Stream {
    public volatile long fps, kbps, boxW, boxH;
    public volatile boolean open = true;
    /** Key frames asked for; each is answered, so this is also the last frame's seq. */
    public volatile int keyframes;
    /** rdView calls: {x, y, side, gen}. */
    public final List<long[]> views = new CopyOnWriteArrayList<>();
    /** rdInput bodies as sent. */
    public final List<String> input = new CopyOnWriteArrayList<>();
  }

  private static final class Part {
    final Map<String, Stream> streams = new ConcurrentHashMap<>();
    /** The devices whose sound is on, each with the token its sender runs for. */
    final Map<String, Object> sound = new ConcurrentHashMap<>();
  }

  private Desk() {}

  private static Part part() {
    return World.it().part(Part.class, Part::new);
  }

  /** The last stream opened to a device in this world, or null. */
  public static Stream stream(String id) {
    return part().streams.get(id);
  }

  /** A device that shows its desktop: known, online, with RD. */
  private static void desktop(String id) throws Exception {
    JSONObject d = World.it().device(id);
    if (!String.valueOf(d.optJSONArray("capabilities")).contains("\"RD\"")) throw new Exception(d.optString("name") + " has no remote desktop");
    if (!d.optBoolean("online")) throw new Exception(d.optString("name") + " is offline");
  }

  private static Stream open(String id) throws Exception {
    Stream s = stream(id);
    if (s == null || !s.open) throw new Exception("no desktop stream to " + id);
    return s;
  }

  static void rdClose(String id) {
    Stream s = stream(id);
    if (s != null) s.open = false;
  }

  static void rdInput(String id, String eventJSON) throws Exception {
    new JSONObject(eventJSON).getJSONArray("ev");
    open(id).input.add(eventJSON);
  }

  /** Answers at once with a key frame of the generation the app last sent with rdView (0 before any). */
  static void rdKeyframe(String id) {
    Stream s = stream(id);
    if (s == null || !s.open) return;
    int seq;
    synchronized (s) {
      seq = ++s.keyframes;
    }
    long gen = s.views.isEmpty() ? 0 : s.views.get(s.views.size() - 1)[3];
    RdListener l = World.it().rdListener;
    if (l != null) l.frame(id, seq, true, gen, new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88});
  }

  static void rdOpen(String id, long fps, long kbps, long stageW, long stageH) throws Exception {
    desktop(id);
    Stream s = new Stream();
    part().streams.put(id, s);
    box(id, s, fps, kbps, stageW, stageH);
  }

  static void rdRebox(String id, long fps, long kbps, long stageW, long stageH) throws Exception {
    box(id, open(id), fps, kbps, stageW, stageH);
  }

  /** Sets the stream's box and answers with the screen's size and the size it is sent at. */
  private static void box(String id, Stream s, long fps, long kbps, long w, long h) throws Exception {
    if (w <= 0 || h <= 0) throw new Exception("no stage to show the desktop on");
    s.fps = fps;
    s.kbps = kbps;
    s.boxW = w;
    s.boxH = h;
    double k = Math.min(1, Math.min((double) w / SCREEN_W, (double) h / SCREEN_H));
    RdListener l = World.it().rdListener;
    if (l != null) l.push(id, "rd.size", new JSONObject().put("w", SCREEN_W).put("h", SCREEN_H)
        .put("ow", Math.round(SCREEN_W * k)).put("oh", Math.round(SCREEN_H * k)).toString());
  }

  static boolean rdSoundIsOn(String id) {
    return part().sound.containsKey(id);
  }

  static void rdSoundOff(String id) {
    RdSoundListener l = World.it().rdSoundListener;
    if (part().sound.remove(id) != null && l != null) l.soundEnd(id, "off", "");
  }

  static void rdSoundOn(String id, long kbps) throws Exception {
    desktop(id);
    Object token = new Object();
    part().sound.put(id, token);
    RdSoundListener l = World.it().rdSoundListener;
    // AAC-LC, 48 kHz, stereo: the AudioSpecificConfig 0x11 0x90.
    if (l != null) l.soundFormat(id, new JSONObject().put("rate", RATE).put("ch", 2)
        .put("asc", Base64.getEncoder().encodeToString(new byte[] {0x11, (byte) 0x90})).toString());
    send(id, token);
  }

  /**
   * Sends the device's sound, one frame each SAMPLES samples' time, while it stays on with this
   * token, the engine runs and the world stays: silence, SAMPLES stereo 16-bit samples each.
   */
  private static void send(String id, Object token) {
    World w = World.it();
    Part p = part();
    Thread t = new Thread(() -> {
      byte[] silence = new byte[SAMPLES * 2 * 2];
      for (long seq = 1; World.it() == w && w.started && p.sound.get(id) == token; seq++) {
        RdSoundListener l = w.rdSoundListener;
        if (l != null) l.sound(id, seq, silence);
        try {
          TimeUnit.MICROSECONDS.sleep(SAMPLES * 1_000_000L / RATE);
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "rd-sound");
    t.setDaemon(true);
    t.start();
  }

  static void rdView(String id, long x, long y, long side, long gen) throws Exception {
    open(id).views.add(new long[] {x, y, side, gen});
  }
}
