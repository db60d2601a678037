package net.melladex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.melladex.mobile.RdSoundListener;
import net.melladex.stand.World;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;

/** Does for the tests what Android does for the app: starts its activities and services. */
final class Host {
  private static ServiceController<EngineService> engine;

  private Host() {}

  /** A fresh world, no download left from an earlier test, and no engine running. */
  static void fresh() {
    Downloads.cancel(RuntimeEnvironment.getApplication());
    if (engine != null) engine.destroy();
    engine = null;
    // RdSound registers with the engine once per process, and this process goes on.
    RdSoundListener sound = World.it().rdSoundListener;
    World.reset();
    World.it().rdSoundListener = sound;
    // A phone's AAC decoder takes a frame in and gives out its 1024 stereo 16-bit samples;
    // Robolectric's, which passes bytes through, is given buffers that hold them (not 512 bytes).
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
  }

  /** Launches MainActivity as the launcher does, and starts the services it asks for. */
  static ActivityController<MainActivity> launch() {
    fresh();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("net.melladex.android", MainActivity.class.getName());
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    services();
    idle(300);
    return c;
  }

  /**
   * Stops the engine's service if the app stopped it, then starts (or hands the start command to)
   * each service the app asked for since the last call.
   */
  static void services() {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
      if (engine != null && i.getComponent().getClassName().equals(EngineService.class.getName())) {
        engine.destroy();
        engine = null;
      }
    }
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (i.getComponent() != null && i.getComponent().getClassName().equals(EngineService.class.getName())) {
        if (engine == null) engine = Robolectric.buildService(EngineService.class, i).create();
        engine.withIntent(i).startCommand(0, 1);
      }
    }
  }

  /** Runs the main looper, letting this much of its clock pass. */
  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Runs the main looper until the condition holds, for work that other threads post; a condition
   * that fails (a dialog not up yet) counts as not yet holding.
   */
  static void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!holds(done, System.currentTimeMillis() > end)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      idle(20);
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  private static boolean holds(BooleanSupplier done, boolean last) {
    try {
      return done.getAsBoolean();
    } catch (RuntimeException | AssertionError e) {
      if (last) throw e;
      return false;
    }
  }

  /** The visible texts of an activity's views, in layout order. */
  static List<String> texts(Activity a) {
    List<String> out = new ArrayList<>();
    walk(a.getWindow().getDecorView(), out);
    return out;
  }

  private static void walk(View v, List<String> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      CharSequence t = ((TextView) v).getText();
      if (t != null && t.length() > 0) out.add(t.toString());
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out);
    }
  }
}
