/*
 * Drives the app's sessions list and terminal end to end under Robolectric. It launches
 * MainActivity, points its files pane at the peer, and builds TerminalActivity from the intent the
 * list started. Tests type through the view's input connection, tap or drag views found by walking
 * each window's view tree, and wait with Host.until for the screen text to change. The controllers
 * main and term hold the two activities in turn: start pauses main before building a terminal, and
 * close tears the terminal down and resumes main. Screen state is read by reflection from
 * TermView's frame and cellH fields and from HaloText's head field.
 */
package net.melladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import net.melladex.stand.Terms;
import net.melladex.stand.World;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
  /**
   * Set by sessionsOfPeer or by a direct Host.launch; term always holds the newest terminal
   * controller, which close ends.
   */
  private ActivityController<MainActivity> main;
  private ActivityController<TerminalActivity> term;

  @After
  public void end() {
    // Ends every shell after each test, so no session carries over into the next test's list.
    Terms.stopAll();
  }

  // ---- jobs ----

  @Test
  public void sessionsTabListsOpensMakesRenamesAndEnds() {
    sessionsOfPeer();
    assertShows(main.get(), "phone.sess.none");
    close(newTerm());
    close(newTerm());
    assertShows(main.get(), "sh 1");
    assertShows(main.get(), "sh 2");
    // Clicking a row only starts an intent; start picks it up and builds the terminal for it.
    click(main.get(), "sh 1");
    TerminalActivity one = start();
    assertShows(one, "sh 1");
    close(one);
    // Renaming to the same name calls nothing; a new name arrives by sessInfo.
    longClick(main.get(), "sh 2");
    click(dialog(), "phone.device.rename");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    longClick(main.get(), "sh 2");
    click(dialog(), "phone.device.rename");
    // The name is given with a trailing space, while the wait below looks for "build" without it.
    save("build ");
    Host.until(() -> shows(main.get(), "build"));
    longClick(main.get(), "build");
    click(dialog(), "phone.sess.end");
    // Ending removes only the chosen row; sh 1 stays listed.
    Host.until(() -> !shows(main.get(), "build"));
    assertShows(main.get(), "sh 1");
  }

  @Test
  public void terminalTypesKeysPastesCopiesScrollsAndTakesTheClipboard() throws Exception {
    sessionsOfPeer();
    TerminalActivity t = newTerm();
    TermView v = view(t);
    type(v, "echo hello\n");
    Host.until(() -> screen(v).contains("$ echo hello\nhello\n$ "));
    // Esc drops the line, Tab completes a name, arrows move and recall, Ctrl-C interrupts.
    Files.writeString(World.peerRoot().toPath().resolve("notes-1.txt"), "kept\n");
    type(v, "echo gone");
    // Esc drops the typed "echo gone", so the next line starts on an empty prompt.
    click(t, "Esc");
    type(v, "cat notes-");
    click(t, "Tab");
    Host.until(() -> screen(v).endsWith("$ cat notes-1.txt "));
    enter(t);
    Host.until(() -> screen(v).contains("\nkept\n$ "));
    type(v, "echo ac");
    click(t, "←");
    type(v, "b");
    click(t, "→");
    type(v, "d");
    enter(t);
    Host.until(() -> screen(v).contains("\nabcd\n$ "));
    type(v, "sleep 30\n");
    // Ctrl latches on the key row: the next typed "c" goes out as Ctrl-C, which the shell echoes
    // as ^C.
    click(t, "Ctrl");
    type(v, "c");
    Host.until(() -> screen(v).endsWith("sleep 30\n^C\n$ "));
    // press rather than click, since the arrow keys act on touch down and up; up recalls "sleep
    // 30", and the Esc below drops it again.
    press(t, "↑");
    Host.until(() -> screen(v).endsWith("$ sleep 30"));
    click(t, "Esc");
    // Copy a word of the screen; paste what another app copied.
    drawn(v);
    // x 6 sits at the left of row 1, which holds "hello" from the first command; the long press
    // selects that word.
    hold(v, 6, rowY(v, 1));
    menu("Copy");
    assertEquals("hello", clip());
    clipboard().setPrimaryClip(ClipData.newPlainText("t", "echo pasted\n"));
    // Paste is offered by the same selection menu, so the long press is repeated to bring it up.
    hold(v, 6, rowY(v, 1));
    menu("Paste");
    Host.until(() -> screen(v).endsWith("\npasted\n$ "));
    // Scroll back: dragging down shows lines that left the screen.
    type(v, "seq 1 80\n");
    Host.until(() -> screen(v).endsWith("\n80\n$ "));
    // Drawn text has no spaces, so the prompt line "$ seq 1 80" reads "$seq180"; the 80 output
    // lines have pushed it off the screen.
    assertFalse(drawn(v).contains("\n$seq180\n"));
    // Each try drags from y 20 down to y 300 in 20-pixel steps; the drag repeats until the old
    // line is drawn.
    Host.until(() -> {
      touch(v, MotionEvent.ACTION_DOWN, 100, 20);
      for (int y = 40; y <= 300; y += 20) touch(v, MotionEvent.ACTION_MOVE, 100, y);
      touch(v, MotionEvent.ACTION_UP, 100, 300);
      return drawn(v).contains("\n$seq180\n"); // glyphs are drawn, spaces are not
    });
    // The remote program sets the phone's clipboard.
    type(v, "printf '\\033]52;c;%s\\007' $(printf from-sh | base64)\n");
    Host.until(() -> "from-sh".equals(clip()));
  }

  @Test
  public void snippetsSavePickKeepEditAndDelete() {
    sessionsOfPeer();
    TerminalActivity t = newTerm();
    TermView v = view(t);
    type(v, "echo one\n");
    Host.until(() -> screen(v).endsWith("\none\n$ "));
    type(v, "echo two\n");
    Host.until(() -> screen(v).endsWith("\ntwo\n$ "));
    // The snippets button has no text, so it is found by its content description.
    click(find(t.getWindow().getDecorView(), x -> "phone.snip.title".equals(x.getContentDescription())));
    AlertDialog picker = dialog();
    Host.until(() -> shows(picker, "echo one"));
    // The filter's line is saved by the add button; a blank line saves nothing.
    EditText filter = (EditText) find(picker.getWindow().getDecorView(), x -> x instanceof EditText);
    filter.setText("ls -la");
    picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    save("ls -la");
    filter.setText("");
    picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    save(" \t ");
    longClick(picker, "echo two");
    // Keep turns the history line "echo two" into a snippet, so snippets load in save order: "ls
    // -la", then "echo two".
    click(dialog(), "phone.snip.keep");
    save("echo two");
    assertEquals(List.of("ls -la", "echo two"), Snippets.load(t));
    longClick(picker, "ls -la");
    // Edit replaces the snippet in place, and delete removes the other, leaving one.
    click(dialog(), "phone.snip.edit");
    save("ls -l");
    longClick(picker, "echo two");
    click(dialog(), "phone.files.delete");
    assertEquals(List.of("ls -l"), Snippets.load(t));
    // Picking a snippet closes the picker and puts the line at the prompt without sending Enter.
    click(picker, "ls -l");
    assertFalse(picker.isShowing());
    Host.until(() -> screen(v).endsWith("\n$ ls -l"));
  }

  @Test
  public void swipeGoesToTheNeighbouringSession() {
    sessionsOfPeer();
    // Makes sessions sh 1, sh 2 and sh 3, returning to the list after each.
    for (int i = 0; i < 3; i++) close(newTerm());
    click(main.get(), "sh 2");
    TerminalActivity t = start();
    // A negative dx drags left to the next session; from sh 3 it wraps to sh 1, and a rightward
    // drag wraps back to sh 3.
    swipe(t, -160);
    Host.until(() -> shows(t, "sh 3"));
    swipe(t, -160); // past the last: the first again
    Host.until(() -> shows(t, "sh 1"));
    swipe(t, 160);
    Host.until(() -> shows(t, "sh 3"));
    // A 30-pixel drag is short of a switch; idling 300 ms gives a late switch time to show before
    // the check.
    swipe(t, -30); // too short to switch
    Host.idle(300);
    assertShows(t, "sh 3");
    click(t, "sh 3"); // the title renames the session shown
    save("three");
    Host.until(() -> shows(t, "three"));
    type(view(t), "echo three\n");
    Host.until(() -> screen(view(t)).endsWith("\nthree\n$ "));
  }

  @Test
  public void lostDeviceShowsTheOverlayAndEnterReattaches() throws Exception {
    sessionsOfPeer();
    TerminalActivity t = newTerm();
    TermView v = view(t);
    // The overlay is the terminal window's HaloText; its head field holds the label key shown.
    View overlay = find(t.getWindow().getDecorView(), x -> x instanceof HaloText);
    Terms.peerOnline(false);
    Host.until(overlay::isShown);
    assertEquals("term.lost", head(overlay));
    type(v, "echo lost");
    // Enter knocks and tries again, which fails while the device is away.
    find(t.getWindow().getDecorView(), x -> "phone.term.send".equals(x.getContentDescription())).performClick();
    assertEquals("term.connecting", head(overlay));
    Host.until(() -> "term.lost".equals(head(overlay)));
    Terms.peerOnline(true);
    Host.until(() -> !overlay.isShown());
    type(v, "echo back\n");
    Host.until(() -> screen(v).endsWith("\nback\n$ "));
    // Nothing typed while the device was away reached the shell.
    assertFalse(screen(v).contains("lost"));
  }

  // ---- rules and error paths ----

  @Test
  public void anEndedShellClosesItsTerminalAndStaysListedAsEnded() {
    sessionsOfPeer();
    TerminalActivity t = newTerm();
    // exit ends the shell and the activity finishes itself; close still tears down the controller
    // and resumes the list.
    type(view(t), "exit\n");
    Host.until(t::isFinishing);
    close(t);
    assertShows(main.get(), "phone.sess.ended");
    click(main.get(), "sh 1");
    // Reopening an ended session builds a terminal that finishes at once; start is not used
    // because it waits for screen text that never comes.
    Intent i = shadowOf(main.get()).getNextStartedActivity();
    main.pause();
    term = Robolectric.buildActivity(TerminalActivity.class, i).setup();
    Host.until(term.get()::isFinishing);
  }

  @Test
  public void refusalsAndALostDeviceShowInTheSessionsNote() throws Exception {
    // Launches without peer(), so Sessions first lists this phone's sessions, of which there are
    // none.
    main = Host.launch();
    click(main.get(), "phone.settings.start_sessions");
    Host.until(() -> shows(main.get(), "phone.sess.none")); // this phone has none
    click(main.get(), "phone.settings.start_files");
    peer();
    close(newTerm());
    longClick(main.get(), "sh 1");
    click(dialog(), "phone.device.rename");
    // A blank name is refused, and the refusal's text shows in the sessions note.
    save("  ");
    Host.until(() -> shows(main.get(), "a session needs a name"));
    Terms.peerOnline(false);
    Host.until(() -> shows(main.get(), "phone.sess.lost"));
    // Leaving the tab and coming back reloads the list while offline: the note says so, the
    // phone.rd.row row stays and sh 1 is gone.
    click(main.get(), "phone.settings.start_files");
    click(main.get(), "phone.settings.start_sessions");
    Host.until(() -> shows(main.get(), "this machine is offline"));
    assertShows(main.get(), "phone.rd.row");
    assertFalse(shows(main.get(), "sh 1"));
  }

  // ---- helpers ----

  /** Launches the app, switches the files pane to the peer with its title switcher, opens Sessions. */
  private void sessionsOfPeer() {
    main = Host.launch();
    peer();
  }

  private void peer() {
    // The pane's title ends in "  ▾" and opens a popup; picking "this machine" there points the
    // pane at the peer.
    click(find(main.get().getWindow().getDecorView(),
        v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith("  ▾")));
    View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    click(find(sheet, text("this machine")));
    click(main.get(), "phone.settings.start_sessions");
    Host.until(() -> shows(main.get(), "phone.sess.new"));
  }

  /** Taps the new-session row and brings up the terminal the app asked for. */
  private TerminalActivity newTerm() {
    click(main.get(), "phone.sess.new");
    return start();
  }

  private TerminalActivity start() {
    // Pops the intent main last started; main is paused as Android pauses it on leaving.
    Intent i = shadowOf(main.get()).getNextStartedActivity();
    main.pause();
    term = Robolectric.buildActivity(TerminalActivity.class, i).setup();
    // Waits for measured columns and the shell's first frame, so callers can type and read the
    // screen at once.
    Host.until(() -> view(term.get()).cols() > 0 && !screen(view(term.get())).isEmpty());
    return term.get();
  }

  /** Leaves the terminal for the sessions list. */
  private void close(TerminalActivity t) {
    term.pause().stop().destroy();
    main.resume();
    // Reads the terminal's title, whose text starts with "sh ", and waits for that name in the
    // list, so close works only on sessions still named sh N.
    Host.until(() -> shows(main.get(), ((TextView) find(t.getWindow().getDecorView(),
        v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("sh "))).getText().toString()));
  }

  static TermView view(Activity a) {
    return (TermView) find(a.getWindow().getDecorView(), v -> v instanceof TermView);
  }

  /** Types as the soft keyboard does; a newline is its Enter. */
  static void type(TermView v, String s) {
    InputConnection ic = v.onCreateInputConnection(new EditorInfo());
    // The lookbehind keeps each newline on its piece: "echo a\nb" splits into "echo a\n" and "b".
    for (String part : s.split("(?<=\n)")) {
      String text = part.replace("\n", "");
      if (!text.isEmpty()) ic.commitText(text, 1);
      // Text is committed first, and each newline becomes an Enter key down, as a soft keyboard
      // sends it.
      if (part.endsWith("\n")) ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }
    Host.idle(50);
  }

  private static void enter(Activity a) {
    click(find(a.getWindow().getDecorView(), v -> "phone.term.send".equals(v.getContentDescription())));
  }

  /** A long press on the terminal, where a selection starts. */
  private static void hold(View v, float x, float y) {
    touch(v, MotionEvent.ACTION_DOWN, x, y);
    // Holding 1000 ms outlasts Android's default long-press timeout, so a long press fires before
    // the up.
    Host.idle(1000);
    touch(v, MotionEvent.ACTION_UP, x, y);
  }

  /** The middle of a screen row. */
  private static float rowY(TermView v, int row) {
    try {
      Field f = TermView.class.getDeclaredField("cellH");
      f.setAccessible(true);
      // With top padding 8 and cellH 20, row 1 gives 8 + 1.5 × 20 = 38, the row's middle.
      return v.getPaddingTop() + (row + 0.5f) * f.getFloat(v);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Presses and releases a key-row key that acts on touch. */
  private static void press(Activity a, String label) {
    View k = find(a.getWindow().getDecorView(), text(label));
    touch(k, MotionEvent.ACTION_DOWN, 1, 1);
    touch(k, MotionEvent.ACTION_UP, 1, 1);
  }

  private static void touch(View v, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down and event times are the same instant with no meta state; the event is recycled once
    // dispatched.
    MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
    Host.idle(20);
  }

  /** The text of the frame the view holds, a line per row, trailing blank rows dropped. */
  static String screen(TermView v) {
    try {
      Field f = TermView.class.getDeclaredField("frame");
      f.setAccessible(true);
      JSONObject frame = (JSONObject) f.get(v);
      // The frame is null until the first one arrives, which gives "".
      return frame == null ? "" : lines(frame.getJSONArray("l"));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Draws the view as the screen would, and gives the text drawn, a line per row. */
  private static String drawn(TermView v) {
    // Robolectric's canvas shadow records each drawText; a change in y starts a new line, and
    // unpainted spaces join a row's words.
    Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
    v.draw(c);
    StringBuilder b = new StringBuilder();
    float y = Float.NaN;
    for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) {
      org.robolectric.shadows.ShadowCanvas.TextHistoryEvent e = shadowOf(c).getDrawnTextEvent(i);
      if (!Float.isNaN(y) && e.y != y) b.append('\n');
      y = e.y;
      b.append(e.text);
    }
    return b.toString();
  }

  private static String lines(JSONArray l) {
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < l.length(); r++) {
      // Each row of l has runs s, each with its text t; a row without s stays an empty line.
      JSONArray s = l.optJSONObject(r).optJSONArray("s");
      if (r > 0) b.append('\n');
      for (int i = 0; s != null && i < s.length(); i++) b.append(s.optJSONObject(i).optString("t"));
    }
    // Dropping trailing newlines removes the blank rows at the screen's end.
    return b.toString().replaceAll("\n+$", "");
  }

  /** Clicks an item of the selection's menu bar. */
  private static void menu(String label) {
    click(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text(label)));
  }

  private static ClipboardManager clipboard() {
    return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
  }

  private static String clip() {
    ClipData c = clipboard().getPrimaryClip();
    // Gives "" when nothing was copied, and only the clip's first item.
    return c == null ? "" : c.getItemAt(0).getText().toString();
  }

  private static AlertDialog dialog() {
    // Idling first lets a dialog just opened show before the latest one is taken.
    Host.idle(50);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Saves the editor that is up with this line. */
  private static void save(String line) {
    AlertDialog ed = dialog();
    ((EditText) find(ed.getWindow().getDecorView(), x -> x instanceof EditText)).setText(line);
    ed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.idle(50);
  }

  /** A horizontal drag across the terminal by dx pixels. */
  private static void swipe(Activity a, int dx) {
    TermView v = view(a);
    touch(v, MotionEvent.ACTION_DOWN, 200, 100);
    // Moves in two halves before lifting: dx -160 goes from x 200 through 120 to 40.
    touch(v, MotionEvent.ACTION_MOVE, 200 + dx / 2, 100);
    touch(v, MotionEvent.ACTION_MOVE, 200 + dx, 100);
    touch(v, MotionEvent.ACTION_UP, 200 + dx, 100);
  }

  /** The overlay's head line. */
  private static String head(View overlay) {
    try {
      Field f = HaloText.class.getDeclaredField("head");
      f.setAccessible(true);
      return (String) f.get(overlay);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static boolean shows(Dialog d, String s) {
    return find(d.getWindow().getDecorView(), text(s)) != null;
  }

  private static void longClick(Dialog d, String label) {
    longClick(find(d.getWindow().getDecorView(), text(label)));
  }

  private static boolean shows(Activity a, String s) {
    // Matches only a whole text among those Host.texts collects from the activity.
    return Host.texts(a).contains(s);
  }

  private static void assertShows(Activity a, String s) {
    assertTrue(Host.texts(a).toString(), shows(a, s));
  }

  private static void click(Activity a, String label) {
    click(find(a.getWindow().getDecorView(), text(label)));
  }

  private static void click(Dialog d, String label) {
    click(find(d.getWindow().getDecorView(), text(label)));
  }

  private static void longClick(Activity a, String label) {
    longClick(find(a.getWindow().getDecorView(), text(label)));
  }

  private static void longClick(View v) {
    while (!v.isLongClickable()) v = (View) v.getParent();
    v.performLongClick();
    Host.idle(50);
  }

  /** Clicks the view or the nearest ancestor that takes clicks. */
  private static void click(View v) {
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
    Host.idle(50);
  }

  private static Predicate<View> text(String s) {
    // Only shown TextViews with exactly this text match, so labels in hidden tabs or pages are
    // passed over.
    return v -> v instanceof TextView && v.isShown() && s.equals(((TextView) v).getText().toString());
  }

  private static View find(View v, Predicate<View> p) {
    // Searches depth first, parent before children, so the first match in child order wins; null
    // means none matched.
    if (p.test(v)) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), p);
        if (f != null) return f;
      }
    }
    return null;
  }
}
