/*
 * Tests DeviceActivity screens, the ⋮ menu's device dialogs and TunnelService, driving them
 * through views and reading World's device records. The Establish shadow lets VpnService.Builder
 * accept address strings, records each interface it builds as "addresses routes dns [...] not
 * [...]", and hands out descriptors numbered 100 plus the build count, or null while refusing. Its
 * static state survives between tests, so asked() resets it. Helpers pick ⋮ items, answer dialogs
 * and take the peer offline through World.changed(). Tunnel tests set a Wi-Fi network with or
 * without a nameserver, grant or decline consent, then check TunnelService.isUp() and Net.tun().
 */
package net.melladex.android;

import static net.melladex.android.DeskTest.find;
import static net.melladex.android.DeskTest.root;
import static net.melladex.android.DeskTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.melladex.stand.Net;
import net.melladex.stand.World;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/** Devices' screens and menu, and the phone's VPN tunnel, used as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTest.Establish.class)
public class DeviceTest {
  /**
   * Android's VPN slot and its address parsing, which Robolectric lacks (its establish() gives
   * null, its builder cannot parse addresses or look up apps): keeps what the interface was built
   * with and hands out a descriptor, or null while refusing.
   */
  @Implements(VpnService.Builder.class)
  public static class Establish {
    /**
     * Static, so it collects builds across tests until asked() clears it. Its size also numbers
     * the descriptors.
     */
    static final List<String> built = new ArrayList<>();
    static boolean refuse;
    @RealObject VpnService.Builder real;

    /**
     * Failures become unchecked, so the shadowed methods keep the builder's signatures. Only
     * literal addresses are passed, and getByName parses those without a lookup.
     */
    static InetAddress ip(String a) {
      try {
        return InetAddress.getByName(a);
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Implementation
    protected VpnService.Builder addAddress(String a, int bits) {
      // Each string overload forwards to the real InetAddress overload, so the builder stores real
      // values for establish() to read back.
      return real.addAddress(ip(a), bits);
    }

    @Implementation
    protected VpnService.Builder addRoute(String a, int bits) {
      return real.addRoute(ip(a), bits);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String a) {
      return real.addDnsServer(ip(a));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String app) throws Exception {
      // An unknown package throws here, as on Android. Only the package name is kept: a later call
      // replaces the one-element list.
      RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(app, 0);
      ReflectionHelpers.setField(ReflectionHelpers.getField(real, "mConfig"), "disallowedApplications", List.of(app));
      return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
      StringBuilder b = new StringBuilder(ReflectionHelpers.getField(real, "mAddresses").toString());
      for (RouteInfo r : ReflectionHelpers.<List<RouteInfo>>getField(real, "mRoutes")) b.append(' ').append(r.getDestination());
      Object c = ReflectionHelpers.getField(real, "mConfig");
      // The line is recorded before the refuse check, so refused builds still count toward
      // built.size().
      built.add(b + " dns " + ReflectionHelpers.getField(c, "dnsServers") + " not " + ReflectionHelpers.getField(c, "disallowedApplications"));
      if (refuse) return null;
      // A temp file opened read-write gives a real descriptor to wrap.
      ParcelFileDescriptor f = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
      // The JVM keeps descriptor numbers to itself: this one goes by 100 + how many were built.
      int fd = 100 + built.size();
      return new ParcelFileDescriptor(f) {
        @Override public int detachFd() {
          return fd;
        }
      };
    }
  }

  /**
   * The dialog most recently shown, as a view tree to search.
   */
  static View dialog() {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  static JSONObject peer() {
    return World.it().devices.get(World.PEER);
  }

  /** MainActivity's bar: tabs, power, settings, ⋮. */
  static ViewGroup bar(MainActivity main) {
    // The bar is the grandparent of the Files tab's label.
    return (ViewGroup) find(root(main), "phone.settings.start_files").getParent().getParent();
  }

  /** Picks an item of MainActivity's ⋮ menu. */
  static void more(MainActivity main, String item) {
    // Opens the ⋮ popup. Every item whose title equals the text is then performed as if tapped.
    find(bar(main), "phone.menu").performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < menu.getMenu().size(); i++) {
      if (item.equals(menu.getMenu().getItem(i).getTitle().toString())) ((MenuBuilder) menu.getMenu()).performItemAction(menu.getMenu().getItem(i), 0);
    }
    Host.idle(50);
  }

  static ActivityController<DeviceActivity> screen(MainActivity main, String item) {
    more(main, item);
    // The menu's startActivity is captured, and its intent is built into a live DeviceActivity.
    return Robolectric.buildActivity(DeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
  }

  /** Answers yes to the dialog on top, with the name typed into its field. */
  static void answer(String name) {
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    // A null name leaves the field untouched, for dialogs that only confirm.
    if (name != null) ((EditText) DeskTest.editor(d.getWindow().getDecorView())).setText(name);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.idle(50);
  }

  static void offline() throws Exception {
    peer().put("online", false);
    // Marking the peer offline only takes effect once World reports the change.
    World.it().changed();
    Host.idle(50);
  }

  @Test
  public void deviceScreenShowsTunnelsFilesRenamesAndDeletes() throws Exception {
    MainActivity main = Host.launch().get();
    Activity self = screen(main, "Pixel").get();
    // The phone's own screen lists exactly these texts, in this order.
    assertEquals(List.of("Pixel", "phone.list.this_device", "phone.share.title", "Download/MellaDex/", "phone.share.inbox",
        "phone.device.rename", "phone.device.delete"), Host.texts(self));
    // This phone cannot be deleted: its delete row has no click listener.
    assertFalse(((ViewGroup) find(root(self), "phone.device.delete").getParent()).hasOnClickListeners());
    DeskTest.pickPeer(main);
    Activity d = screen(main, "this machine").get();
    assertTrue(Host.texts(d).containsAll(List.of("●  this machine", "LAN", "127.0.0.1:41641 → 127.0.0.1:41642")));
    tap(root(d), "phone.device.files");
    assertEquals(peer().getString("files_url"), shadowOf(d).getNextStartedActivity().getStringExtra("url"));
    // Clicked directly, not through tap(), so the disabled state can be checked before any idling
    // lets the request finish.
    find(root(d), "phone.device.tunnel_down").performClick();
    assertFalse("no second request while one is in flight", find(root(d), "phone.device.tunnel_down").isEnabled());
    Host.until(() -> find(root(d), "phone.device.tunnel_up") != null);
    // While the tunnel is down, the LAN path label is gone.
    assertFalse(Host.texts(d).contains("LAN"));
    tap(root(d), "phone.device.tunnel_up");
    Host.until(() -> find(root(d), "phone.device.tunnel_down") != null);
    tap(root(d), "phone.device.rename");
    // The padded name is shown trimmed, as "●  desk pc".
    answer("  desk pc ");
    Host.until(() -> find(root(d), "●  desk pc") != null);
    // The peer is taken offline first; deleting it closes the screen and removes its record.
    offline();
    tap(root(d), "phone.device.delete");
    answer(null);
    Host.until(d::isFinishing);
    assertFalse(World.it().devices.containsKey(World.PEER));
  }

  @Test
  public void deviceMenuTunnelsRenamesAndDeletes() throws Exception {
    MainActivity main = Host.launch().get();
    DeskTest.pickPeer(main);
    // The peer's menu item is titled "<name> ⋯". After the rename it reads "desk pc ⋯".
    more(main, "this machine ⋯");
    tap(dialog(), "phone.device.tunnel_down");
    // tunnel_down leaves the peer able to open again; tunnel_up leaves it able to close.
    Host.until(() -> peer().optBoolean("can_open"));
    more(main, "this machine ⋯");
    tap(dialog(), "phone.device.tunnel_up");
    Host.until(() -> peer().optBoolean("can_close"));
    more(main, "this machine ⋯");
    tap(dialog(), "phone.device.rename");
    answer("desk pc");
    Host.until(() -> "desk pc".equals(peer().optString("name")));
    offline();
    more(main, "desk pc ⋯");
    tap(dialog(), "phone.device.delete");
    answer(null);
    Host.until(() -> !World.it().devices.containsKey(World.PEER));
  }

  @Test
  public void refusedActionsSayWhyAndBlankNamesAreNotSent() throws Exception {
    MainActivity main = Host.launch().get();
    DeskTest.pickPeer(main);
    offline();
    more(main, "this machine ⋯");
    tap(dialog(), "phone.device.delete");
    // The peer comes back online between opening the delete dialog and confirming. The refusal
    // text then appears inside the dialog.
    peer().put("online", true);
    answer(null);
    Host.until(() -> find(dialog(), "this machine is online") != null);
    // Closes the tunnel through the engine, so the screen offers tunnel_up.
    EngineService.engine().tunnel(World.PEER, false);
    Activity d = screen(main, "this machine").get();
    tap(root(d), "phone.device.rename");
    // A name of only blanks is not sent; the name stays "this machine".
    answer("  ");
    // The peer goes offline before tunnel_up, so that request fails and shows
    // phone.device.tunnel_failed.
    peer().put("online", false);
    tap(root(d), "phone.device.tunnel_up");
    Host.until(() -> find(root(d), "phone.device.tunnel_failed") != null);
    assertEquals("this machine", peer().optString("name"));
    assertTrue(World.it().devices.containsKey(World.PEER));
  }

  /** The phone's Wi-Fi, with a nameserver of its own. */
  static void wifi(MainActivity main, boolean nameserver) {
    ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
    Network n = cm.getActiveNetwork();
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(cm).setNetworkCapabilities(n, caps);
    LinkProperties lp = new LinkProperties();
    if (nameserver) lp.addDnsServer(InetAddress.getLoopbackAddress());
    shadowOf(cm).setLinkProperties(n, lp);
  }

  /** Launches the app and answers the notification question; the tunnel's consent is asked next. */
  static MainActivity asked(boolean nameserver) {
    // Resets the shadow's static state left by earlier tests.
    Establish.built.clear();
    Establish.refuse = false;
    MainActivity main = Host.launch().get();
    wifi(main, nameserver);
    // The first result-request is the notification permission. It is answered with code 0
    // (granted), after which VPN consent is requested.
    main.onRequestPermissionsResult(shadowOf(main).getNextStartedActivityForResult().requestCode,
        new String[] {"android.permission.POST_NOTIFICATIONS"}, new int[] {0});
    return main;
  }

  static Intent started() {
    return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
  }

  @Test
  public void tunnelBuildsFromTheEngineAfterConsentRebuildsAndTearsDown() throws Exception {
    MainActivity main = asked(true);
    // Consent granted. The service start it causes is captured and run.
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    ServiceController<TunnelService> tun = Robolectric.buildService(TunnelService.class, started()).create().startCommand(0, 1);
    assertTrue(TunnelService.isUp());
    assertEquals(List.of("[100.64.0.2/32] 100.64.0.0/10 dns [100.64.0.53] not [net.melladex.android]"), Establish.built);
    // The first build holds descriptor 100 + 1.
    assertEquals(101, Net.tun().fd);
    assertEquals("127.0.0.1", Net.tun().upstream);
    World.it().settings.put("exit_on", true).put("exit_device", "this machine");
    World.it().changed();
    Host.idle(50);
    assertEquals("[100.64.0.2/32] 100.64.0.0/10 0.0.0.0/0 dns [100.64.0.53] not [net.melladex.android]", Establish.built.get(1));
    assertTrue(TunnelService.isUp());
    assertEquals(102, Net.tun().fd);
    // Revoking brings the tunnel down and resets the descriptor to -1.
    tun.get().onRevoke();
    assertFalse(TunnelService.isUp());
    assertEquals(-1, Net.tun().fd);
    // With prepare returning null, the following result call leads to a new service start without
    // asking for consent again.
    ShadowVpnService.setPrepareResult(null);
    main.onRequestPermissionsResult(8, new String[0], new int[0]);
    tun.withIntent(started()).startCommand(0, 2);
    assertTrue(TunnelService.isUp());
    // Power off: the next service start tears the tunnel down and clears the rebuilder. Running
    // services then stops the engine.
    find(bar(main), "phone.power").performClick();
    tun.withIntent(started()).startCommand(0, 3);
    assertFalse(TunnelService.isUp());
    assertEquals(-1, Net.tun().fd);
    assertNull(World.it().tunRebuilder);
    Host.services();
    assertNull(EngineService.engine());
    // Power on: once the engine runs, the tunnel comes back on this screen.
    find(bar(main), "phone.power").performClick();
    // Host.services starts the engine; the idle gives it time to send the tunnel's ACTION_UP
    // start.
    Host.services();
    Host.idle(300);
    Intent up = started();
    assertEquals(TunnelService.ACTION_UP, up.getAction());
    tun.withIntent(up).startCommand(0, 4);
    assertTrue(TunnelService.isUp());
    tun.destroy();
  }

  @Test
  public void tunnelStaysDownWithoutConsentNameserverOrInterface() throws Exception {
    MainActivity main = asked(true);
    // Consent declined: no service is started. A later result with code 8 does not ask again.
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull("declined: no tunnel", started());
    main.onRequestPermissionsResult(8, new String[0], new int[0]);
    assertNull("asked once only", shadowOf(main).getNextStartedActivityForResult());
    for (int i = 0; i < 2; i++) {
      // Pass 0: Wi-Fi without a nameserver, so nothing is built. Pass 1: with a nameserver but the
      // builder refusing, so one build is recorded. Both passes leave the service stopped and the
      // descriptor at -1.
      wifi(main, i == 1);
      Establish.refuse = i == 1;
      ServiceController<TunnelService> tun = Robolectric.buildService(TunnelService.class,
          new Intent(main, TunnelService.class).setAction(TunnelService.ACTION_UP)).create().startCommand(0, 1);
      assertFalse(TunnelService.isUp());
      assertTrue(shadowOf(tun.get()).isStoppedBySelf());
      assertEquals(-1, Net.tun().fd);
      assertEquals(i, Establish.built.size());
      tun.destroy();
    }
  }
}
