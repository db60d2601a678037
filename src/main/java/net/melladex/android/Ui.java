/*
 * Static helpers for the UI: pending intents that open the app or a file, a small preference store
 * behind start mode, power and asked-once flags, and text lookup backed by the engine. They also
 * cover all-files storage access and builders that set views' sizes, colours and tab layout. Apart
 * from the SharedPreferences file they read and write, the helpers keep no state. Text calls fall
 * back to Mobile when no engine is running, so they work before the service starts.
 */
package net.melladex.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;

final class Ui {

  private Ui() {}

  /**
   * Every call uses request code 0 and the same intent, so the system hands back one shared
   * PendingIntent; it is immutable, so receivers cannot alter it.
   */
  static PendingIntent openApp(Context context) {
    return PendingIntent.getActivity(
        context,
        0,
        new Intent(context, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static PendingIntent openFile(Context context, File file) {
    // Returns null for a missing file, a file outside the FileProvider's configured paths, or a
    // type no installed app can view, so callers can leave the action out.
    if (file == null || !file.isFile()) return null;
    Uri uri;
    try {
      // The authority is the package name plus ".files" and has to match the provider declared in
      // the manifest.
      uri =
          FileProvider.getUriForFile(
              context, context.getPackageName() + ".files", file);
    } catch (IllegalArgumentException e) {

      return null;
    }
    Intent view =
        new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeOf(file))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    List<ResolveInfo> apps =
        context.getPackageManager().queryIntentActivities(view, 0);
    if (apps == null || apps.isEmpty()) return null;
    // The file's hash is the request code, so two files get two PendingIntents; with one shared
    // code, FLAG_UPDATE_CURRENT would repoint earlier ones at the latest file.
    return PendingIntent.getActivity(
        context,
        file.hashCode(),
        view,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static String mimeOf(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    if (dot < 0 || dot == name.length() - 1) return "*/*";
    String mime =
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    return mime == null ? "*/*" : mime;
  }

  private static final String PREFS = "ui";
  private static final String KEY_POWER = "power";
  private static final String KEY_START_MODE = "start_mode";
  private static final String KEY_ASKED_NOTIFY = "asked_notify";
  private static final String KEY_ASKED_TUNNEL = "asked_tunnel";

  static final String START_FILES = "files";
  static final String START_SESS = "sess";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static String startMode(Context c) {
    String s = prefs(c).getString(KEY_START_MODE, START_FILES);
    // Any stored value other than START_SESS, including a malformed one, reads as START_FILES.
    return START_SESS.equals(s) ? START_SESS : START_FILES;
  }

  static void setStartMode(Context c, String mode) {
    // apply() writes to disk in the background, while later reads in this process see the new
    // value at once.
    prefs(c).edit().putString(KEY_START_MODE, mode).apply();
  }

  static boolean powerWanted(Context c) {
    // Power defaults to on until it is turned off; the asked flags below default to false until
    // their mark methods run.
    return prefs(c).getBoolean(KEY_POWER, true);
  }

  static void setPowerWanted(Context c, boolean on) {
    prefs(c).edit().putBoolean(KEY_POWER, on).apply();
  }

  static boolean askedNotify(Context c) {
    return prefs(c).getBoolean(KEY_ASKED_NOTIFY, false);
  }

  static void markAskedNotify(Context c) {
    prefs(c).edit().putBoolean(KEY_ASKED_NOTIFY, true).apply();
  }

  static boolean askedTunnel(Context c) {
    return prefs(c).getBoolean(KEY_ASKED_TUNNEL, false);
  }

  static void markAskedTunnel(Context c) {
    prefs(c).edit().putBoolean(KEY_ASKED_TUNNEL, true).apply();
  }

  static String text(String key) {
    Engine engine = EngineService.engine();
    // Uses the running engine when there is one, otherwise Mobile.
    return engine == null ? Mobile.text(key) : engine.text(key);
  }

  static String text(String key, String k1, String v1) {
    Engine engine = EngineService.engine();
    // Without an engine, Mobile.text is asked for the key alone, so the key-value pairs are not
    // applied.
    return engine == null ? Mobile.text(key) : engine.textWith(key, k1, v1);
  }

  static String text(String key, String k1, String v1, String k2, String v2) {
    Engine engine = EngineService.engine();
    return engine == null ? Mobile.text(key) : engine.textWith2(key, k1, v1, k2, v2);
  }

  static boolean allFilesAccess() {
    // The grant exists from Android 11 (API R) on; it is asked for the primary storage, as the
    // no-argument form does.
    return BuildConfig.ALL_FILES
        && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
        && Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
  }

  static void askAllFiles(Activity activity) {
    Intent intent =
        new Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + activity.getPackageName()));
    try {
      activity.startActivity(intent);
    } catch (Exception e) {
      // If no screen handles the per-app settings action, the general all-files access list opens
      // instead; a failure there propagates to the caller.
      activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
    }
  }

  static String storageRoot() {
    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }

  static String shareSummary() {
    return allFilesAccess()
        ? text("phone.share.all_on")
        : text("phone.share.folder", "folder", sharedFolder());
  }

  static String sharedFolder() {
    // A subfolder of Downloads whose name comes from Mobile, such as "Download/" plus that name;
    // shareSummary shows it when all-files access is off.
    return Environment.DIRECTORY_DOWNLOADS + "/" + Mobile.downloadDirName();
  }

  static final float SWITCH_SCALE = 0.7f;

  static final int HEAD_PAD_DP = 2;

  static final int TOUCH_DP = 48;

  static void bar(Context context, View view) {
    view.setBackgroundColor(color(context, R.color.pm_bar));
  }

  /**
   * Scales the switch to 70% around its right edge and vertical middle, so it shrinks toward the
   * end of its row instead of toward its centre.
   */
  static void smallSwitch(View view) {
    view.setScaleX(SWITCH_SCALE);
    view.setScaleY(SWITCH_SCALE);
    view.addOnLayoutChangeListener(
        (v, left, top, right, bottom, l, t, r, b) -> {
          // The pivot is relative to the view, so the width and half the height are recomputed on
          // every layout change.
          v.setPivotX(right - left);
          v.setPivotY((bottom - top) / 2f);
        });
  }

  /**
   * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which becomes 28.
   */
  static int dp(Context context, float value) {
    return Math.round(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.getResources().getDisplayMetrics()));
  }

  static int color(Context context, int id) {
    return context.getColor(id);
  }

  static String peerWord(Model.Device device, boolean exit) {
    // An offline device contributes no name; with exit set, the exit word follows the name after "
    // · ", or stands alone.
    String label = device.online ? device.shortLabel : "";
    if (exit) {
      String word = text("phone.exit.label");
      label = label.isEmpty() ? word : label + " · " + word;
    }
    return label;
  }

  static TextView body(Context context, String text) {
    TextView view = new TextView(context);
    view.setText(text);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    view.setTextColor(color(context, R.color.pm_fg));
    return view;
  }

  static TextView muted(Context context, String text) {
    TextView view = body(context, text);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    view.setTextColor(color(context, R.color.pm_muted));
    return view;
  }

  /**
   * Same size and colour as muted, with added space above and below to set off a section.
   */
  static TextView heading(Context context, String text) {
    TextView view = body(context, text);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    view.setTextColor(color(context, R.color.pm_muted));
    view.setPadding(0, dp(context, 20), 0, dp(context, 6));
    return view;
  }

  static View line(Context context) {
    View view = new View(context);
    view.setBackgroundColor(color(context, R.color.pm_line));
    // At low density half a dp can round to 0 (0.5 x 0.75 = 0.375), so the height is held at one
    // pixel at least.
    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 0.5f))));
    return view;
  }

  static LinearLayout column(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  static LinearLayout row(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  /**
   * Zero width with weight 1 makes growing children share the row's leftover space.
   */
  static LinearLayout.LayoutParams grow() {
    return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
  }

  static LinearLayout.LayoutParams wrap() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  static LinearLayout.LayoutParams fill() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Lays out one tab per label; clicking passes the tab's index to select, and nothing here moves
   * the highlight, so the caller rebuilds the row to show the new tab.
   */
  static LinearLayout tabs(
      Context context, String[] labels, int current, IntConsumer select) {
    LinearLayout layout = row(context);
    for (int i = 0; i < labels.length; i++) {
      TextView view = body(context, labels[i]);
      view.setGravity(Gravity.CENTER);
      view.setMinHeight(dp(context, TOUCH_DP));
      view.setPadding(dp(context, 10), 0, dp(context, 10), 0);
      if (i == current) {
        view.setTypeface(null, Typeface.BOLD);
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      } else {
        view.setTextColor(color(context, R.color.pm_muted));
      }
      // The lambda needs an effectively final value, so it captures a copy of the loop index.
      final int index = i;
      view.setOnClickListener(v -> select.accept(index));
      layout.addView(view, wrap());
    }
    return layout;
  }
}
