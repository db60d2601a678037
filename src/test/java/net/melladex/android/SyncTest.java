/*
 * Robolectric tests that drive folder sync from a phone folder to a temporary peer folder through
 * the file explorer, the Settings and Sync screens, notification buttons and direct engine calls.
 * Each test makes its own peer directory, publishes it in the melladex.peer system property and
 * starts on Wi-Fi before launching anything. Progress is awaited by polling with Host.until on the
 * first pair's state and on files appearing in the peer folder, never by fixed waits alone. The
 * helpers find widgets by their shown text or content description, walking only visible views, and
 * the pair()/state() helpers read the first entry of Sync.pairs(). Teardown clears both system
 * properties and deletes the peer tree.
 */
package net.melladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.melladex.mobile.Engine;
import net.melladex.mobile.SyncListener;
import net.melladex.stand.Terms;
import net.melladex.stand.World;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Sync a phone folder to the peer: start, follow, the Sync screen, Wi-Fi only, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  /**
   * Canonical temp directory that plays the peer's file system; a new one is made before each test
   * and deleted after it.
   */
  private File peer;

  @Before
  public void ownPeerFolder() throws Exception {
    // Canonical so that paths built from it compare equal with pair().to and with the intent
    // extras, even when the temp directory sits behind a symbolic link.
    peer = Files.createTempDirectory("peer").toFile().getCanonicalFile();
    System.setProperty("melladex.peer", peer.getPath());
    // Every test starts on Wi-Fi; the tests that need mobile data switch with wifi(false).
    wifi(true);
  }

  @After
  public void dropPeerFolder() throws Exception {
    // A status that comes late must not leave a repaint queued past this test's looper.
    Host.fresh();
    Thread.sleep(20);
    Host.idle(300);
    // The quota property is cleared too, so the 1000-byte quota of the low-room test cannot carry
    // into the next test.
    System.clearProperty("melladex.peer");
    System.clearProperty("melladex.peer.quota");
    try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(peer.toPath())) {
      // Reverse path order puts children before their parents, so each directory is already empty
      // when its turn to be deleted comes; failed deletes are ignored.
      all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
  }

  @Test
  public void startFromTheExplorerCopiesTheFolderAndRefusesTheSameDestinationAgain() throws Exception {
    Activity main = Host.launch().get();
    folder(Downloads.inbox(), "Trip", "a.jpg", "notes.txt");
    folder(Downloads.inbox(), "Trip2", "c.jpg");
    File to = folder(peer, "Backup");
    pickSyncDest(main, "Trip", to);
    // 2 files and 14 B: each helper-made file holds its own name, so a.jpg is 5 bytes and
    // notes.txt 9 bytes.
    assertTrue(all(dialog()), all(dialog()).contains("phone.sync.first_count 2 14 B"));
    yes();
    Host.until(() -> "ok".equals(state()) && new File(to, "notes.txt").isFile());
    assertEquals("notes.txt", read(new File(to, "notes.txt")));
    assertEquals(new File(Downloads.inbox(), "Trip").getPath(), pair().from);
    // Trip2 aims at the same Backup destination, so after confirming, the start is refused with
    // the same-destination toast and the pair count stays at 1.
    pickSyncDest(main, "Trip2", to);
    yes();
    Host.until(() -> "phone.sync.same".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(1, Sync.pairs().size());
  }

  @Test
  public void followTheBandTheWaitingMarksTheBarAndSettings() throws Exception {
    Activity main = Host.launch().get();
    File trip = folder(Downloads.inbox(), "Trip", "a.jpg");
    folder(Downloads.inbox(), "Trip2");
    File to = folder(peer, "Backup");
    // The worker waits on its first send, so the bar shows the pair while it sends.
    CountDownLatch go = new CountDownLatch(1);
    SyncListener ear = World.it().syncListener;
    // Wraps the existing listener: every message is still forwarded, and only the thread named
    // sync is held on a sending status, for up to 10 seconds, until go is counted down.
    World.it().syncListener = json -> {
      ear.onSync(json);
      if (json.contains("\"sending\"") && "sync".equals(Thread.currentThread().getName())) await(go);
    };
    engine().syncAdd(trip.getPath(), World.PEER, to.getPath());
    Host.until(() -> action("phone.sync.pause") != null);
    // Pause is pressed while the worker is still held inside its first send; go is released only
    // afterwards.
    action("phone.sync.pause").actionIntent.send();
    Host.services();
    go.countDown();
    Host.until(() -> "paused".equals(state()) && action("phone.sync.pause") == null);
    // b.jpg is added while the pair is paused, so its row must show the waiting mark instead of
    // being sent.
    folder(trip, ".", "b.jpg");
    ListView list = list(main);
    open(list, "MellaDex");
    open(list, "Trip");
    Host.until(() -> row(list, "b.jpg").contains("phone.sync.waiting"));
    // a.jpg, already sent, shows its size of 5 bytes (the length of its name).
    assertTrue(row(list, "a.jpg").contains("5 B"));
    String shown = all(root(main));
    assertTrue(shown, shown.contains("phone.sync.paused") && shown.contains("→ this machine · " + to));
    tap(root(main), "→ this machine · " + to);
    shown = all(root(next(main, SyncActivity.class)));
    assertTrue(shown, shown.contains("phone.sync.k_state") && shown.contains("phone.sync.k_room"));
    main.onBackPressed();
    open(list, "Trip2");
    Host.until(() -> all(root(main)).contains("Download/MellaDex/Trip2"));
    // Trip2 has no pair, so its listing shows no destination line.
    assertFalse(all(root(main)).contains("→ this machine"));
    Activity settings = settings(main);
    shown = all(root(settings));
    assertTrue(shown, shown.contains(Sync.fromLabel(trip.getPath())) && shown.contains("→ this machine · " + to));
    described(root(settings), "phone.sync.resume").performClick();
    Host.until(() -> "ok".equals(state()) && new File(to, "b.jpg").isFile());
    Host.until(() -> described(root(settings), "phone.sync.pause") != null);
  }

  @Test
  public void theSyncScreenShowsTheLogAndCarriesOutItsActions() throws Exception {
    wifi(false);
    Activity main = Host.launch().get();
    File trip = folder(Downloads.inbox(), "Trip");
    // Makes 22 files named 00.txt through 21.txt, enough that the log needs its more button.
    for (int i = 0; i < 22; i++) folder(trip, ".", String.format("%02d.txt", i));
    File to = folder(peer, "Backup"), other = folder(peer, "Other");
    String id = engine().syncAdd(trip.getPath(), World.PEER, to.getPath());
    // Wi-Fi was off before the pair was added, so the pair waits instead of sending.
    Host.until(() -> "wait-wifi".equals(state()));
    Activity settings = settings(main);
    tap(root(settings), Sync.fromLabel(trip.getPath()));
    Activity sync = next(settings, SyncActivity.class);
    Host.until(() -> all(root(sync)).contains("phone.sync.waiting"));
    tap(root(sync), "phone.sync.send_now");
    Host.until(() -> "ok".equals(state()) && all(root(sync)).contains("phone.sync.more"));
    // Only the newest log entries show at first; 00.txt appears only after tapping more.
    assertFalse(all(root(sync)).contains("00.txt"));
    tap(root(sync), "phone.sync.more");
    Host.until(() -> all(root(sync)).contains("00.txt"));
    tap(root(sync), "phone.sync.pause");
    Host.until(() -> pair().paused && all(root(sync)).contains("phone.sync.resume"));
    tap(root(sync), "phone.sync.resume");
    Host.until(() -> !pair().paused && all(root(sync)).contains("phone.sync.pause"));
    tap(root(sync), "phone.sync.open_dest");
    Intent dest = shadowOf(sync).getNextStartedActivity();
    assertEquals(to.getPath(), dest.getStringExtra("start"));
    assertEquals(World.PEER, dest.getStringExtra("device"));
    wifi(true);
    tap(root(sync), "phone.sync.resync");
    yes();
    // 44 matches the 22 files logged twice, once for the first send and once for the confirmed
    // resync.
    Host.until(() -> "ok".equals(state()) && recentCount(id) == 44);
    tap(root(sync), "phone.sync.move");
    Activity pick = next(sync, ExplorerActivity.class);
    ListView list = list(pick);
    // The picker opens in Backup; going up and into Other, then waiting until the list has .. but
    // no Other entry, confirms the listing is inside Other.
    open(list, "..");
    open(list, "Other");
    Host.until(() -> at(list, "..") >= 0 && at(list, "Other") < 0);
    tap(root(pick), "phone.sync.move_here");
    yes();
    // The move is done when the pair points at Other, the last file is there, the state is ok and
    // the picker has closed.
    Host.until(() -> other.getPath().equals(pair().to) && new File(other, "21.txt").isFile() && "ok".equals(state())
        && pick.isFinishing());
    tap(root(sync), "phone.sync.off");
    yes();
    // Turning the pair off removes it and closes its Sync screen.
    Host.until(() -> Sync.pairs().isEmpty() && sync.isFinishing());
  }

  @Test
  public void offWifiThePairWaitsAndSendNowSendsAnyway() throws Exception {
    Activity main = Host.launch().get();
    File trip = folder(Downloads.inbox(), "Trip", "a.jpg");
    File to = folder(peer, "Backup");
    wifi(false);
    // Lets the network change settle before the pair is added, so it starts out waiting for Wi-Fi.
    Host.idle(50);
    engine().syncAdd(trip.getPath(), World.PEER, to.getPath());
    Host.until(() -> "wait-wifi".equals(state()) && action("phone.sync.send_now") != null);
    assertFalse(new File(to, "a.jpg").exists());
    Activity settings = settings(main);
    // Off Wi-Fi, the Settings row offers send now with a trailing arrow.
    assertTrue(all(root(settings)).contains("phone.sync.send_now ›"));
    action("phone.sync.send_now").actionIntent.send();
    Host.services();
    Host.until(() -> "ok".equals(state()) && new File(to, "a.jpg").isFile());
    // With Wi-Fi only turned off in Settings, what waits goes off Wi-Fi too.
    folder(trip, ".", "b.jpg");
    ((ViewGroup) text(root(settings), "phone.sync.wifi_only").getParent()).getChildAt(1).performClick();
    // The Wi-Fi only switch is the second child of its row, next to the label; after the click
    // b.jpg goes over mobile data without send now.
    Host.until(() -> !Sync.wifiOnly() && "ok".equals(state()) && new File(to, "b.jpg").isFile());
  }

  /**
   * A settled pair sends new and changed files by itself; with the power off nothing goes until it
   * is on again. Then, on the same screen, the shown panes read and listen again and sound is heard.
   */
  @Test
  public void aPairFollowsItsFolderWhileTheEngineRuns() throws Exception {
    MainActivity main = Host.launch().get();
    File trip = folder(Downloads.inbox(), "Trip", "a.jpg");
    File to = folder(peer, "Backup");
    engine().syncAdd(trip.getPath(), World.PEER, to.getPath());
    Host.until(() -> "ok".equals(state()) && new File(to, "a.jpg").isFile());
    folder(trip, ".", "b.jpg");
    Files.write(new File(trip, "a.jpg").toPath(), "a.jpg, again".getBytes());
    // 12 is the length of "a.jpg, again", so the changed file has arrived in full.
    Host.until(() -> new File(to, "b.jpg").isFile() && new File(to, "a.jpg").length() == 12);
    assertEquals("a.jpg, again", read(new File(to, "a.jpg")));
    // The files pane shows the peer's Backup, sound was heard once, and Sessions is in front.
    ListView list = list(main);
    DeskTest.pickPeer(main);
    open(list, "phone.files.home");
    open(list, "Backup");
    // A remote desktop screen for the peer, used only for its sound toggles.
    RemoteDesktopActivity rd = Robolectric.buildActivity(RemoteDesktopActivity.class, new Intent()
        .putExtra("device", World.PEER).putExtra("device_name", "this machine")).setup().get();
    DeskTest.tap(root(rd), "phone.rd.sound_on");
    DeskTest.tap(root(rd), "phone.rd.sound_off");
    tap(root(main), "phone.settings.start_sessions");
    engine().sessCall(World.PEER, "sess.open", "[{}]");
    // Power off; c.jpg, written while off, must not reach the peer even after 1.5 seconds.
    described(root(main), "phone.power").performClick();
    Host.services();
    folder(trip, ".", "c.jpg");
    Thread.sleep(1500);
    assertFalse(new File(to, "c.jpg").exists());
    // Power on again: the pending c.jpg goes out, and the session opened before the power cycle
    // shows in the list as sh 1.
    described(root(main), "phone.power").performClick();
    Host.services();
    Host.until(() -> new File(to, "c.jpg").isFile());
    Host.until(() -> all(root(main)).contains("sh 1\n") && all(root(main)).contains("phone.sess.new"));
    engine().sessCall(World.PEER, "sess.rename", "[\"s1\", \"build\"]");
    Host.until(() -> all(root(main)).contains("build\n"));
    tap(root(main), "phone.sess.new");
    TermView term = TerminalTest.view(next(main, TerminalActivity.class));
    Host.until(() -> TerminalTest.screen(term).endsWith("$ "));
    TerminalTest.type(term, "echo back\n");
    Host.until(() -> TerminalTest.screen(term).contains("\nback\n"));
    // The folder watch is back: a file written into the shown folder appears by itself.
    tap(root(main), "phone.settings.start_files");
    folder(to, ".", "d.jpg");
    Host.until(() -> at(list, "c.jpg") >= 0 && at(list, "d.jpg") >= 0);
    DeskTest.tap(root(rd), "phone.rd.sound_on");
    // Two sound-on log lines: one from the tap before the power cycle and one from this tap.
    Host.until(() -> ShadowLog.getLogsForTag("MELLADEX").stream()
        .filter(l -> l.msg.startsWith("ui| rd sound " + World.PEER + " {")).count() == 2);
    // Still one notification while sound plays after the power cycle.
    assertEquals(1, shadowOf(notifications()).size());
    DeskTest.tap(root(rd), "phone.rd.sound_off");
    // Ends the terminals this test opened.
    Terms.stopAll();
  }

  @Test
  public void theMediaPermissionGatesAStartOutsideTheSharedFolderFromEitherHost() throws Exception {
    MainActivity main = Host.launch().get();
    // DCIM under the storage root lies outside the app's download inbox, so starting a sync from
    // it asks for media permission.
    File cam = folder(new File(Ui.storageRoot()), "DCIM", "p.jpg");
    File to = folder(peer, "Cam");
    Sync.askStart(main, cam.getPath(), World.PEER, "this machine", to.getPath(), null);
    String[] perms = shadowOf(main).getLastRequestedPermission().requestedPermissions;
    assertEquals(Sync.REQUEST_MEDIA, shadowOf(main).getLastRequestedPermission().requestCode);
    int no = PackageManager.PERMISSION_DENIED, yes = PackageManager.PERMISSION_GRANTED;
    // Both media permissions denied: the dialog only offers the app's settings page.
    main.onRequestPermissionsResult(Sync.REQUEST_MEDIA, perms, new int[] {no, no});
    // Denied for good: only the app's settings page is left.
    assertTrue(all(dialog()).contains("phone.sync.media_settings"));
    dialog().dismiss();
    Activity files = Robolectric.buildActivity(ExplorerActivity.class, new Intent()
        .putExtra(ExplorerPane.EXTRA_DEVICE, ExplorerPane.LOCAL)).setup().get();
    Sync.askStart(files, cam.getPath(), World.PEER, "this machine", to.getPath(), null);
    // Granting images as well as answering the request, so the permission check after the result
    // agrees with it.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    // Photos granted, video denied: the start goes on.
    files.onRequestPermissionsResult(Sync.REQUEST_MEDIA, perms, new int[] {yes, no});
    // 1 file of 5 B: p.jpg holds its own 5-byte name.
    Host.until(() -> all(dialog()).contains("phone.sync.first_count 1 5 B"));
    yes();
    Host.until(() -> new File(to, "p.jpg").isFile());
  }

  @Test
  public void lowRoomWarnsOnceAndAFullFolderHoldsUntilSendNow() throws Exception {
    // A 1000-byte quota fits a.jpg (5 bytes) but not big.bin (2000 bytes), so the pair stops in
    // the full state.
    System.setProperty("melladex.peer.quota", "1000");
    Host.launch();
    File trip = folder(Downloads.inbox(), "Trip", "a.jpg");
    Files.write(new File(trip, "big.bin").toPath(), new byte[2000]);
    File to = folder(peer, "Backup");
    engine().syncAdd(trip.getPath(), World.PEER, to.getPath());
    Host.until(() -> "full".equals(state()) && action("phone.sync.send_now") != null);
    assertTrue(new File(to, "a.jpg").isFile());
    assertFalse(new File(to, "big.bin").exists());
    // A single notification: the full warning with its send now button.
    assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    // Raising the quota before send now lets big.bin through.
    System.setProperty("melladex.peer.quota", "100000");
    action("phone.sync.send_now").actionIntent.send();
    Host.services();
    Host.until(() -> "ok".equals(state()) && pair().warned);
    assertTrue(new File(to, "big.bin").isFile());
    Notification low = shadowOf(notifications()).getAllNotifications().get(0);
    assertEquals("phone.sync.low 96 KB", String.valueOf(low.extras.getCharSequence(Notification.EXTRA_TITLE)));
    // The low-room warning reuses the one notification instead of adding a second, and
    // pair().warned shows it is not repeated.
    assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
  }

  @Test
  public void aMoveOntoAnotherPairsFolderAndAnUnreadableFolderAreRefused() throws Exception {
    Activity main = Host.launch().get();
    File one = folder(peer, "One"), two = folder(peer, "Two");
    engine().syncAdd(folder(Downloads.inbox(), "A").getPath(), World.PEER, one.getPath());
    String b = engine().syncAdd(folder(Downloads.inbox(), "B").getPath(), World.PEER, two.getPath());
    Host.until(() -> Sync.pairs().size() == 2);
    // Go stays off where the moved pair already lands.
    Activity pick = Robolectric.buildActivity(ExplorerActivity.class, new Intent()
        .putExtra(ExplorerPane.EXTRA_DEVICE, World.PEER).putExtra(ExplorerPane.EXTRA_START, two.getPath())
        .putExtra(ExplorerPane.EXTRA_ONLY_START, true).putExtra(ExplorerPane.EXTRA_SYNC_MOVE, b)).setup().get();
    Host.until(() -> at(list(pick), "..") >= 0);
    // Move here stays disabled at Two because pair b already lands there.
    assertFalse(text(root(pick), "phone.sync.move_here").isEnabled());
    // Moving b onto One, the folder of the other pair, is refused with the same-destination toast,
    // and b still points at Two.
    Sync.askMove(main, b, World.PEER, "this machine", one.getPath(), null);
    yes();
    Host.until(() -> "phone.sync.same".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(two.getPath(), Sync.pair(b).to);
    // Starting from a folder that does not exist shows the first-count dialog with cannot read
    // instead of a count.
    Sync.askStart(main, new File(Downloads.inbox(), "Gone").getPath(), World.PEER, "this machine", two.getPath(), null);
    Host.until(() -> all(dialog()).contains("phone.sync.first   cannot read"));
  }

  // ---- helpers ----

  private static Engine engine() {
    return EngineService.engine();
  }

  private static Sync.Pair pair() {
    // The first pair, or null when there is none.
    return Sync.pairs().isEmpty() ? null : Sync.pairs().get(0);
  }

  private static String state() {
    // Empty string with no pair, so the equals checks in the polls stay false instead of throwing.
    return pair() == null ? "" : pair().state;
  }

  private static long recentCount(String id) {
    try {
      // Asks for one recent entry and reads only the total count from the JSON; any failure fails
      // the test.
      return new org.json.JSONObject(engine().syncRecent(id, 1, false)).getLong("count");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The phone's link: Wi-Fi or mobile, as the system reports it to the app's network callback. */
  private static void wifi(boolean on) {
    // Replaces the capabilities of every network the system lists with Wi-Fi or cellular, each
    // with internet and not-VPN.
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    for (android.net.Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, caps);
  }

  private static File folder(File parent, String name, String... files) throws Exception {
    // Canonical, so that a name of "." returns the parent itself and lets folder(trip, ".",
    // "b.jpg") add a file to an existing folder.
    File dir = new File(parent, name).getCanonicalFile();
    dir.mkdirs();
    // Each file's content is its own name, so its size equals the name length, e.g. a.jpg is 5
    // bytes.
    for (String f : files) Files.write(new File(dir, f).toPath(), f.getBytes());
    return dir;
  }

  private static String read(File f) throws Exception {
    // Decodes with the platform default charset; the test files hold only ASCII.
    return new String(Files.readAllBytes(f.toPath()));
  }

  private static void await(CountDownLatch latch) {
    try {
      // Waits at most 10 seconds; a timeout lets the worker go on, and an interrupt is restored
      // for the caller.
      latch.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** In the files pane: pick the inbox's folder, Sync, and on the peer the destination. */
  private static void pickSyncDest(Activity a, String name, File to) throws Exception {
    ListView list = list(a);
    // The explorer may open in the inbox or in its parent, so either the folder or the MellaDex
    // entry counts as ready.
    Host.until(() -> at(list, name) >= 0 || at(list, "MellaDex") >= 0);
    if (at(list, name) < 0) open(list, "MellaDex");
    Host.until(() -> at(list, name) >= 0);
    int i = at(list, name);
    // A long press on the folder's row brings up its Sync action.
    list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
    tap(root(a), "phone.files.sync");
    assertFalse("no sync to the phone itself", text(root(a), "phone.files.sync_here").isEnabled());
    // The device chooser is the text ending in a drop-down mark; clicking it opens the popup used
    // next.
    for (View v : views(root(a))) if (v instanceof TextView && ((TextView) v).getText().toString().endsWith("  ▾")) v.performClick();
    tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "this machine");
    open(list, "phone.files.home");
    open(list, to.getName());
    // Inside the destination once .. is listed and the destination's own name is not.
    Host.until(() -> at(list, "..") >= 0 && at(list, to.getName()) < 0);
    tap(root(a), "phone.files.sync_here");
    Host.until(() -> all(dialog()).contains("phone.sync.first_count"));
  }

  private static Activity settings(Activity main) {
    for (View v : views(root(main))) {
      // Clicks every visible image button described as the settings button, then expects Settings
      // to be the next started activity.
      if (v instanceof ImageButton && "phone.settings".equals(String.valueOf(v.getContentDescription()))) v.performClick();
    }
    return next(main, SettingsActivity.class);
  }

  private static <T extends Activity> T next(Activity from, Class<T> type) {
    // Fails unless the next started intent targets the expected class, then builds and sets up
    // that activity from the same intent.
    Intent i = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), i.getComponent().getClassName());
    return Robolectric.buildActivity(type, i).setup().get();
  }

  private static NotificationManager notifications() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  /** A bar notification's button by its title, or null. */
  private static Notification.Action action(String title) {
    for (Notification n : shadowOf(notifications()).getAllNotifications()) {
      // Notifications without buttons have null actions and are skipped.
      for (int i = 0; n.actions != null && i < n.actions.length; i++) {
        if (title.equals(String.valueOf(n.actions[i].title))) return n.actions[i];
      }
    }
    return null;
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void yes() {
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the main looper run the dialog's result.
    Host.idle(50);
  }

  private static View root(Activity a) {
    return a.getWindow().getDecorView();
  }

  private static ListView list(Activity a) {
    // First ListView in layout order, among visible views only.
    for (View v : views(root(a))) if (v instanceof ListView) return (ListView) v;
    throw new AssertionError("no list");
  }

  private static int at(ListView list, String name) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Matches the entry name exactly; -1 when absent, which the polls rely on.
      if (((ExplorerPane.Entry) list.getAdapter().getItem(i)).name.equals(name)) return i;
    }
    return -1;
  }

  private static void open(ListView list, String name) {
    // Waits for the entry first, since listings load after the pane opens.
    Host.until(() -> at(list, name) >= 0);
    list.performItemClick(null, at(list, name), at(list, name));
  }

  /** The texts of a listing's row as the adapter draws it. */
  private static String row(ListView list, String name) {
    int i = at(list, name);
    // Builds a fresh row view from the adapter, so it reads what would be drawn even when the row
    // is not on screen.
    return i < 0 ? "" : all(list.getAdapter().getView(i, null, list));
  }

  private static String all(AlertDialog d) {
    // Empty when no dialog has been shown.
    return d == null ? "" : all(d.getWindow().getDecorView());
  }

  private static String all(View root) {
    StringBuilder b = new StringBuilder();
    for (View v : views(root)) if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
    return b.toString();
  }

  private static TextView text(View root, String text) {
    for (View v : views(root)) {
      // Exact text match; failure lists all visible texts to show what was on screen.
      if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
    }
    throw new AssertionError("no " + text + " in " + all(root));
  }

  private static View described(View root, String end) {
    for (View v : views(root)) {
      // Matches by ending, so a key also finds descriptions that start with other text; null when
      // none.
      if (v.getContentDescription() != null && v.getContentDescription().toString().endsWith(end)) return v;
    }
    return null;
  }

  /** Clicks what the user would hit to reach this text: it or its nearest clickable parent. */
  private static void tap(View root, String text) {
    View v = text(root, text);
    while (!v.isClickable()) v = (View) v.getParent();
    // Fails instead of clicking a disabled control.
    assertTrue(text + " is enabled", v.isEnabled());
    v.performClick();
    Host.idle(50);
  }

  /** The visible views under root, in layout order. */
  private static java.util.List<View> views(View root) {
    java.util.List<View> out = new java.util.ArrayList<>();
    // Hidden or gone subtrees are skipped entirely, so their text can never match.
    if (root.getVisibility() != View.VISIBLE) return out;
    out.add(root);
    if (root instanceof ViewGroup) {
      // Depth-first, each parent before its children, giving layout order.
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
    }
    return out;
  }
}
