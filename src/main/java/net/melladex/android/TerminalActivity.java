/*
 * Hosts one remote terminal session from another device: it reads the device and session from the
 * launching intent, builds a header, a note line, a terminal view and a key row, and turns the
 * view's gestures and the row's keys into session calls. Every engine call runs in order on the
 * single-thread lane, and every result is posted back to the main-thread handler before any view
 * is touched. onResume registers the push listener, knocks the device and attaches; attach opens a
 * session if none is set, then watches it at the view's grid size. onPause sends an empty watch
 * list and unregisters the listener. A swipe finds a neighbouring session, on this device or on
 * another, and swaps in a fresh view, while a generation counter and the back fields let a back
 * press cancel it.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;
import net.melladex.mobile.SessListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pop-out terminal: a remote session shown in a {@link TermView}, with a header,
 * a note line and a key row. Everything crossing the bridge is posted back
 * onto the UI thread.
 */
public class TerminalActivity extends Activity {
  private static final String TAG = "MELLADEX";
  /**
   * The gap between page steps while Up or Down is held; the first step waits for the long-press
   * timeout instead.
   */
  private static final long PAGE_REPEAT_MS = 200L;

  /** The device and the session to watch; an empty session opens a new one. */
  static final String EXTRA_DEVICE = "device";
  /**
   * A missing session id is read as "" in onCreate, so the first attach opens a new session.
   */
  static final String EXTRA_SID = "sid";
  /** The owning device's name, shown under the title. */
  static final String EXTRA_DEVICE_NAME = "device_name";
  /** The title to show before the first push lands. */
  static final String EXTRA_NAME = "name";

  /**
   * Listener pushes and lane results arrive off the main thread, so everything that touches a view
   * is posted through this handler.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  // One session, one ordered lane: a keypress must not overtake the frame that
  // precedes it, and opens must not interleave with the watch that follows.
  private final ExecutorService lane = Executors.newSingleThreadExecutor();
  // Other devices' session lists are read here in parallel during a swipe.
  private final ExecutorService ask = Executors.newCachedThreadPool();

  /**
   * Replaced by a fresh view on every swap. Lane tasks capture the view that was current when they
   * were queued (see attach's `at`), so a reply that belongs to an older view can be recognised.
   */
  private TermView term;
  private TextView title, note, ctrlKey, sub;
  private HaloText ovl;
  private LinearLayout root;
  /**
   * Armed by the row's Ctrl key. The next key or single character consumes it and disarms it
   * through setCtrl(false).
   */
  private boolean ctrl;

  /**
   * The session shown. An empty sid means none is open yet, and send and scrollback do nothing
   * until attach fills it in.
   */
  private String dev, devName, sid;
  /** The session shown before the last swap, restored when a swipe is cancelled. */
  private String backDev, backDevName, backSid, backName;
  /** The view a swipe swapped in, until its first attach settles the switch. */
  private TermView awaiting;
  /**
   * True from beginSwitch until endSwitch. It blocks a second swipe, renaming and snippets while
   * set.
   */
  private boolean switching;
  /** Bumped by every switch and every cancel: an ask whose generation is dead
   * reports into nothing. */
  private int switchGen;
  private ProgressBar spinner;
  private TermView.Keys termKeys;
  /**
   * True only between onResume and onPause. attach returns early while it is false, and switchTo
   * abandons the swipe.
   */
  private boolean shown;
  private FrameLayout termBox;
  /** Set once the remote device is down. From then on a plain Enter knocks
   * and retries instead of being sent. */
  private volatile boolean lost;

