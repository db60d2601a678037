package net.melladex.android;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auto-sync as the phone shows it: the trailing icon on a browser row, the Sync screen, and the
 * bar notifications. All of them read one shared copy of the engine's sync status.
 */
final class Sync {

  private static final String TAG = "melladex";
  private static final String CHANNEL = "sync";
  /**
   * The minimum gap between repaints. Status bursts inside this window share one redraw.
   */
  private static final long DRAW_EVERY_MS = 250L;

  // The actions the buttons send back, and the extra both carry.
  static final String ACTION_PAUSE = "net.melladex.android.sync.PAUSE";
  static final String ACTION_NOW = "net.melladex.android.sync.NOW";
  static final String EXTRA_ID = "sync_id";
  // Carried by the bar notifications' tap: open the Sync screen already on this pair's summary.
  static final String EXTRA_SUMMARY = "sync_summary";

  /** Android 13+ says photos and video apart; we ask whichever this OS can answer. */
  private static final String[] MEDIA_PERMS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[] {
      android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
      } :
  new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, };
  /** Request code for the media permission prompt. */
  static final int REQUEST_MEDIA = 41;

  /** The last status JSON from the engine; {} until the first one. */
  private static volatile String lastStatus = "{}";
  /**
   * Screens add and remove listeners while a repaint iterates the list. Copy-on-write lets that
   * happen without a ConcurrentModificationException.
   */
  private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
  /**
   * Pair ids that currently have a sync notification. It is only touched from drawNotifications,
   * on the main thread.
   */
  private static final Set<String> shown = new HashSet<>();
  private static final Handler main = new Handler(Looper.getMainLooper());

  /** The start waiting on the media permission answer, run once it is granted. */
  private static Runnable pendingStart;

  /**
   * Holds only static state and helpers and is never instantiated.
   */
  private Sync() {
  }

  /** Whether a coalesced repaint is already queued. */
  private static boolean drawPending;

  /**
   * New status from the engine. Repaints are coalesced: updates within DRAW_EVERY_MS share one
   * redraw of the notifications and listeners.
   */
  static void heard(Context app, String json) {
    // The status is stored before any repaint is queued, so a coalesced repaint always reads the
    // newest JSON, even if several updates arrive inside one window.
    lastStatus = json;
    // Only the application context goes into the delayed work, so a queued repaint holds no
    // Activity.
    Context ctx = app.getApplicationContext();
    // The drawPending flag is read and written only on the main thread, so it needs no lock.
    main.post(() -> {
      // A repaint is already queued, and it will read the status just stored. At most one draw
      // runs per 250 ms window.
      if (drawPending) return;
      drawPending = true;
      main.postDelayed(() -> {
        drawPending = false;
        drawNotifications(ctx);
        // The list allows copy-on-write iteration, so a listener may unlisten itself while this
        // loop runs.
        for (Runnable r : listeners) r.run();
      }, DRAW_EVERY_MS);
    });
  }

  /** A screen registers for repaints so it follows status changes. */
  static void listen(Runnable r) {
    listeners.add(r);
  }

  static void unlisten(Runnable r) {
    listeners.remove(r);
  }

  /** Every pair the engine reports, in the order it reports them. Never throws. */
  static List<Pair> pairs() {
    List<Pair> out = new ArrayList<>();
    try {
      JSONArray list = new JSONObject(lastStatus).optJSONArray("pairs");
      // A status without "pairs" yields an empty list. If a later entry fails to parse, the pairs
      // read before it are still returned.
      for (int i = 0; list != null && i < list.length(); i++) {
        out.add(new Pair(list.getJSONObject(i)));
      }
    } catch (Exception e) {
      Log.w(TAG, "sync| status is not JSON: " + e);
    }
    return out;
  }

  /** The pair by id, or null. */
  static Pair pair(String id) {
    for (Pair p : pairs()) if (p.id.equals(id)) return p;
    return null;
  }

  /** The pair whose phone path is exactly this. */
  static Pair pairFrom(String path) {
    for (Pair p : pairs()) if (p.from.equals(path)) return p;
    return null;
  }

  /** The pair whose source this path is, or is under. Or null. */
  static Pair pairOver(String path) {
    for (Pair p : pairs()) {
      // The "/" suffix keeps sibling folders apart. A source "/x/DCIM" covers "/x/DCIM/a.jpg" but
      // not "/x/DCIM2".
      if (path.equals(p.from) || path.startsWith(p.from + "/")) return p;
    }
    return null;
  }

  /** Whether sync only sends on Wi-Fi. Defaults to true. */
  static boolean wifiOnly() {
    try {
      // A missing key or unparseable status counts as Wi-Fi only.
      return new JSONObject(lastStatus).optBoolean("wifi_only", true);
    } catch (Exception e) {
      return true;
    }
  }

  /** A one-character glyph for a pair's state. Halted and failed show "!". */
  static String glyph(Pair p) {
    switch (p.state) {
      case "ok": return "✓";
      case "sending": return "⟳";
      // Waiting and paused share the pause bars, while "failed" shares "!" with the halted states.
      case "wait-wifi": case "wait-direct": case "paused": return "‖";
      case "offline": return "○";
      case "failed": case "full": case "no-disk": return "!";
      // States not listed here, including an empty state, show a neutral dot.
      default: return "·";
    }
  }

  /** The trailing icon on a synced row: a clickable square that pauses or resumes the pair. */
  static View mark(Activity a, Pair p) {
    ImageView v = icon(a, p);
    // The spoken description names the action the tap will take, which is the opposite of the
    // current paused value.
    v.setContentDescription(word(p) + " · " + Ui.text(p.paused ? "phone.sync.resume" : "phone.sync.pause"));
    TypedValue selectable = new TypedValue();
    a.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectable, true);
    v.setBackgroundResource(selectable.resourceId);
    v.setFocusable(false);
    v.setOnClickListener(x -> {
      Engine engine = EngineService.engine();
      if (engine == null) return;
      // The toggle uses the paused value from when the row was built. The row is repainted from
      // the next status.
      Work.run(a, () -> engine.syncPause(p.id, !p.paused), e -> {
        if (e != null) Toast.makeText(a, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
      });
    });
    // A 48dp tap target, pulled 12dp into the row's end.
    int w = Ui.dp(a, 48);
    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(w, w);
    mlp.setMarginEnd(-Ui.dp(a, 12));
    v.setLayoutParams(mlp);
    return v;
  }

  /** The row's glyph: a tinted icon for the phone list, and the Sync screen's summary icon. */
  static ImageView icon(Activity a, Pair p) {
    ImageView v = new ImageView(a);
    int res;
    // Paused takes precedence over the state for the icon shape, and only "wait-wifi" gets its own
    // shape.
    if (p.paused) {
      res = R.drawable.ic_act_pause;
    } else if ("wait-wifi".equals(p.state)) {
      res = R.drawable.ic_sync_wifi;
    } else {
      res = R.drawable.ic_act_sync;
    }
    // Sending, or ok and not paused, uses the accent; failed or halted is red.
    int tint = "sending".equals(p.state) ? R.color.pm_accent
        : "ok".equals(p.state) && !p.paused ? R.color.pm_accent
        : "failed".equals(p.state) || halted(p) ? R.color.pm_bad : R.color.pm_fg;
    v.setImageResource(res);
    v.setImageTintList(ColorStateList.valueOf(Ui.color(a, tint)));
    v.setScaleType(ImageView.ScaleType.CENTER);
    if ("offline".equals(p.state)) v.setAlpha(0.4f);
    if ("sending".equals(p.state)) {
      ObjectAnimator spin = ObjectAnimator.ofFloat(v, View.ROTATION, 0f, 360f);
      spin.setDuration(1600);
      spin.setRepeatCount(ValueAnimator.INFINITE);
      spin.setInterpolator(new LinearInterpolator());
      // Spin only while attached, so a detached view does not keep animating.
      v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
         @Override public void onViewAttachedToWindow(View w) { spin.start(); }
         @Override public void onViewDetachedFromWindow(View w) { spin.cancel(); }
      });
    }
    return v;
  }

  /** The words a pair's state shows as. */
  static String word(Pair p) {
    switch (p.state) {
      case "ok":
        // A lastOk of 0, which is also what a missing key gives, shows "ok" without a time.
        return p.lastOk > 0 ? Ui.text("phone.sync.ok_at", "when", when(p.lastOk))
                            : Ui.text("phone.sync.ok");
      case "sending": return Ui.text("phone.sync.sending", "done", String.valueOf(p.done),
          "total", String.valueOf(p.total));
      case "wait-wifi": return Ui.text("phone.sync.wait_wifi", "n", String.valueOf(p.left));
      case "wait-direct": return Ui.text("phone.sync.wait_direct", "n", String.valueOf(p.left));
      case "paused": return Ui.text("phone.sync.paused");
      case "offline": return Ui.text("phone.sync.offline");
      case "full": return Ui.text("phone.sync.full");
      case "no-disk": return Ui.text("phone.sync.no_disk");
      case "failed": return p.error.isEmpty() ? Ui.text("phone.sync.failed")
                                              : Ui.text("phone.sync.failed") + " · " + p.error;
      default: return Ui.text("phone.sync.checking");
    }
  }

  /** Today shows the time; any other day shows the date as well. */
  static String when(long secs) {
    // lastOk is in seconds. For example, 1700000000 becomes 1700000000000 ms.
    Date when = new Date(secs * 1000L);
    // Both days are formatted in the device's default time zone, so "today" means the local
    // calendar day.
    String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    String that = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(when);
    String fmt = today.equals(that) ? "HH:mm" : "MM-dd HH:mm";
    return new SimpleDateFormat(fmt, Locale.ROOT).format(when);
  }

  /** A phone path without the storage root prefix. */
  static String fromLabel(String path) {
    String root = Ui.storageRoot();
    // The root is only stripped when a "/" follows it. With root "/r", "/r/DCIM" becomes "DCIM",
    // while "/r" and "/rx/a" come back unchanged.
    return path.startsWith(root + "/") ? path.substring(root.length() + 1) : path;
  }

  /** A device's name as the model knows it, or the id if it is not found. */
  static String devName(Engine engine, String id) {
    if (engine != null) {
      for (Model.Device d : Model.read(engine).devices) {
        if (d.id.equals(id)) return d.name;
      }
    }
    return id;
  }

  /** "<device> · <path>" — how a pair names where it goes. */
  static String toLabel(Engine engine, Pair p) {
    return devName(engine, p.dev) + " · " + p.to;
  }

  // ----- the bar notifications -----

  /**
   * The sync notifications: one per pair while it is sending, waiting for Wi-Fi, or halted.
   * Other pairs draw nothing here. Only a sending pair's notification is ongoing.
   */
  private static void drawNotifications(Context app) {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Creating a channel that already exists does not reset it. Running this on every draw keeps
    // it present and its name current.
    nm.createNotificationChannel(
        new NotificationChannel(CHANNEL, Mobile.text("phone.channel.sync"),
            NotificationManager.IMPORTANCE_LOW));
    Engine engine = EngineService.engine();
    Set<String> drawn = new HashSet<>();
    for (Pair p : pairs()) {
      boolean sending = "sending".equals(p.state);
      boolean waiting = "wait-wifi".equals(p.state);
      boolean stuck = halted(p); // holding a send, not running one: a card the user acts on
      if (!sending && !waiting && !stuck) continue;
      drawn.add(p.id);
      int num = notifId(p.id);
      String route = fromLabel(p.from) + " → " + devName(engine, p.dev);
      Notification.Builder b = new Notification.Builder(app, CHANNEL)
          .setSmallIcon(R.drawable.ic_act_sync)
          // Updates do not alert again.
          .setOnlyAlertOnce(true)
          .setContentIntent(PendingIntent.getActivity(app, num,
              new Intent(app, SyncActivity.class).putExtra(EXTRA_ID, p.id).putExtra(EXTRA_SUMMARY, true),
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      if (sending) {
        b.setContentTitle(route)
         .setContentText(word(p))
         .setOngoing(true)
         .setProgress(Math.max(p.total, 1), p.done, false)
         .addAction(new Notification.Action.Builder(null, Ui.text("phone.sync.pause"),
             action(app, ACTION_PAUSE, p.id)).build());
      } else if (stuck) {
        b.setContentTitle(word(p))
         .setContentText(route + " · " + Ui.text("no-disk".equals(p.state)
             ? "phone.sync.no_disk_note" : "phone.sync.full_note"))
         .addAction(new Notification.Action.Builder(null, Ui.text("phone.sync.send_now"),
             action(app, ACTION_NOW, p.id)).build());
      } else {
        b.setContentTitle(word(p))
         .setContentText(route)
         .addAction(new Notification.Action.Builder(null, Ui.text("phone.sync.send_now"),
             action(app, ACTION_NOW, p.id)).build());
      }
      nm.notify(num, b.build());
    }
    // A pair no longer in one of those states loses its notification.
    for (String old : shown) if (!drawn.contains(old)) nm.cancel(notifId(old));
    // The set now holds exactly the pairs drawn in this pass, ready for the next comparison.
    shown.clear();
    shown.addAll(drawn);
    // And a pair that is low on room gets its own card, once.
    drawLow(app, nm, engine);
  }

  /** Ids already given a low-room card, so each gets only one. */
  private static final Set<String> lowShown = new HashSet<>();

  /**
   * The range is 0x6200 to 0x71FF, above notifId's 0x5100 to 0x60FF range, so a low-room card
   * never replaces a pair's sync notification.
   */
  private static int lowId(String id) {
    return 0x6200 + (id.hashCode() & 0xFFF);
  }

  private static void drawLow(Context app, NotificationManager nm, Engine engine) {
    for (Pair p : pairs()) {
      // Not low: take any card down.
      if (!p.low) {
        nm.cancel(lowId(p.id));
        lowShown.remove(p.id);
        continue;
      }
      // A halted pair has its own card; no low-room card beside it.
      if (halted(p)) {
        nm.cancel(lowId(p.id));
        continue;
      }
      // The engine's warned flag carries over between runs, while lowShown covers only this
      // process. The add() returns false once a card has been shown, so the card is posted at most
      // once. Without an engine nothing could be filed, so no card is shown.
      if (p.warned || engine == null || !lowShown.add(p.id)) continue;
      String title = Ui.text("phone.sync.low", "room", ExplorerPane.bytes(p.room));
      nm.notify(lowId(p.id),
          new Notification.Builder(app, CHANNEL)
              .setSmallIcon(R.drawable.ic_act_sync)
              .setContentTitle(title)
              .setContentText(fromLabel(p.from) + " → " + toLabel(engine, p)
                         + " · " + Ui.text("phone.sync.low_note"))
              .setStyle(new Notification.BigTextStyle()
                  .bigText(fromLabel(p.from) + " → " + toLabel(engine, p)
                      + "\n" + Ui.text("phone.sync.low_note")))
              .setContentIntent(PendingIntent.getActivity(app, lowId(p.id),
                  new Intent(app, SyncActivity.class).putExtra(EXTRA_ID, p.id).putExtra(EXTRA_SUMMARY, true),
                  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
              .build());
      // Filed off the main thread.
      // This runs on the main thread, so the engine call goes to a plain thread. A failure is only
      // logged, and the card stays.
      new Thread(() -> {
        try {
          engine.syncWarned(p.id);
        } catch (Exception e) {
          Log.w(TAG, "sync| warned not filed: " + e);
        }
      }).start();
    }
  }

  private static int notifId(String id) {
    // This keeps 12 bits of the id's hash, giving ids 0x5100 to 0x60FF.
    return 0x5100 + (id.hashCode() & 0xFFF);
  }

  /** The button carries the action and the pair, so the receiver does not need our memory. */
  private static PendingIntent action(Context app, String action, String id) {
    Intent i = new Intent(app, EngineService.class).setAction(action).putExtra(EXTRA_ID, id);
    // Pause and send-now for the same pair get different request codes. Without that,
    // FLAG_UPDATE_CURRENT would make one button's PendingIntent overwrite the other's.
    return PendingIntent.getService(app, (action + id).hashCode(), i,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** Carries out a notification button's action. */
  static void act(Intent i) {
    Engine engine = EngineService.engine();
    String id = i.getStringExtra(EXTRA_ID);
    // A button pressed with no running engine, or an intent without a pair id, does nothing.
    if (engine == null || id == null) return;
    try {
      if (ACTION_PAUSE.equals(i.getAction())) engine.syncPause(id, true);
      else if (ACTION_NOW.equals(i.getAction())) engine.syncSendNow(id);
    } catch (Exception e) {
      Log.w(TAG, "sync| " + i.getAction() + " failed: " + e);
    }
  }

  // ----- the flows: ask, then build -----

  /**
   * Whether this path lies under storage but outside the shared folder, and the media permission
   * is not granted.
   */
  private static boolean needsMedia(Activity a, String path) {
    if (path == null) return false;
    String root = Ui.storageRoot();
    boolean inBucket = path.startsWith(root + "/") && !path.startsWith(root + "/" + Ui.sharedFolder());
    // Only the first permission is checked: images on Android 13 and later, external storage
    // before that. Paths outside storage, and paths in the shared folder, never ask.
    return inBucket && a.checkSelfPermission(MEDIA_PERMS[0]) != PackageManager.PERMISSION_GRANTED;
  }

  /** The OS's answer to the media prompt, and the start it gates. */
  static void mediaAnswered(Activity a, String[] perms, int[] results) {
    Runnable start = pendingStart;
    // The pending start is taken and cleared before the answer is examined. A denial drops it, and
    // a repeated answer cannot run it twice.
    pendingStart = null;
    if (start == null) return;
    boolean granted = false;
    for (int i = 0; i < perms.length && i < results.length; i++) {
      // Only the first permission decides. Video being denied does not stop the start.
      if (perms[i].equals(MEDIA_PERMS[0]) && results[i] == PackageManager.PERMISSION_GRANTED)
        granted = true;
    }
    // After a denial, no rationale means the OS will not show the prompt again, so only the
    // settings page is left.
    boolean forever = !granted && !a.shouldShowRequestPermissionRationale(MEDIA_PERMS[0]);
    Log.i("MELLADEX", "ui| sync media permission answered photos=" + granted + " fixed=" + forever);
    if (!granted) {
      // Once the OS no longer asks, the app's settings page is the only way left to grant it.
      if (forever) askSettings(a);
      else Toast.makeText(a, Ui.text("phone.sync.media_denied"), Toast.LENGTH_LONG).show();
      return;
    }
    start.run();
  }

  /** Offers to open the app's settings page to grant the media permission there. */
  private static void askSettings(Activity a) {
    new MaterialAlertDialogBuilder(a)
        .setTitle(Ui.text("phone.sync.media_title"))
        .setMessage(Ui.text("phone.sync.media_settings"))
        .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
        .setPositiveButton(Ui.text("phone.sync.open_settings"), (d, w) -> {
          Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", a.getPackageName(), null));
          try {
            a.startActivity(i);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(a, Ui.text("phone.sync.media_denied"), Toast.LENGTH_LONG).show();
          }
        })
        .show();
  }

  static void askStart(Activity a, String from, String dev, String name, String to, Runnable done) {
    Engine engine = EngineService.engine();
    if (engine == null) return;
    if (needsMedia(a, from)) {
      // Ask, and come back through here once the permission is granted.
      pendingStart = () -> askStart(a, from, dev, name, to, done);
      a.requestPermissions(MEDIA_PERMS, REQUEST_MEDIA);
      return;
    }
    LinearLayout col = Ui.column(a);
    int pad = Ui.dp(a, 24);
    col.setPadding(pad, Ui.dp(a, 8), pad, 0);
    col.addView(kv(a, Ui.text("phone.sync.from"),
        Ui.text("phone.sync.this_phone") + " · " + fromLabel(from)), Ui.fill());
    col.addView(kv(a, Ui.text("phone.sync.to"), name + " · " + to), Ui.fill());
    // What the first send will take; filled in once the preview is counted.
    TextView size = kv(a, Ui.text("phone.sync.first"), Ui.text("phone.files.counting"));
    col.addView(size, Ui.fill());
    TextView note = Ui.muted(a, Ui.text("phone.sync.kept_note"));
    note.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 4));
    col.addView(note, Ui.fill());
    // The Wi-Fi-only switch. It is a global setting, not one for this pair.
    LinearLayout optRow = Ui.row(a);
    optRow.setMinimumHeight(Ui.dp(a, 48));
    optRow.addView(Ui.body(a, Ui.text("phone.sync.wifi_only")), Ui.grow());
    MaterialSwitch opt = new MaterialSwitch(a);
    Ui.smallSwitch(opt);
    opt.setChecked(wifiOnly());
    optRow.addView(opt, Ui.wrap());
    // The whole row toggles the switch.
    optRow.setOnClickListener(v -> opt.toggle());
    col.addView(optRow, Ui.fill());
    new MaterialAlertDialogBuilder(a)
        .setTitle(Ui.text("phone.sync.title"))
        .setView(col)
        .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
        .setPositiveButton(Ui.text("phone.sync.start"), (d, w) -> {
          // The switch is applied only on start, before the pair is added.
          boolean want = opt.isChecked();
          Work.run(a, () -> {
            // The global setting is written only when it changed, and before syncAdd, so the new
            // pair's first send already follows it.
            if (want != wifiOnly()) engine.syncSetWifiOnly(want);
            engine.syncAdd(from, dev, to);
          }, e -> {
            if (e != null) {
              String err = String.valueOf(e.getMessage());
              Toast.makeText(a,
                  err.contains("already syncs") ? Ui.text("phone.sync.same") : err,
                  Toast.LENGTH_LONG).show();
              return;
            }
            if (done != null) done.run();
          });
        })
        .show();
    // The preview runs in the background so the dialog shows at once.
    final String[] scanned = new String[] { null };
    Work.run(a, () -> scanned[0] = engine.syncPreview(from, dev, to), e -> {
      if (e != null) {
        // A failed preview shows the engine's message in place of the count.
        size.setText(Ui.text("phone.sync.first") + "   " + e.getMessage());
        return;
      }
      try {
        JSONObject r = new JSONObject(scanned[0]);
        size.setText(Ui.text("phone.sync.first") + "   "
            + Ui.text("phone.sync.first_count", "n",
                String.format(Locale.getDefault(), "%,d", r.optLong("files")),
                "size", ExplorerPane.bytes(r.optLong("bytes"))));
      } catch (Exception ex) {
        // An unparseable preview result shows the bare label without a count.
        size.setText(Ui.text("phone.sync.first"));
      }
    });
  }

  /** "Are you sure?" before the pair is removed. */
  static void askOff(Activity a, String id, Runnable done) {
    Engine engine = EngineService.engine();
    if (engine == null) return;
    new MaterialAlertDialogBuilder(a)
        .setTitle(Ui.text("phone.sync.off_ask"))
        .setMessage(Ui.text("phone.sync.off_note"))
        .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
        .setPositiveButton(Ui.text("phone.sync.off_yes"),
            (d, w) -> Work.run(a, () -> engine.syncRemove(id), e -> {
              if (e != null) {
                Toast.makeText(a, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                return;
              }
              if (done != null) done.run();
            }))
        .show();
  }

  /** Asks before sending the pair's folder again. */
  static void askResync(Activity a, String id, Runnable done) {
    Engine engine = EngineService.engine();
    if (engine == null) return;
    new MaterialAlertDialogBuilder(a)
        .setTitle(Ui.text("phone.sync.resync_ask"))
        .setMessage(Ui.text("phone.sync.resync_note"))
        .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
        .setPositiveButton(Ui.text("phone.sync.resync"),
            (d, w) -> Work.run(a, () -> engine.syncResync(id), e -> {
              if (e != null) {
                Toast.makeText(a, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                return;
              }
              if (done != null) done.run();
            }))
        .show();
  }

  /** Moves an existing pair to a new target; the source stays the same. */
  static void askMove(Activity a, String id, String dev, String name, String to, Runnable done) {
    Engine engine = EngineService.engine();
    Pair p = pair(id);
    if (engine == null || p == null) return;
    LinearLayout col = Ui.column(a);
    int pad = Ui.dp(a, 24);
    col.setPadding(pad, Ui.dp(a, 8), pad, 0);
    col.addView(kv(a, Ui.text("phone.sync.from"),
        Ui.text("phone.sync.this_phone") + " · " + fromLabel(p.from)), Ui.fill());
    // The current target, struck through.
    TextView was = kv(a, Ui.text("phone.sync.to"), toLabel(engine, p));
    was.setPaintFlags(was.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    col.addView(was, Ui.fill());
    col.addView(kv(a, Ui.text("phone.sync.to"), name + " · " + to), Ui.fill());
    TextView note = Ui.muted(a, Ui.text("phone.sync.move_note"));
    note.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 4));
    col.addView(note, Ui.fill());
    new MaterialAlertDialogBuilder(a)
        .setTitle(Ui.text("phone.sync.move_ask"))
        .setView(col)
        .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
        .setPositiveButton(Ui.text("phone.sync.move"),
            (d, w) -> Work.run(a, () -> engine.syncMove(id, dev, to), e -> {
              if (e != null) {
                String err = String.valueOf(e.getMessage());
                Toast.makeText(a,
                    err.contains("already syncs") ? Ui.text("phone.sync.same") : err,
                    Toast.LENGTH_LONG).show();
                return;
              }
              if (done != null) done.run();
            }))
        .show();
  }

  /** The states where a send is held: "full" or "no-disk". */
  static boolean halted(Pair p) {
    return "full".equals(p.state) || "no-disk".equals(p.state);
  }

  private static TextView kv(Activity a, String label, String value) {
    TextView v = Ui.body(a, label + "   " + value);
    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    v.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
    return v;
  }

  /** One pair as the engine reports it. */
  static final class Pair {
    final String id;
    final String from;
    final String dev;
    final String to;
    final String name;
    final boolean paused;
    final long lastOk;
    final String state;
    final int left;
    final int done;
    final int total;
    /** The error text, shown with the "failed" state. */
    final String error;
    /** The far device's free room, bytes. */
    final long room;
    final long farTotal;
    final long spaceAt;
    /** The far device is low on room for this pair. */
    final boolean low;
    /** The low-room warning has been filed. */
    final boolean warned;

    /**
     * Missing keys get optX defaults: "" for strings, 0 for numbers, false for booleans. So an
     * entry without "state" shows as checking, and one without "id" has the id "".
     */
    Pair(JSONObject o) {
      id = o.optString("id");
      from = o.optString("from");
      dev = o.optString("dev");
      to = o.optString("to");
      paused = o.optBoolean("paused");
      // Seconds since the epoch, as when() expects.
      lastOk = o.optLong("last_ok");
      state = o.optString("state");
      left = o.optInt("left");
      done = o.optInt("done");
      total = o.optInt("total");
      name = o.optString("name");
      error = o.optString("error");
      room = o.optLong("room");
      farTotal = o.optLong("far_total");
      spaceAt = o.optLong("space_at");
      low = o.optBoolean("low");
      warned = o.optBoolean("warned");
    }
  }
}
