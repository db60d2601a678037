/*
 * A VPN service that builds the device's tunnel interface from the engine's address, MTU, routes
 * and resolver, then hands the interface's descriptor to the engine. Starting and stopping go
 * through intents to onStartCommand. up() runs its checks and builder steps in order and stops the
 * service at the first failure. Once up, the engine gets a Rebuilder, through which it can ask for
 * the interface to be torn down and built again on the main thread. down() detaches the engine on
 * request, on revoke and on destroy.
 */
package net.melladex.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;
import net.melladex.mobile.TunRebuilder;

public final class TunnelService extends VpnService {

  static final String TAG = "MELLADEX";

  static final String ACTION_UP = "net.melladex.android.TUNNEL_UP";

  static final String ACTION_DOWN = "net.melladex.android.TUNNEL_DOWN";

  /**
   * Read from other threads without locking, hence volatile; it is true only between a successful
   * attachTun and the next down().
   */
  private static volatile boolean up;

  static boolean isUp() {
    return up;
  }

  /**
   * Returns the system consent intent, or null when consent has already been given.
   */
  static Intent consent(Context context) {
    return VpnService.prepare(context);
  }

  static void start(Context context) {
    context.startService(
        new Intent(context, TunnelService.class).setAction(ACTION_UP));
  }

  static void stop(Context context) {
    context.startService(
        new Intent(context, TunnelService.class).setAction(ACTION_DOWN));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_DOWN.equals(action)) {
      down("asked to");
      stopSelf();
      return START_NOT_STICKY;
    }
    // A repeated start while up returns without touching the live interface.
    if (up) {
      Log.i(TAG, "tunnel| already up; this request adds nothing");
      return START_NOT_STICKY;
    }
    up();
    return START_NOT_STICKY;
  }

  private void up() {
    Engine engine = EngineService.engine();
    if (engine == null) {
      Log.w(TAG, "tunnel| the engine is not running; not establishing");
      stopSelf();
      return;
    }

    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    // The nameservers of the non-VPN network become the engine's upstream before the tunnel
    // exists; an empty answer stops setup here.
    String underlying = Dns.servers(cm, EngineService.underlying());
    if (underlying.isEmpty()) {
      Log.w(TAG, "tunnel| this phone reports no nameserver outside a VPN; not establishing");
      stopSelf();
      return;
    }
    try {
      engine.setUpstreamDNS(underlying);
      Log.i(TAG, "dns| upstream = " + underlying);
    } catch (Exception e) {
      Log.e(TAG, "tunnel| the engine would not take the nameservers (" + underlying + "): " + e);
      stopSelf();
      return;
    }

    Builder builder =
        new Builder()
            .setSession("Melladex")
            .addAddress(Mobile.tunAddress(), Mobile.tunPrefixBits())
            .setMtu(Mobile.tunMTU());

    String routes = engine.tunRoutes();
    int count = 0;
    for (String route : routes.split(" ")) {
      int slash = route.indexOf('/');
      if (slash < 0) {
        Log.e(TAG, "tunnel| the engine gave a route we cannot parse (" + route + "); not establishing");
        stopSelf();
        return;
      }
      try {
        builder.addRoute(route.substring(0, slash), Integer.parseInt(route.substring(slash + 1)));
        count++;
      } catch (Exception e) {
        Log.e(TAG, "tunnel| route " + route + " was refused: " + e + "; not establishing");
        stopSelf();
        return;
      }
    }

    builder.addDnsServer(Mobile.tunResolver());

    try {
      // Keeping this app outside its own VPN keeps the engine's own traffic off the interface it
      // serves, which measureProtection then checks.
      builder.addDisallowedApplication(getPackageName());
      Log.i(TAG, "tunnel| this app (" + getPackageName() + ") is excluded from its own VPN");
    } catch (PackageManager.NameNotFoundException e) {

      Log.e(TAG, "tunnel| cannot exclude this app from its own VPN (" + e + "); not establishing");
      stopSelf();
      return;
    }

    ParcelFileDescriptor established = builder.establish();
    if (established == null) {

      Log.w(TAG, "tunnel| establish() returned null; consent missing or another VPN holds the slot");
      stopSelf();
      return;
    }

    // detachFd hands ownership of the raw descriptor to the engine, so the ParcelFileDescriptor no
    // longer closes it.
    int fd = established.detachFd();
    try {
      engine.attachTun(fd);
      up = true;
      Log.i(TAG, "tunnel| up  fd=" + fd + "  routes=" + count + "  [" + routes + "]");
      engine.setTunRebuilder(new Rebuilder());
      measureProtection(engine);
    } catch (Exception e) {
      Log.e(TAG, "tunnel| the engine would not take the descriptor: " + e);
      up = false;
      stopSelf();
    }
  }

  private void measureProtection(Engine engine) {
    Log.i(TAG, "tunnel| " + engine.checkOwnTrafficIsOutsideTheTunnel() + "  [at once]");
    // The check is logged once now and again after two seconds, the second time only if the tunnel
    // is still up.
    new Handler(Looper.getMainLooper())
        .postDelayed(
            () -> {
              if (!up) return;
              Log.i(TAG, "tunnel| " + engine.checkOwnTrafficIsOutsideTheTunnel() + "  [2s later]");
            },
            2000);
  }

  private void down(String why) {
    Engine engine = EngineService.engine();
    // The rebuilder is cleared before detaching; had reports whether the engine still held a
    // descriptor.
    if (engine != null) engine.setTunRebuilder(null);
    boolean had = engine != null && engine.detachTun();
    up = false;
    Log.i(TAG, "tunnel| down (" + why + ")  had=" + had);
  }

  @Override
  public void onRevoke() {
    down("revoked");
    stopSelf();
  }

  @Override
  public void onDestroy() {
    down("service destroyed");
    super.onDestroy();
  }

  private final class Rebuilder implements TunRebuilder {

    @Override
    public void rebuild() {
      // The request may come from any engine thread; posting to the main thread orders it with
      // onStartCommand, and a tunnel taken down in the meantime stays down.
      new Handler(Looper.getMainLooper())
          .post(
              () -> {
                if (!up) return;
                Log.i(TAG, "tunnel| the exit moved; building this interface again");

                // replacingOwnInterface is called both before the down and after the up,
                // bracketing the pair.
                EngineService.replacingOwnInterface();
                down("routes are stale");
                up();
                EngineService.replacingOwnInterface();
              });
    }
  }
}
