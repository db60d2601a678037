package net.melladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import net.melladex.stand.Desk;
import net.melladex.stand.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Remote desktop and its sound, opened and used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class DeskTest {
  /** The view showing this text (or described so), or null. */
  static View find(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))
        || text.equals(String.valueOf(v.getContentDescription()))) return v;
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
    assertNotNull(text + " is not shown: " + all(root), v);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    assertTrue(text + " is disabled", v.isEnabled());
    v.performClick();
    Host.idle(50);
  }

  static String all(View v) {
    StringBuilder b = new StringBuilder();
    if (v instanceof TextView) b.append('[').append(((TextView) v).getText()).append(']');
    if (v.getContentDescription() != null) b.append('{').append(v.getContentDescription()).append('}');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(all(((ViewGroup) v).getChildAt(i)));
    return b.toString();
  }

  /** The view the keyboard types into. */
  static View editor(View v) {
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
    tap(root(main), "Pixel  ▾");
    tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "this machine");
  }

  /** The desktop as the Sessions tab's row opens it. */
  static ActivityController<RemoteDesktopActivity> openDesktop() {
    MainActivity main = Host.launch().get();
    pickPeer(main);
    tap(root(main), "phone.settings.start_sessions");
    Host.until(() -> find(root(main), "phone.rd.row") != null);
    tap(root(main), "phone.rd.row");
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(RemoteDesktopActivity.class.getName(), opened.getComponent().getClassName());
    ActivityController<RemoteDesktopActivity> c = Robolectric.buildActivity(RemoteDesktopActivity.class, opened).setup();
    Host.until(() -> Host.texts(c.get()).contains("phone.rd.up"));
    return c;
  }

  static String keys(String code) {
    return "{\"t\":\"k\",\"c\":\"" + code + "\",\"d\":true},{\"t\":\"k\",\"c\":\"" + code + "\",\"d\":false}";
  }

  @Test
  public void desktopOpensFromTheSessionsRowAndTakesKeysAndText() {
    RemoteDesktopActivity rd = openDesktop().get();
    Desk.Stream s = Desk.stream(World.PEER);
    View stage = (View) find(root(rd), "phone.rd.up").getParent().getParent();
    assertEquals(stage.getWidth() + "x" + stage.getHeight(), s.boxW + "x" + s.boxH);
    tap(root(rd), "Esc");
    tap(root(rd), "Tab");
    tap(root(rd), "Enter");
    tap(root(rd), "keyboard");
    InputMethodManager imm = rd.getSystemService(InputMethodManager.class);
    assertTrue("the keyboard shows", shadowOf(imm).isSoftInputVisible());
    InputConnection ic = editor(root(rd)).onCreateInputConnection(new EditorInfo());
    ic.commitText("hi\n", 1);
    Host.until(() -> s.input.size() == 4);
    assertEquals("{\"g\":0,\"ev\":[" + keys("Escape") + "]}", s.input.get(0));
    assertEquals("{\"g\":0,\"ev\":[" + keys("Tab") + "]}", s.input.get(1));
    assertEquals("{\"g\":0,\"ev\":[" + keys("Enter") + "]}", s.input.get(2));
    assertEquals("{\"g\":0,\"ev\":[{\"t\":\"u\",\"s\":\"hi\"}," + keys("Enter") + "]}", s.input.get(3));
  }
}
