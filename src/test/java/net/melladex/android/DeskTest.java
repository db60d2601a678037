/*
 * Tests drive RemoteDesktopActivity through its views, touch events and soft-keyboard input
 * connection, then check what reached the peer's Desk.Stream: input messages, requested views,
 * key-frame count, box size and open flag. Helpers find views by text or content description, tap
 * the nearest clickable ancestor, build one- or two-finger MotionEvents, and strip each recorded
 * message down to its event array. Each test first opens the desktop, either through
 * MainActivity's Sessions row (openDesktop) or from a directly built intent (desk). The engine
 * answers asynchronously, so every check after an action waits with Host.until. The sound test
 * also watches ShadowAudioTrack, the MELLADEX log tag and the notification manager.
 */
package net.melladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.melladex.mobile.Engine;
import net.melladex.stand.Desk;
import net.melladex.stand.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Remote desktop and its sound, opened and used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class DeskTest {
  /** The view showing this text (or described so), or null. */
  static View find(View v, String text) {
    // A hidden view ends the search down its branch. Because the search starts at the root, a
    // match is only found when every view on its path is visible.
    if (v.getVisibility() != View.VISIBLE) return null;
    // A TextView matches on its text, and any view matches on its content description. Children
    // are searched depth-first in child order, so the first match found wins.
    if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))
        || text.equals(String.valueOf(v.getContentDescription()))) return v;
    // Groups are searched child by child; the first non-null result from a subtree is returned at
    // once.
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), text);
        if (f != null) return f;
      }
    }
    return null;
  }

  /** Taps the view showing this text, or the nearest holder that takes the tap. */
  static void tap(View root, String text) {
    View v = find(root, text);
    assertNotNull(text + " is not shown", v);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    // Checks before clicking, so a disabled button fails the test instead of being silently
    // ignored.
    assertTrue(text + " is disabled", v.isEnabled());
    v.performClick();
    // Gives posted work 50 ms to run, so the click's effects are visible to the next assertion.
    Host.idle(50);
  }

  /** The view the keyboard types into. */
  static View editor(View v) {
    // Depth-first search for the first view that reports itself as a text editor. Returns null
    // when the tree has none.
    if (v.onCheckIsTextEditor()) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View f = editor(((ViewGroup) v).getChildAt(i));
      if (f != null) return f;
    }
    return null;
  }

  static View root(Activity a) {
    return a.getWindow().getDecorView();
  }

  /** Picks the peer in the files pane's device switcher, as the user does. */
  static void pickPeer(MainActivity main) {
    // The switcher's label carries two spaces and ▾. The list it opens is a PopupWindow outside
    // the activity's tree, so the second tap searches the latest popup's content view.
    tap(root(main), "Pixel  ▾");
    tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "this machine");
  }

  /** The desktop as the Sessions tab's row opens it. */
  static ActivityController<RemoteDesktopActivity> openDesktop() {
    MainActivity main = Host.launch().get();
    pickPeer(main);
    // Sessions must be started before the desktop row appears, and the row arrives asynchronously.
    tap(root(main), "phone.settings.start_sessions");
    Host.until(() -> find(root(main), "phone.rd.row") != null);
    tap(root(main), "phone.rd.row");
    // Robolectric records the row's startActivity instead of running it. The captured intent is
    // checked for its target and then built into a live activity.
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(RemoteDesktopActivity.class.getName(), opened.getComponent().getClassName());
    ActivityController<RemoteDesktopActivity> c = Robolectric.buildActivity(RemoteDesktopActivity.class, opened).setup();
    // The desktop counts as open once the connected status text phone.rd.up is shown.
    Host.until(() -> Host.texts(c.get()).contains("phone.rd.up"));
    return c;
  }

  /** The desktop opened the way the Sessions row opens it, with the engine running. */
  static ActivityController<RemoteDesktopActivity> desk(boolean online) throws Exception {
    Host.launch();
    // The peer's online flag is set before the activity is built, so the start either succeeds or
    // shows phone.rd.error.
    World.it().devices.get(World.PEER).put("online", online);
    ActivityController<RemoteDesktopActivity> c = Robolectric.buildActivity(RemoteDesktopActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), RemoteDesktopActivity.class)
            .putExtra("device", World.PEER).putExtra("device_name", "this machine")).setup();
    Host.until(() -> Host.texts(c.get()).contains(online ? "phone.rd.up" : "phone.rd.error"));
    return c;
  }

  /** One finger (or two: x2 >= 0) on the stage. */
  static void touch(View v, int action, float x, float y, float x2) {
    long t = SystemClock.uptimeMillis();
    // A negative x2 means one finger. Otherwise a second pointer with id 1 sits at (x2, y).
    int n = x2 < 0 ? 1 : 2;
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      pp[i] = new MotionEvent.PointerProperties();
      pp[i].id = i;
      pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      pc[i] = new MotionEvent.PointerCoords();
      pc[i].x = i == 0 ? x : x2;
      pc[i].y = y;
    }
    // Both pointers share one timestamp. The touchscreen source makes the event look like a real
    // finger to the stage.
    MotionEvent e = MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    v.dispatchTouchEvent(e);
    // The event goes back to the pool only after dispatch has finished with it.
    e.recycle();
    Host.idle(20);
  }

  static String keys(String code) {
    // Gives a press and release pair. For example, keys("Tab") yields
    // {"t":"k","c":"Tab","d":true},{"t":"k","c":"Tab","d":false}.
    return "{\"t\":\"k\",\"c\":\"" + code + "\",\"d\":true},{\"t\":\"k\",\"c\":\"" + code + "\",\"d\":false}";
  }

  @Test
  public void desktopOpensFromTheSessionsRowAndTakesKeysAndText() throws Exception {
    RemoteDesktopActivity rd = openDesktop().get();
    Desk.Stream s = Desk.stream(World.PEER);
    // The stage is the status text's grandparent. The box sent to the stream must equal its pixel
    // size.
    View stage = (View) find(root(rd), "phone.rd.up").getParent().getParent();
    assertEquals(stage.getWidth() + "x" + stage.getHeight(), s.boxW + "x" + s.boxH);
    tap(root(rd), "Esc");
    tap(root(rd), "Tab");
    tap(root(rd), "Enter");
    tap(root(rd), "keyboard");
    InputMethodManager imm = rd.getSystemService(InputMethodManager.class);
    // The keyboard button must raise the soft input before text is committed.
    assertTrue("the keyboard shows", shadowOf(imm).isSoftInputVisible());
    InputConnection ic = editor(root(rd)).onCreateInputConnection(new EditorInfo());
    // A commit of "hi\n" becomes one message: a "u" text event for "hi" followed by an Enter press
    // and release (see the fourth assertion).
    ic.commitText("hi\n", 1);
    // Four messages are expected: one per Esc, Tab and Enter button, plus one for the commit.
    Host.until(() -> s.input.size() == 4);
    assertEquals("[" + keys("Escape") + "]", ev(s, 0));
    assertEquals("[" + keys("Tab") + "]", ev(s, 1));
    assertEquals("[" + keys("Enter") + "]", ev(s, 2));
    assertEquals("[{\"t\":\"u\",\"s\":\"hi\"}," + keys("Enter") + "]", ev(s, 3));
  }

  @Test
  public void tapsWaitForAPaintedFramePinchZoomsAndPanMoves() throws Exception {
    RemoteDesktopActivity rd = openDesktop().get();
    Desk.Stream s = Desk.stream(World.PEER);
    View stage = (View) find(root(rd), "phone.rd.up").getParent().getParent();
    TextureView tv = (TextureView) ((ViewGroup) stage).getChildAt(0);
    float cx = stage.getWidth() / 2f, cy = stage.getHeight() / 2f;
    // A tap on the centre before any frame is painted must send nothing. The Esc sent after it is
    // therefore the first message.
    touch(stage, MotionEvent.ACTION_DOWN, cx, cy, -1);
    touch(stage, MotionEvent.ACTION_UP, cx, cy, -1);
    tap(root(rd), "Esc");
    Host.until(() -> s.input.size() == 1);
    assertTrue("nothing painted: the tap sent nothing", s.input.get(0).contains("Escape"));
    // Android gives the view its surface (Robolectric does not); the engine answers with a key frame.
    tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), tv.getWidth(), tv.getHeight());
    // Exactly one key-frame request must follow the new surface.
    assertEquals("a new decoder asks for a key frame", 1, s.keyframes);
    // The status text disappears once a frame is painted; taps count from then on.
    Host.until(() -> find(root(rd), "phone.rd.up") == null);
    touch(stage, MotionEvent.ACTION_DOWN, cx, cy, -1);
    touch(stage, MotionEvent.ACTION_UP, cx, cy, -1);
    Host.until(() -> s.input.size() == 2);
    // A tap at the stage's centre is sent as 32768 on both axes, as a move followed by button 0
    // down and up at that point.
    String at = "\"x\":32768,\"y\":32768}";
    assertEquals("[{\"t\":\"m\"," + at + ",{\"t\":\"b\",\"b\":0,\"d\":true," + at + ",{\"t\":\"b\",\"b\":0,\"d\":false," + at + "]", ev(s, 1));
    // A plain tap must request no view change.
    assertTrue(s.views.isEmpty());
    touch(stage, MotionEvent.ACTION_DOWN, cx - 100, cy, -1);
    // The second finger's down carries pointer index 1 in the action bits. The fingers start 200
    // px apart and spread out in steps to 300 px (d from 110 to 150).
    touch(stage, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 100, cy, cx + 100);
    for (int d = 110; d <= 150; d += 10) touch(stage, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d);
    touch(stage, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 150, cy, cx + 150);
    touch(stage, MotionEvent.ACTION_UP, cx - 150, cy, -1);
    // Three inputs are expected by now: the first Esc, the painted tap, and settle's Esc.
    settle(root(rd), s, 3);
    long[] zoomed = s.views.get(s.views.size() - 1);
    // The test reads the third value of the latest requested view as its size; after a pinch out
    // it must be below 65536.
    assertTrue("pinching out asks for a smaller part of the screen", zoomed[2] < 65536);
    touch(stage, MotionEvent.ACTION_DOWN, cx, cy, -1);
    // A single finger drags 100 px left in five 20 px moves.
    for (int d = 20; d <= 100; d += 20) touch(stage, MotionEvent.ACTION_MOVE, cx - d, cy, -1);
    touch(stage, MotionEvent.ACTION_UP, cx - 100, cy, -1);
    settle(root(rd), s, 4);
    assertTrue("panning left moves the view right", s.views.get(s.views.size() - 1)[0] > zoomed[0]);
  }

  /** Lets the views asked after a gesture go out: a key sent behind them on the lane arrives after them. */
  static void settle(View root, Desk.Stream s, int inputs) {
    // Waits 200 ms so pending view requests go out before the Esc that marks the end of the
    // gesture.
    Host.idle(200);
    tap(root, "Esc");
    Host.until(() -> s.input.size() == inputs);
  }

  @Test
  public void typingSendsOnlyWhatChanged() throws Exception {
    RemoteDesktopActivity rd = desk(true).get();
    Desk.Stream s = Desk.stream(World.PEER);
    InputConnection ic = editor(root(rd)).onCreateInputConnection(new EditorInfo());
    // Composing "helo" sends it whole. Changing it to "hello" keeps the shared "hel", backspaces
    // one character and sends "lo" (message 1).
    ic.setComposingText("helo", 1);
    ic.setComposingText("hello", 1);
    // Finishing composition sends nothing, since the text is unchanged.
    ic.finishComposingText();
    // Deleting two characters before the cursor becomes two Backspace pairs. The zero-length
    // delete after it sends nothing.
    ic.deleteSurroundingText(2, 0);
    ic.deleteSurroundingText(0, 0);
    // The D-pad left down and up together make one ArrowLeft pair.
    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
    // A lone down on the A key is sent as the text "a", not as a key event.
    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    Host.until(() -> s.input.size() == 5);
    assertEquals("[{\"t\":\"u\",\"s\":\"helo\"}]", ev(s, 0));
    assertEquals("[" + keys("Backspace") + ",{\"t\":\"u\",\"s\":\"lo\"}]", ev(s, 1));
    assertEquals("[" + keys("Backspace") + "," + keys("Backspace") + "]", ev(s, 2));
    assertEquals("[" + keys("ArrowLeft") + "]", ev(s, 3));
    assertEquals("[{\"t\":\"u\",\"s\":\"a\"}]", ev(s, 4));
  }

  static String ev(Desk.Stream s, int i) {
    // Removes the {"g":0,"ev": prefix and the final closing brace, leaving only the event array.
    return s.input.get(i).substring("{\"g\":0,\"ev\":".length(), s.input.get(i).length() - 1);
  }

  @Test
  public void turningReboxesAndLeavingEndsTheStream() throws Exception {
    ActivityController<RemoteDesktopActivity> c = desk(true);
    Desk.Stream s = Desk.stream(World.PEER);
    // The desktop opens in portrait, so its box is taller than wide.
    assertTrue(s.boxH > s.boxW);
    RuntimeEnvironment.setQualifiers("+land");
    // After switching to landscape, the new stage size must reach the stream as a wider box.
    c.configurationChange();
    Host.until(() -> s.boxW > s.boxH);
    View stage = (View) find(root(c.get()), "phone.rd.up").getParent().getParent();
    assertEquals(stage.getWidth() + "x" + stage.getHeight(), s.boxW + "x" + s.boxH);
    tap(root(c.get()), "Tab");
    // Pausing closes the stream, but the Tab tapped just before must still be delivered.
    c.pause();
    Host.until(() -> !s.open);
    assertEquals("input queued before leaving still goes", 1, s.input.size());
  }

  @Test
  public void eachEndShowsItsNoteAndAFailedStartSaysWhy() throws Exception {
    RemoteDesktopActivity rd = desk(false).get();
    assertTrue(Host.texts(rd).contains("this machine is offline"));
    // Turning on sound for an offline device toasts the failure reason and leaves the button on
    // phone.rd.sound_on.
    tap(root(rd), "phone.rd.sound_on");
    Host.until(() -> ("phone.rd.sound_failed: this machine is offline").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    assertNotNull(find(root(rd), "phone.rd.sound_on"));
    // Each row holds an end reason, its title and the text shown under it. For nocodec and gone,
    // the end's detail ("no decoder") is shown instead of a sub line.
    String[][] ends = {{"busy", "phone.rd.busy", "phone.rd.busy_sub"}, {"capture", "phone.rd.capture", "phone.rd.capture_sub"},
        {"nocodec", "phone.rd.nocodec", "no decoder"}, {"lost", "phone.rd.lost", "phone.rd.lost_sub"},
        {"gone", "phone.rd.error", "no decoder"}};
    // An end for a different device id must not change this screen.
    World.it().rdListener.end("other", "busy", "");
    Host.idle(50);
    assertFalse("another device's end is not this one's", Host.texts(rd).contains("phone.rd.busy"));
    for (String[] e : ends) {
      World.it().rdListener.end(World.PEER, e[0], "no decoder");
      Host.idle(50);
      // The subtitle must come straight after the title in the screen's text order.
      assertEquals(e[0], List.of(e[1], e[2]), Host.texts(rd).subList(Host.texts(rd).indexOf(e[1]), Host.texts(rd).indexOf(e[1]) + 2));
    }
  }

  @Test
  public void soundButtonTurnsTheDeviceOnAndOffAndTheNotificationStopsAll() throws Exception {
    RemoteDesktopActivity rd = desk(true).get();
    Engine e = EngineService.engine();
    NotificationManager nm = rd.getSystemService(NotificationManager.class);
    AtomicInteger heard = new AtomicInteger();
    // Counts every PCM sample written to any AudioTrack.
    ShadowAudioTrack.addAudioDataListener((t, pcm, f) -> heard.addAndGet(pcm.length));
    tap(root(rd), "phone.rd.sound_on");
    Host.until(() -> e.rdSoundIsOn(World.PEER) && find(root(rd), "phone.rd.sound_off") != null);
    Host.until(() -> heard.get() >= 3360 * 4);
    tap(root(rd), "phone.rd.sound_off");
    Host.until(() -> !e.rdSoundIsOn(World.PEER) && find(root(rd), "phone.rd.sound_on") != null);
    String closed = "ui| rd sound " + World.PEER + " closed — written=";
    // Waits for the log line announcing that sound closed. The number after written= is its first
    // space-separated token.
    Host.until(() -> ShadowLog.getLogsForTag("MELLADEX").stream().anyMatch(l -> l.msg.startsWith(closed)));
    String line = ShadowLog.getLogsForTag("MELLADEX").stream().filter(l -> l.msg.startsWith(closed)).findFirst().get().msg;
    assertTrue("the track was started: " + line, Long.parseLong(line.substring(closed.length()).split(" ")[0]) >= 3360);
    // With sound off, no notification remains.
    assertEquals(0, shadowOf(nm).size());
    tap(root(rd), "phone.rd.sound_on");
    Host.until(() -> e.rdSoundIsOn(World.PEER));
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("this machine", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    // Sends the notification's first action. Host.services then runs the service it started, which
    // turns sound off and removes the notification.
    n.actions[0].actionIntent.send();
    Host.services();
    Host.until(() -> !e.rdSoundIsOn(World.PEER) && find(root(rd), "phone.rd.sound_on") != null);
    assertEquals(0, shadowOf(nm).size());
  }
}