  /**
   * Pushes are filtered first by device and then, for the kinds that carry one, by session id.
   * "sess" frames go to take, which checks the sid itself.
   */
  private final SessListener listener = new SessListener() {
    @Override public void push(String dev, String kind, String json) {
      // Pushes for any other device are dropped here.
      if (!TerminalActivity.this.dev.equals(dev)) return;
      try {
        JSONObject m = new JSONObject(json);
        switch (kind) {
          case "sess": ui.post(() -> take(m)); break;
          case "sessGone":
            if (sid.equals(m.optString("sid"))) ui.post(() -> ended());
            break;
          case "sessClip":
            if (sid.equals(m.optString("sid"))) ui.post(() -> term.takeClip(m));
            break;
          case "sessInfo": {
            JSONObject i = m.optJSONObject("i");
            // A sessInfo push nests the session under "i" and names it by "id", not "sid".
            if (i != null && sid.equals(i.optString("id"))) {
              ui.post(() -> title.setText(i.optString("name")));
            }
          } break;
          // attach itself returns early if the page is hidden or the grid has not been sized yet.
          case "sessBack":
            // The device is back: re-attach.
            ui.post(() -> attach());
            break;
        }
      } catch (Exception e) { Log.w(TAG, "ui| term push " + kind + ": " + e); }
    }

    @Override public void down(String dev, String why) {
      // The page stays open and shows the lost overlay.
      if (TerminalActivity.this.dev.equals(dev)) {
        // This runs off the UI thread, which is why lost is volatile: the key handlers and lane
        // tasks read it.
        lost = true;
        ui.post(() -> overlay("lost"));
      }
    }
  };

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    Intent in = getIntent();
    dev = in.getStringExtra(EXTRA_DEVICE);
    sid = in.getStringExtra(EXTRA_SID);
    // With no device there is nothing to show, so the activity closes before building any views.
    if (dev == null) { finish(); return; }
    if (sid == null) sid = "";
    String devName = in.getStringExtra(EXTRA_DEVICE_NAME);
    String name = in.getStringExtra(EXTRA_NAME);
    // The window is resized for the keyboard, so the grid refits above it.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    root = Ui.column(this);
    root.setBackgroundColor(TermView.BG);

    LinearLayout header = Ui.row(this);
    int hp = Ui.dp(this, 8);
    header.setPadding(hp, Ui.dp(this, 2), hp, Ui.dp(this, 2));
    Ui.bar(this, header);
    // A 48 dp square touch target for each header button.
    int tap = Ui.dp(this, 48);
    ImageButton back = new ImageButton(this);
    back.setImageResource(R.drawable.ic_back);
    back.setBackground(null);
    back.setColorFilter(Ui.color(this, R.color.pm_fg));
    back.setLayoutParams(new LinearLayout.LayoutParams(tap, tap));
    back.setOnClickListener(v -> {
      // A swipe in flight is cancelled first.
      if (!cancelSwitch()) finish();
    });
    header.addView(back);

    LinearLayout titles = Ui.column(this);
    titles.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
    title = Ui.body(this, name == null ? "" : name);
    title.setSingleLine(true);
    titles.addView(title, Ui.wrap());
    sub = Ui.muted(this, devName == null ? "" : devName);
    sub.setSingleLine(true);
    titles.addView(sub, Ui.wrap());
    // Tapping the titles renames the session.
    titles.setOnClickListener(v -> {
      // Ignored until a session exists and while a swipe is in flight. say is the callback, so the
      // rename's outcome appears in the note line.
      if (!sid.isEmpty() && !switching) SessRename.ask(this, dev, sid, title.getText().toString(), this::say);
    });
    header.addView(titles, Ui.grow());

    // Snippets: a picked snippet is typed into the session as keys.
    ImageButton snip = new ImageButton(this);
    snip.setImageResource(R.drawable.ic_snippet);
    snip.setBackground(null);
    snip.setColorFilter(Ui.color(this, R.color.pm_fg));
    snip.setContentDescription(Ui.text("phone.snip.title"));
    snip.setLayoutParams(new LinearLayout.LayoutParams(tap, tap));
    snip.setOnClickListener(v -> {
      if (!sid.isEmpty() && !switching) Snippets.pick(this, dev, devName, code -> {
        // Composed text is flushed first, so it reaches the session before the snippet does.
        term.flushComposing();
        term.toBottom();
        send("sess.key", "[" + JSONObject.quote(sid) + "," + JSONObject.quote(code) + "]");
      });
    });
    header.addView(snip);
    root.addView(header, Ui.fill());

