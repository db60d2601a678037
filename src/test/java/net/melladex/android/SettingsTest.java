/*
 * Exercises SettingsActivity, opened from MainActivity's settings button after a Host launch.
 * Helpers walk a window's decor view to find texts, tappable rows, fields and the latest dialog,
 * and settings() reads the engine's settings as JSON to confirm what a tap stored. Each test taps
 * rows, fills dialog fields and presses buttons, then waits with awaitDialog or Host.until for the
 * reply to show. open, row and all are also used from OrgsTest.
 */
package net.melladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.melladex.mobile.Mobile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /** Settings, opened with MainActivity's settings button. */
  static ActivityController<SettingsActivity> open() {
    MainActivity main = Host.launch().get();
    // Clicks each image button described phone.settings, then asserts that the next started
    // activity is Settings before building it.
    for (ImageButton b : all(main.getWindow().getDecorView(), ImageButton.class)) {
      if ("phone.settings".equals(String.valueOf(b.getContentDescription()))) b.performClick();
    }
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(SettingsActivity.class, next).setup();
  }

  static <T extends View> List<T> all(View v, Class<T> type) {
    List<T> out = new ArrayList<>();
    // Depth-first, a parent before its children, and visible or not.
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
    }
    return out;
  }

  static TextView label(View root, String text) {
    // The first TextView with exactly this text; the error lists every text under the root to help
    // read a failure.
    for (TextView t : all(root, TextView.class)) if (text.equals(t.getText().toString())) return t;
    throw new AssertionError("no " + text + " in " + words(root));
  }

  /** The row that shows this text: the text's nearest ancestor that takes taps. */
  static View row(View root, String text) {
    View v = label(root, text);
    while (!v.hasOnClickListeners() && !v.isLongClickable()) v = (View) v.getParent();
    return v;
  }

  static String words(View root) {
    StringBuilder b = new StringBuilder();
    // One line per TextView, so a label and its value read as label, newline, value, as in
    // phone.settings.name then Pixel.
    for (TextView t : all(root, TextView.class)) b.append(t.getText()).append('\n');
    return b.toString();
  }

  static AlertDialog dialog() {
    // The latest dialog shown; null before any.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Waits for a new dialog that says this, and gives it. */
  static AlertDialog awaitDialog(Dialog before, String says) {
    // A dialog counts as new only if it is not the same object as before, so one that reopens with
    // the same text is told apart from the one just answered; says is matched as a substring.
    Host.until(() -> dialog() != before && dialog().isShowing() && words(dialog().getWindow().getDecorView()).contains(says));
    return dialog();
  }

  static View page(ActivityController<? extends android.app.Activity> c) {
    return c.get().getWindow().getDecorView();
  }

  static List<EditText> fields(Dialog d) {
    // Fields in layout order: in the login dialog 0 is the address and 1 the password.
    return all(d.getWindow().getDecorView(), EditText.class);
  }

  static JSONObject settings() throws Exception {
    // The engine's settings reply, a JSON string, parsed for reading flags and values.
    return new JSONObject(EngineService.engine().settings());
  }

  @Test
  public void logInSwitchToTheNewAccountThenForgetTheOld() {
    ActivityController<SettingsActivity> c = open();
    row(page(c), "phone.account.login").performClick();
    AlertDialog login = dialog();
    // After login the app asks whether to switch to the new account; confirming puts it first,
    // after the check mark.
    fields(login).get(0).setText("you@example.com");
    fields(login).get(1).setText("your-password");
    login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    awaitDialog(login, "phone.account.switch_q you@example.com").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.until(() -> words(page(c)).startsWith("phone.settings\nphone.account.title\n✓\nyou@example.com"));
    // The current dialog is kept so the forget question is recognised as a new one.
    Dialog before = dialog();
    // Long-pressing the old account's row asks whether to forget it; confirming removes it from
    // the page.
    row(page(c), "me@example.com").performLongClick();
    awaitDialog(before, "phone.account.forget_q me@example.com").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.until(() -> !words(page(c)).contains("me@example.com"));
  }

  @Test
  public void loginDialogReopensOnABlankFieldAndShowsARefusal() {
    ActivityController<SettingsActivity> c = open();
    row(page(c), "phone.account.login").performClick();
    AlertDialog login = dialog();
    // With the password blank, the dialog reopens with its note and the address trimmed of its
    // spaces.
    fields(login).get(0).setText("  you@example.com ");
    login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AlertDialog again = awaitDialog(login, "phone.account.login_note");
    assertEquals("you@example.com", fields(again).get(0).getText().toString());
    assertFalse(words(again.getWindow().getDecorView()).contains("phone.account.current"));
    fields(again).get(0).setText("me@example.com");
    fields(again).get(1).setText("x");
    again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AlertDialog refused = awaitDialog(again, "phone.account.current");
    assertEquals("me@example.com", fields(refused).get(0).getText().toString());
  }

  @Test
  public void googleLoginOpensItsPageAndTheResultShowsBackInSettings() throws Exception {
    ActivityController<SettingsActivity> c = open();
    row(page(c), "phone.account.login").performClick();
    // The login dialog's neutral button opens a view intent for the Google sign-in page; the loop
    // waits for it among started activities.
    dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    Intent[] opened = new Intent[1];
    Host.until(() -> (opened[0] = shadowOf(c.get()).getNextStartedActivity()) != null
        && Intent.ACTION_VIEW.equals(opened[0].getAction()));
    Dialog before = dialog();
    c.pause();
    try (InputStream page = new URL(opened[0].getDataString()).openStream()) {
      assertTrue(new String(page.readAllBytes()).contains("Signed in"));
    }
    c.resume();
    awaitDialog(before, "phone.account.switch_q google1@example.com");
    assertTrue(words(page(c)).contains("google1@example.com"));
  }

  @Test
  public void changePasswordChecksTheFieldsThenTheCurrentPassword() {
    ActivityController<SettingsActivity> c = open();
    row(page(c), "phone.password.row").performClick();
    // Each row holds the current, new and repeated password, then the text the next dialog must
    // say; the first row's empty text is in any dialog, so it checks only that a new dialog came.
    // Too short, one letter's case, then a wrong current password are each refused before success.
    String[][] tries = {
        {"", "long-enough", "long-enough", ""},
        {"first-password", "short", "short", "phone.password.err_short"},
        {"first-password", "long-enough", "long-enougH", "phone.password.err_mismatch"},
        {"wrong-password", "long-enough", "long-enough", "phone.password.err_wrong"},
        {"first-password", "long-enough", "long-enough", "phone.password.done_ended"}};
    for (String[] t : tries) {
      AlertDialog d = dialog();
      for (int i = 0; i < 3; i++) fields(d).get(i).setText(t[i]);
      // The first checkbox is ticked on every try.
      all(d.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
      d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      AlertDialog next = awaitDialog(d, t[3]);
      // Every refusal reopens a dialog with fields; only the last, whose text ends in ended, has
      // none, so for phone.password.done_ended both sides are false.
      assertEquals(!t[3].endsWith("ended"), !fields(next).isEmpty());
    }
  }

  @Test
  public void connectionRowsShowTheNameAndSetTheSwitchesAndTheGrant() throws Exception {
    ActivityController<SettingsActivity> c = open();
    // The name row shows this phone's name, Pixel, on the line after its label.
    assertTrue(words(page(c)).contains("phone.settings.name\nPixel"));
    assertTrue("all files is granted here", settings().getBoolean("all_files"));
    for (String name : new String[] {"phone.settings.offer_exit", "phone.settings.kill"}) {
      // Tapping both rows turns on offer_exit and kill_switch, read back from the engine's
      // settings.
      row(page(c), name).performClick();
    }
    Host.until(() -> {
      // settings() throws a checked exception, so it is wrapped as AssertionError, which
      // Host.until counts as not yet holding until time runs out.
      try { return settings().getBoolean("offer_exit") && settings().getBoolean("kill_switch"); }
      catch (Exception e) { throw new AssertionError(e); }
    });
    AppOpsManager ops = c.get().getSystemService(AppOpsManager.class);
    // Setting the all-files app op to ignored, then pausing and resuming, makes the settings
    // report all_files false.
    shadowOf(ops).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, c.get().getApplicationInfo().uid,
        c.get().getPackageName(), AppOpsManager.MODE_IGNORED);
    c.pause().resume();
    assertFalse(settings().getBoolean("all_files"));
    // The grant switch is the first MaterialSwitch two parents above the phone.share.all label.
    MaterialSwitch grant = all((View) label(page(c), "phone.share.all").getParent().getParent(), MaterialSwitch.class).get(0);
    assertFalse(grant.isChecked());
    // Clicking the switch leaves it off and starts the system's all-files permission screen.
    grant.performClick();
    assertFalse("only Android grants it", grant.isChecked());
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        shadowOf(c.get()).getNextStartedActivity().getAction());
  }

  @Test
  public void startModeAndLanguage() throws Exception {
    ActivityController<SettingsActivity> c = open();
    row(page(c), "phone.settings.start_mode").performClick();
    ListView modes = dialog().getListView();
    // Picking item 1 of the start-mode list shows start_sessions in the row, and a main screen
    // built afterwards shows that tab in bold.
    modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
    assertTrue(words(page(c)).contains("phone.settings.start_mode\nphone.settings.start_sessions"));
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView sessions = (TextView) row(main.getWindow().getDecorView(), "phone.settings.start_sessions");
    assertEquals(Typeface.BOLD, sessions.getTypeface().getStyle());

    row(page(c), "phone.settings.language").performClick();
    ListView langs = dialog().getListView();
    // Item 1 of the language list is stored as de; after 100 ms of the looper the row reads
    // Deutsch.
    langs.performItemClick(langs.getAdapter().getView(1, null, langs), 1, 1);
    assertEquals("de", settings().getString("language"));
    Host.idle(100);
    assertTrue(words(page(c)).contains("phone.settings.language\nDeutsch"));
  }

  @Test
  public void diagnosticsDumpCopiesTheProxyRecordsAndMeasuresMyIp() throws Exception {
    ActivityController<SettingsActivity> c = open();
    row(page(c), "phone.diagnostics").performClick();
    AlertDialog dump = dialog();
    String text = words(dump.getWindow().getDecorView());
    // The address the browser's proxy uses.
    String proxy = "127.0.0.1:" + Mobile.ProxyPort;
    // The dump must hold the build and type lines as checked and the proxy address built from
    // Mobile.ProxyPort.
    assertTrue(text, text.contains("build stand-in\ntype phone\n") && text.contains("proxy " + proxy));
    // Neutral copies only the proxy address, not the whole dump.
    dump.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    Host.idle(10);
    ClipboardManager board = c.get().getSystemService(ClipboardManager.class);
    assertEquals(proxy, board.getPrimaryClip().getItemAt(0).getText().toString());

    // Turning diagnostic recording on is confirmed through the engine's diag_record setting.
    row(page(c), "phone.settings.diag_record").performClick();
    Host.until(() -> {
      try { return settings().getBoolean("diag_record"); } catch (Exception e) { throw new AssertionError(e); }
    });
    Dialog before = dialog();
    // Measuring shows the measuring label at once, then a dialog with the direct address, after
    // which the row offers to measure again.
    row(page(c), "phone.settings.my_ip").performClick();
    assertTrue(words(page(c)).contains("phone.settings.measuring"));
    awaitDialog(before, "phone.settings.ip_direct 127.0.0.1");
    assertTrue(words(page(c)).contains("phone.settings.measure ›"));
  }
}
