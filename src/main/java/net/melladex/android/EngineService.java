package net.melladex.android;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;

/**
 * Owns the engine: starts it with this phone's folders and hands it what it asks of the phone
 * (its files, a log sink, the nameservers, the sync listener and the link info). The screens
 * reach the engine only through engine().
 */
public final class EngineService extends Service {
  private static final String TAG = "MELLADEX";

  /** Network changes this soon after the tunnel replaced its own interface are ours, not the phone's. */
  private static final long OWN_CHANGE_MS = 5000;

  private static volatile Engine engine;
  private static volatile EngineLog log;
  private static volatile ConnectivityManager connectivity;
  private static volatile long replacingUntil;

  private ConnectivityManager.NetworkCallback networks;

  /** The running engine, or null until the service has started it. */
  static Engine engine() {
    return engine;
  }

  /** A line for the engine log, so the app's own steps sit beside the engine's. */
  static void note(String line) {
    Log.i(TAG, line);
    EngineLog l = log;
    if (l != null) l.append(line);
  }

  /** The network the phone would use without this app's VPN, or null when there is none. */
  static Network underlying() {
    ConnectivityManager cm = connectivity;
    if (cm == null) return null;
    for (Network n : cm.getAllNetworks()) {
      NetworkCapabilities caps = cm.getNetworkCapabilities(n);
      if (caps != null
          && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
          && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return n;
    }
    return null;
  }

  /** The tunnel is replacing its own interface: the network changes that follow are not news. */
  static void replacingOwnInterface() {
    replacingUntil = SystemClock.elapsedRealtime() + OWN_CHANGE_MS;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    connectivity = getSystemService(ConnectivityManager.class);
    File own = getExternalFilesDir(null);
    File logs = new File(own == null ? getFilesDir() : own, "logs");
    logs.mkdirs();
    log = new EngineLog(logs);
    String host = Build.MODEL == null ? "android" : Build.MODEL;
    Engine e = Mobile.start("[]", getFilesDir().getAbsolutePath(), host,
        "android " + Build.VERSION.RELEASE, getCacheDir().getAbsolutePath());
    if (e == null) {
      Log.e(TAG, "engine| did not start");
      stopSelf();
      return;
    }
    e.setLogSink(log::append);
    e.setPhoneFiles(new PhoneStore(this));
    e.setNameservers(() -> Dns.servers(connectivity, underlying()));
    e.setLinkInfo(EngineService::linkInfo);
    e.setSyncListener(json -> Sync.heard(this, json));
    e.syncSetOnWifi("wifi".equals(linkInfo()));
    engine = e;
    Sync.heard(this, e.syncList());
    networks = new ConnectivityManager.NetworkCallback() {
      @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities caps) { moved(); }
      @Override public void onLost(Network n) { moved(); }
    };
    try {
      connectivity.registerDefaultNetworkCallback(networks);
    } catch (RuntimeException ex) {
      Log.w(TAG, "engine| no network callback: " + ex);
      networks = null;
    }
    note("engine| started " + Mobile.build());
  }

  /** The phone's network moved: the engine re-reads its paths, and the sync learns about Wi-Fi. */
  private void moved() {
    Engine e = engine;
    if (e == null || SystemClock.elapsedRealtime() < replacingUntil) return;
    e.syncSetOnWifi("wifi".equals(linkInfo()));
    e.networkChanged();
  }

  /** The underlying link's kind: "wifi", "cellular", "ethernet", or "" when offline. */
  private static String linkInfo() {
    ConnectivityManager cm = connectivity;
    Network n = underlying();
    NetworkCapabilities caps = cm == null || n == null ? null : cm.getNetworkCapabilities(n);
    if (caps == null) return "";
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "";
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (Sync.ACTION_PAUSE.equals(action) || Sync.ACTION_NOW.equals(action)) Sync.act(intent);
    else if (RdSound.ACTION_OFF.equals(action)) RdSound.it.offAll();
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    if (networks != null) connectivity.unregisterNetworkCallback(networks);
    Engine e = engine;
    engine = null;
    if (e != null) e.stop();
    note("engine| stopped");
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