    note = Ui.muted(this, "");
    int pad = Ui.dp(this, 16);
    note.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 8));
    // say makes the note visible only while it has text.
    note.setVisibility(View.GONE);
    root.addView(note, Ui.fill());

    // Input from the terminal view's gestures and the soft keyboard.
    termKeys = new TermView.Keys() {
      @Override public void text(String s) {
        // While the device is lost, typed text is dropped; only a plain Enter does anything (it
        // knocks).
        if (lost) return;
        term.toBottom();
        // An armed Ctrl turns a single character into a key press with ctrl.
        if (ctrl && s.length() == 1) {
          setCtrl(false);
          sendKey(s, true, false);
          return;
        }
        // Any other text goes out as sess.key with the argument list [sid, text].
        send("sess.key", "[" + JSONObject.quote(sid) + "," + JSONObject.quote(s) + "]");
      }
      @Override public void key(String k, boolean c, boolean a) {
        // An armed bar Ctrl is combined with the view's own ctrl flag, then disarmed.
        if (ctrl) { setCtrl(false); c = true; }
        sendKey(k, c, a);
      }
      @Override public void softEnter(boolean ctrl) {
        // The bar's armed ctrl folds in.
        if (TerminalActivity.this.ctrl) { key("Enter", false, false); return; }
        if (lost) { knock(); return; }
        term.flushComposing();
        term.toBottom();
        try {
          // Unlike sendKey, this keypress also carries "n": true, and its ctrl comes from the
          // keyboard's own flag.
          JSONObject p = new JSONObject().put("k", "Enter").put("n", true);
          if (ctrl) p.put("c", true);
          send("sess.keypress", "[" + JSONObject.quote(sid) + "," + p + "]");
        } catch (Exception e) { Log.w(TAG, "ui| term key: " + e); }
      }
      // A new grid size re-watches with it.
      @Override public void grid(int cols, int rows) { attach(); }
      @Override public void scrollback(int rows) {
        // Without a session there is nothing to page back through.
        if (sid.isEmpty()) { term.scrollFailed(); return; }
        // Captured so the reply can be checked against the session shown when it lands.
        String at = sid;
        // Queued on the lane, so it runs after any keys already queued for this session.
        lane.execute(() -> {
          Engine e = EngineService.engine();
          JSONObject v;
          try {
            if (e == null) throw new IllegalStateException("no engine");
            v = new JSONObject(e.sessCall(dev, "sess.scrollback",
                "[" + JSONObject.quote(at) + "," + rows + "]"));
          } catch (Exception ex) {
            Log.i(TAG, "ui| term scrollback: " + ex);
            ui.post(term::scrollFailed);
            return;
          }
          // The session shown may have changed mid-call.
          ui.post(() -> {
            if (at.equals(sid)) term.takeScroll(v);
            else term.scrollFailed();
          });
        });
      }

      @Override public void wheel(boolean upScroll, int col, int row) {
        try {
          // The pointer cell and the wheel direction go out as one mouse event.
          JSONObject p = new JSONObject().put("x", col).put("y", row)
              .put("b", upScroll ? "wheelup" : "wheeldown");
          send("sess.mouse", "[" + JSONObject.quote(sid) + "," + p + "]");
        } catch (Exception e) { Log.w(TAG, "ui| term wheel: " + e); }
      }

      // A tap is a press and a release on the same cell.
      @Override public void click(int col, int row) {
        try {
          JSONObject p = new JSONObject().put("x", col).put("y", row).put("b", "left");
          send("sess.mouse", "[" + JSONObject.quote(sid) + "," + p + "]");
          // The string for the press is built before this put, so the first event carries no "k".
          // Both sends queue on the lane in order, so the press always precedes the release.
          p.put("k", "release");
          send("sess.mouse", "[" + JSONObject.quote(sid) + "," + p + "]");
        } catch (Exception e) { Log.w(TAG, "ui| term click: " + e); }
      }

      @Override public void swipe(boolean next) { neighbor(next); }

      @Override public void paste(String text) {
        send("sess.paste", "[" + JSONObject.quote(sid) + "," + JSONObject.quote(text) + "]");
      }
    };
    // Set before makeTerm, which reads it for setLinkDevice.
    this.devName = devName;
    term = makeTerm();
    termBox = new FrameLayout(this);
    termBox.addView(term, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // The busy mark shows only once a switch has taken a while (see beginSwitch).
    spinner = new ProgressBar(this);
    spinner.setIndeterminateTintList(
        ColorStateList.valueOf(Ui.color(this, R.color.pm_muted)));
    spinner.setVisibility(View.GONE);
    int mark = Ui.dp(this, 64);
    termBox.addView(spinner, new FrameLayout.LayoutParams(mark, mark, Gravity.CENTER));
    // The overlay text for states such as "lost" and "connecting", drawn with the given colours.
    ovl = new HaloText(this, 0xFFD9B44A, TermView.BG);
    ovl.setVisibility(View.GONE);
    FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER);
    termBox.addView(ovl, op);
    // The overlay sits a little above the centre of the terminal.
    ovl.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
        v.setTranslationY((termBox.getHeight() * -0.05f)));
    // The terminal takes all the height the chrome leaves it.
    root.addView(termBox, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(keyRow(), Ui.fill());
    setContentView(root);
  }

  /** The device's type, read off the model, or "" if it is not there. */
  private static String deviceType(String dev) {
    try {
      Model model = Model.read(EngineService.engine());
      if (model != null) for (Model.Device d : model.devices) {
        if (d.id.equals(dev)) return d.deviceType;
      }
    } catch (Exception e) { Log.i(TAG, "ui| term device type: " + e); }
    return "";
  }

  /** A fresh view wired to this activity's handlers. */
  private TermView makeTerm() {
    TermView v = new TermView(this);
    int p = Ui.dp(this, 4);
    v.setPadding(p, p, p, p);
    v.setKeys(termKeys);
    // A tap on the terminal raises the soft keyboard.
    v.setOnClickListener(x -> v.showKeyboard());
    v.setLinkDevice(devName);
    v.setDeviceType(deviceType(dev));
    return v;
  }

  /**
   * Switches to the neighbouring session — next when `next`, else previous —
   * in this device's sess.list. Past either end it walks the ring of devices
   * that can hold sessions, taking the first (or last) session of the first
   * one that has any. `switching` keeps a second swipe from racing the first.
   */
  private void neighbor(boolean next) {
    // There is no swipe without a session or while another swipe is running.
    if (sid.isEmpty() || switching) return;
    beginSwitch();
    // Read after beginSwitch has bumped it, so switchTo can tell whether a cancel or a newer
    // switch came in meanwhile.
    int gen = switchGen;
    final String at = sid;
    final String fromDev = dev;
    final int dir = next ? 1 : -1;
    // Pending composed text reaches the current session before the switch.
    term.flushComposing();
    lane.execute(() -> {
      Engine e = EngineService.engine();
      if (e == null) {
        ui.post(this::endSwitch);
        return;
      }
      try {
        JSONArray local = new JSONArray(e.sessCall(fromDev, "sess.list", "[]"));
        int i = indexOf(local, at);
        // Example: with 3 sessions and the current one at index 2, next gives nx = 3, which is out
        // of range, so the walk moves to other devices; prev gives nx = 1 on the same device.
        int nx = i + dir;
        // A neighbour on the same device.
        if (i >= 0 && nx >= 0 && nx < local.length()) {
          JSONObject sess = local.optJSONObject(nx);
          Log.i(TAG, "ui| term swipe " + (next ? "next" : "prev") + " " + i + "→" + nx
              + "/" + local.length());
          ui.post(() -> switchTo(gen, at, fromDev, fromDev, sub.getText().toString(), sess.optString("id"), sess.optString("name")));
          return;
        }
        List<Model.Device> ring = new ArrayList<>();
        Model model = Model.read(e);
        if (model != null) for (Model.Device d : model.devices) {
          // The current device stays in the ring even when offline, so its position can anchor the
          // walk.
          if (!d.self && d.canSess && (d.online || d.id.equals(fromDev))) ring.add(d);
        }
        int here = -1;
        // If the device appears more than once, the last match wins.
        for (int k = 0; k < ring.size(); k++) if (ring.get(k).id.equals(fromDev)) here = k;
        if (here < 0) {
          Log.i(TAG, "ui| term swipe: this device is not in the ring (" + ring.size() + ")");
          ui.post(this::endSwitch);
          return;
        }
        int n = ring.size();
        // Fan the reads out, then walk them in order.
        Map<String, Future<String>> reads = new HashMap<>();
        for (Model.Device d : ring) {
          if (d.id.equals(fromDev)) continue;
          e.sessKnock(d.id);
          reads.put(d.id, ask.submit(() -> e.sessCall(d.id, "sess.list", "[]")));
        }
        Model.Device target = null;
        JSONObject sess = null;
        for (int k = 1; k <= n; k++) {
          // Java's % keeps the dividend's sign, hence the + n. Example: n = 4, here = 0, dir = -1,
          // k = 1 gives (-1 % 4 + 4) % 4 = 3. At k = n the walk comes back to the current device.
          Model.Device d = ring.get(((dir * k + here) % n + n) % n);
          JSONArray list;
          // Back on the current device, its list is reused, so next wraps to its first session and
          // prev to its last.
          if (d.id.equals(fromDev)) list = local;
          else try {
            list = new JSONArray(reads.get(d.id).get());
          } catch (Exception ex) {
            Log.i(TAG, "ui| term swipe skip " + d.name + ": " + ex);
            continue;
          }
          if (list.length() == 0) continue;
          target = d;
          // Next takes a device's first session and prev its last, so the order carries on across
          // devices.
          sess = list.optJSONObject(next ? 0 : list.length() - 1);
          Log.i(TAG, "ui| term swipe " + (next ? "next" : "prev") + " device " + here + "→"
              + ring.indexOf(d) + "/" + n + " sessions=" + list.length());
          break;
        }
        if (target == null) {
          Log.i(TAG, "ui| term swipe " + (next ? "next" : "prev") + " — no session anywhere");
          ui.post(this::endSwitch);
          return;
        }
        final Model.Device t = target;
        final JSONObject s = sess;
        ui.post(() -> switchTo(gen, at, fromDev, t.id, t.name, s.optString("id"), s.optString("name")));
      } catch (Exception ex) {
        // Any failure abandons the swipe and shows the message in the note line.
        ui.post(() -> { endSwitch(); say(ex.getMessage()); });
      }
    });
  }

  /** Starts a switch; the spinner shows only if it takes longer than 300 ms. */
  private void beginSwitch() {
    switching = true;
    switchGen++;
    // Any pending spinLater is removed first, so only one is ever queued.
    termBox.removeCallbacks(spinLater);
    termBox.postDelayed(spinLater, 300);
  }

  private void endSwitch() {
    switching = false;
    awaiting = null;
    termBox.removeCallbacks(spinLater);
    spinner.setVisibility(View.GONE);
  }

  private final Runnable spinLater = () -> spinner.setVisibility(View.VISIBLE);

  /** Index of the session with this id in a sess.list reply, or -1. */
  private static int indexOf(JSONArray list, String id) {
    for (int i = 0; i < list.length(); i++) {
      JSONObject s = list.optJSONObject(i);
      if (s != null && id.equals(s.optString("id"))) return i;
    }
    return -1;
  }

  /**
   * Shows the session a swipe found, unless the switch was cancelled or the
   * pane moved on since `at` on `fromDev` was read.
   */
  private void switchTo(int gen, String at, String fromDev, String dev, String devName,
      String sid, String title) {
    // A changed generation means a cancel or a newer switch has come in since the walk began.
    if (gen != switchGen || !switching) return; // cancelled while we walked
    // The page was paused, or the shown session changed while the list was read, or the session
    // found has no id: the swipe is dropped.
    if (!shown || !at.equals(this.sid) || !fromDev.equals(this.dev) || sid.isEmpty()) {
      endSwitch();
      return;
    }
    // Landed on the session already shown: nothing to swap.
    if (at.equals(sid) && fromDev.equals(dev)) {
      endSwitch();
      return;
    }
    swap(dev, devName, sid, title);
    // The swipe stays in progress until attach settles this new view, which ends it.
    awaiting = term;
  }

  /**
   * Cancels a swipe in flight and swaps back if it had already swapped.
   * Returns whether a swipe was underway, so back can mean "stop" then and
   * "leave" otherwise.
   */
  private boolean cancelSwitch() {
    if (!switching) return false;
    boolean had = awaiting != null;
    Log.i(TAG, "ui| term swipe cancelled" + (had ? " — back to " + backSid : ""));
    endSwitch();
    // Bumped after endSwitch so that a walk still running is discarded by switchTo.
    switchGen++;
    // swap records the back fields again, so they now point at the session that was cancelled.
    if (had) swap(backDev, backDevName, backSid, backName);
    return true;
  }

  @Override public void onBackPressed() {
    if (!cancelSwitch()) super.onBackPressed();
  }

  private void swap(String dev, String devName, String sid, String title) {
    // Remember where we came from so a cancel can put us back.
    backSid = this.sid;
    backName = this.title.getText().toString();
    backDev = this.dev;
    backDevName = this.devName;
    // Keep the keyboard up if it was showing.
    boolean wasShown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        && term.getRootWindowInsets() != null
        && term.getRootWindowInsets().isVisible(WindowInsets.Type.ime());
    // Only a change of device sends the old device an empty watch list.
    if (!dev.equals(this.dev)) {
      // Stop watching on the old device.
      String old = this.dev;
      lane.execute(() -> {
        Engine oe = EngineService.engine();
        if (oe == null) return;
        try { oe.sessCall(old, "sess.watch", "[[]]"); }
        catch (Exception ex) { Log.i(TAG, "ui| term unwatch " + old + ": " + ex); }
      });
      this.dev = dev;
      this.devName = devName;
      sub.setText(devName);
    }
    // An armed Ctrl does not carry over to the new session.
    setCtrl(false);
    this.sid = sid;
    this.title.setText(title);
    say("");
    // A fresh view per session; its first layout reports the grid.
    termBox.removeView(term);
    term = makeTerm();
    // Added at index 0, so the spinner and the overlay stay drawn above it.
    termBox.addView(term, 0, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Posted so the keyboard is shown only once the new view is attached.
    if (wasShown) term.post(term::showKeyboard);
  }

  private LinearLayout keyRow() {
    LinearLayout row = Ui.row(this);
    Ui.bar(this, row);
    // Each pair is a label and a key name. The null name marks the Ctrl modifier.
    String[][] keys = {{"Esc", "Escape"}, {"Tab", "Tab"}, {"Ctrl", null},
                       {"←", "ArrowLeft"}, {"↑", "ArrowUp"}, {"↓", "ArrowDown"},
                       {"→", "ArrowRight"}, {"⏎", "Enter"}};
    for (String[] k : keys) {
      TextView b = Ui.body(this, k[0]);
      b.setGravity(Gravity.CENTER);
      b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      b.setMinHeight(Ui.dp(this, 48));
      // The Enter key shows a drawn glyph instead of text (see {@link #enterGlyph}).
      if ("Enter".equals(k[1])) {
        // The text is cleared so only the drawn glyph shows; the content description still names
        // the key.
        b.setText("");
        b.setForeground(enterGlyph(b.getCurrentTextColor()));
        b.setContentDescription(Ui.text("phone.term.send"));
      }
      if (k[1] == null) {
        ctrlKey = b; // the modifier: tapping it arms the next key
        b.setOnClickListener(x -> setCtrl(!ctrl));
      } else {
        b.setOnClickListener(x -> {
          boolean c = ctrl;
          setCtrl(false);
          sendKey(k[1], c, false);
        });
      }
      // Holding Up or Down pages after the long-press timeout, repeating
      // while held; a short tap still sends the arrow.
      if ("ArrowUp".equals(k[1]) || "ArrowDown".equals(k[1])) {
        String key = "ArrowUp".equals(k[1]) ? "PageUp" : "PageDown";
        // Single-slot arrays let the lambdas share mutable state, and let the repeat runnable
        // reschedule itself.
        final boolean[] paged = {false};
        final Runnable[] again = new Runnable[1];
        again[0] = () -> {
          paged[0] = true;
          // The view pages its own scrollback if it can; otherwise the key goes out.
          if (!term.page("PageUp".equals(key))) sendKey(key, false, false);
          b.postDelayed(again[0], PAGE_REPEAT_MS);
        };
        b.setOnClickListener(null);
        b.setOnTouchListener((v, ev) -> {
          // The touch listener replaces the click listener and consumes every event.
          switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              paged[0] = false;
              v.setPressed(true);
              // The first page waits for the long-press timeout; after that it repeats every
              // PAGE_REPEAT_MS until release.
              b.postDelayed(again[0], ViewConfiguration.getLongPressTimeout());
              return true;
            case MotionEvent.ACTION_UP:
              b.removeCallbacks(again[0]);
              v.setPressed(false);
              // A release before any paging sends a plain arrow, with an armed Ctrl applied.
              if (!paged[0]) {
                boolean c = ctrl;
                setCtrl(false);
                sendKey(k[1], c, false);
              }
              return true;
            // A cancelled touch stops paging and sends no arrow.
            case MotionEvent.ACTION_CANCEL:
              b.removeCallbacks(again[0]);
              v.setPressed(false);
              return true;
            default:
              return true;
          }
        });
      }
      // A long press on Tab sends Shift-Tab.
      if ("Tab".equals(k[1])) {
        b.setOnLongClickListener(x -> {
          setCtrl(false);
          // Returning true consumes the long press, so no plain Tab follows.
          sendKey("Tab", false, false, true);
          return true;
        });
      }
      row.addView(b, new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    return row;
  }

  /** A return arrow drawn as strokes: a stem down, a bar left, and a head. */
  private Drawable enterGlyph(int color) {
    // Example: at density 2 the glyph is 32 by 22 px, and the bar sits 0.72 × 22 ≈ 15.8 px below
    // its top.
    final float dp = getResources().getDisplayMetrics().density;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(2f * dp);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeJoin(Paint.Join.ROUND);
    p.setColor(color);
    return new Drawable() {
      @Override public void draw(Canvas c) {
        Rect b = getBounds();
        float w = 16f * dp, h = 11f * dp, arm = 4f * dp;
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        float left = cx - w / 2, right = cx + w / 2;
        float top = cy - h / 2, bar = top + h * 0.72f;
        Path path = new Path();
        // Down from the top right, then left along the bar.
        path.moveTo(right, top);
        path.lineTo(right, bar);
        path.lineTo(left, bar);
        // The arrow head: two strokes meeting at the tip.
        path.moveTo(left + arm, bar - arm);
        path.lineTo(left, bar);
        path.lineTo(left + arm, bar + arm);
        c.drawPath(path, p);
      }
      @Override public void setAlpha(int a) { p.setAlpha(a); }
      @Override public void setColorFilter(ColorFilter f) {
        p.setColorFilter(f);
      }
      // The strokes cover only part of the bounds.
      @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };
  }

  private void setCtrl(boolean on) {
    ctrl = on;
    if (ctrlKey != null) {
      // The key is null until keyRow has run.
      ctrlKey.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
      // An armed Ctrl shows bold and underlined.
      int f = ctrlKey.getPaintFlags();
      ctrlKey.setPaintFlags(on ? f | Paint.UNDERLINE_TEXT_FLAG
                               : f & ~Paint.UNDERLINE_TEXT_FLAG);
    }
  }

  private void sendKey(String k, boolean ctrl, boolean alt) {
    sendKey(k, ctrl, alt, false);
  }

  /**
   * Example payload: sendKey("Tab", false, false, true) sends {"k":"Tab","s":true}.
   */
  private void sendKey(String k, boolean ctrl, boolean alt, boolean shift) {
    if (lost) {
      // While lost, a plain Enter knocks; other keys are dropped.
      if ("Enter".equals(k) && !ctrl && !alt && !shift) knock();
      return;
    }
    // Anything the field still holds types before this key does.
    term.flushComposing();
    term.toBottom();
    try {
      JSONObject p = new JSONObject().put("k", k);
      if (ctrl) p.put("c", true);
      if (alt) p.put("a", true);
      if (shift) p.put("s", true);
      send("sess.keypress", "[" + JSONObject.quote(sid) + "," + p + "]");
    } catch (Exception e) { Log.w(TAG, "ui| term key: " + e); }
  }

  /** A fire-and-forget call on the lane; a failure shows in the note line. */
  private void send(String method, String args) {
    // Keys typed before a session exists are dropped.
    if (sid.isEmpty()) return; // no session yet
    lane.execute(() -> {
      Engine e = EngineService.engine();
      if (e == null) return;
      try {
        // Nothing is read back; only an exception reaches the note line.
        e.sessSend(dev, method, args);
      } catch (Exception ex) {
        ui.post(() -> say(ex.getMessage()));
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    shown = true;
    Engine e = EngineService.engine();
    if (e != null) {
      // The listener is registered before the device is knocked and the session attached.
      e.sessListen(listener);
      e.sessKnock(dev);
    }
    attach();
    // Raise the keyboard once the view is laid out.
    term.post(term::showKeyboard);
  }

  @Override protected void onPause() {
    super.onPause();
    shown = false;
    // Abandons any swipe in flight; with shown now false, a late switchTo also backs out.
    endSwitch();
    // An empty watch list stops the device streaming to us.
    lane.execute(() -> {
      Engine e = EngineService.engine();
      if (e == null) return;
      try { e.sessCall(dev, "sess.watch", "[[]]"); }
      catch (Exception ex) { Log.i(TAG, "ui| term unwatch: " + ex); }
    });
    Engine e = EngineService.engine();
    // A null listener unregisters this page.
    if (e != null) e.sessListen(null);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // shutdown lets queued lane tasks, such as the unwatch from onPause, still run, while
    // shutdownNow interrupts pending list reads on the ask pool.
    lane.shutdown();
    ask.shutdownNow();
  }

  /** Wake the lost device and re-attach. */
  private void knock() {
    Engine e = EngineService.engine();
    if (e != null) e.sessKnock(dev);
    overlay("connecting");
    // attach either clears the overlay on success or puts back "lost" if the device is still down.
    attach();
  }

  private void attach() {
    // The grid and the rows the view can show are read on the UI thread before queuing the call.
    int cols = term.cols(), rows = term.rows(), shows = term.askRows();
    // The grid is 0 before the first layout; the grid callback calls attach again once it is
    // known.
    if (!shown || cols <= 0 || rows <= 0) return;
    TermView at = term;
    lane.execute(() -> {
      Engine e = EngineService.engine();
      // With no engine yet, the note shows the starting status, and a swipe waiting on this view
      // is ended.
      if (e == null) { ui.post(() -> { if (awaiting == at) endSwitch(); say(Ui.text("phone.status.starting")); }); return; }
      try {
        if (sid.isEmpty()) {
          // No session yet: open one at this view's size.
          JSONObject open = new JSONObject().put("cols", cols).put("rows", rows);
          JSONObject o = new JSONObject(e.sessCall(dev, "sess.open", "[" + open + "]"));
          sid = o.optString("id");
          String t = o.optString("name");
          ui.post(() -> title.setText(t));
        }
        // Any rows the view can show beyond the grid are asked for as a margin.
        JSONObject spec = new JSONObject()
            .put("sid", sid).put("cols", cols).put("rows", rows);
        // Example: if the view can show 30 rows and the grid has 24, margin is 6.
        int below = shows - rows;
        if (below > 0) spec.put("margin", below);
        String raw = e.sessCall(dev, "sess.watch", "[[" + spec + "]]");
        JSONArray frames = new JSONArray(raw);
        // A successful watch clears lost, so Enter sends again instead of knocking.
        lost = false;
        ui.post(() -> {
          say("");
          overlay("");
          // The frames in the watch reply are applied exactly like pushed frames.
          for (int i = 0; i < frames.length(); i++) take(frames.optJSONObject(i));
          // This attach settles the swipe that swapped this view in.
          if (awaiting == at) endSwitch();
        });
      } catch (Exception ex) {
        ui.post(() -> {
          if (awaiting == at) endSwitch();
          // A lost device shows its overlay instead of an error line.
          if (lost) overlay("lost");
          else say(ex.getMessage());
        });
      }
    });
  }

  private void take(JSONObject m) {
    // Frames for any other session are ignored, so frames still arriving for a session swapped
    // away never land.
    if (m == null || !sid.equals(m.optString("sid"))) return;
    JSONObject f = m.optJSONObject("f");
    if (f != null) term.show(f);
    JSONObject i = m.optJSONObject("i");
    if (i != null) {
      String t = i.optString("name");
      if (!t.isEmpty()) title.setText(t);
      // An info block with "alive" false closes the page; a missing flag counts as alive.
      if (!i.optBoolean("alive", true)) ended();
    }
  }

  private void ended() {
    // Several end signals can arrive, so finish runs only once.
    if (isFinishing()) return;
    finish();
  }

  /** Shows the overlay for a state, or clears it with "". */
  private void overlay(String state) {
    // An empty state clears the overlay.
    ovl.setLines(Mobile.sessOverlay(state));
  }

  private void say(String line) {
    note.setText(line == null ? "" : line);
    // A null or empty line hides the note entirely.
    note.setVisibility(line != null && !line.isEmpty() ? TextView.VISIBLE : TextView.GONE);
  }
}
