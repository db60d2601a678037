/*
 * Tests the file explorer over two places: a temporary folder that serves as the peer device, and
 * the phone's storage, made of the Downloads inbox plus a folder granted through a test documents
 * provider. The peer folder's path is passed in the melladex.peer system property before each
 * test, and both are removed afterwards. Static helpers walk only the visible views to find and
 * click texts, answer the latest dialog, and read list rows from the adapter as ExplorerPane.Entry
 * names. switchTo and peerHome move the pane between devices through the title's popup. Storage,
 * Front and the Detach shadow together let the resolver reach a DocumentsProvider over external
 * storage inside Robolectric.
 */
package net.melladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import androidx.viewpager2.widget.ViewPager2;

/** Browsing, changing, carrying and opening files on this phone and on the peer, through ExplorerPane. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = FilesTest.Detach.class)
public class FilesTest {
  /**
   * The canonical path of the peer folder; several tests compare shown texts with peer.getPath().
   */
  File peer;

  @Before
  public void peerFolder() throws Exception {
    // As on a phone, the public folders (Download) lie in the external storage that FileProvider serves.
    org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
        android.os.Environment.getExternalStorageDirectory().toPath());
    // FileProvider keeps each authority's roots in a static cache, which would still hold an earlier test's folders.
    java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    // sCache is a private static field, so it can only be reached through reflection.
    roots.setAccessible(true);
    ((java.util.Map<?, ?>) roots.get(null)).clear();
    // Links and relative parts are resolved so that the path is in one fixed form.
    peer = java.nio.file.Files.createTempDirectory("peer").toFile().getCanonicalFile();
    // Cleared in dropPeer so that the setting does not carry over into the next test.
    System.setProperty("melladex.peer", peer.getPath());
  }

  @After
  public void dropPeer() {
    System.clearProperty("melladex.peer");
    wipe(peer);
  }

  /**
   * Deletes depth first: listFiles is null for a plain file, which ends the recursion. The results
   * of delete are not checked.
   */
  static void wipe(File f) {
    File[] in = f.listFiles();
    if (in != null) for (File c : in) wipe(c);
    f.delete();
  }

  /**
   * Names may contain slashes, such as "docs/inner.txt"; the missing parent folders are created
   * first.
   */
  static File put(File dir, String name, String text) throws Exception {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    java.nio.file.Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  static String read(File f) throws Exception {
    return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Pre-order walk that skips a whole subtree once a view is INVISIBLE or GONE, so hidden buttons
   * and rows never match.
   */
  static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
    if (v.getVisibility() != View.VISIBLE) return out;
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
    return out;
  }

  /** Clicks the shown view with this text, or the nearest clickable one holding it. */
  static void click(View root, Predicate<String> text) {
    for (TextView t : views(root, TextView.class, new ArrayList<>())) {
      if (!text.test(t.getText().toString())) continue;
      View v = t;
      while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
      // If no ancestor is clickable, the loop tries the next matching text.
      if (!v.hasOnClickListeners()) continue;
      // A matching but disabled target fails the test instead of being clicked without effect.
      assertTrue(v.isEnabled());
      v.performClick();
      return;
    }
    // The failure message lists every visible text so the missing label can be spotted.
    throw new AssertionError("no " + text + " in " + texts(root));
  }

  static void click(View root, String text) {
    click(root, text::equals);
  }

  static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    for (TextView t : views(root, TextView.class, new ArrayList<>())) out.add(t.getText().toString());
    return out;
  }

  static View dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    assertTrue("a dialog shows", d != null && d.isShowing());
    return d.getWindow().getDecorView();
  }

  /** Types into the latest dialog's field and presses its button. */
  static void answer(String typed, String button) {
    // Uses the first visible EditText of the latest dialog; Host.idle(10) runs after the button.
    views(dialog(), EditText.class, new ArrayList<>()).get(0).setText(typed);
    click(dialog(), button);
    Host.idle(10);
  }

  static ListView list(Activity a) {
    return views(a.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
  }

  static List<String> names(ListView l) {
    List<String> out = new ArrayList<>();
    // Names come from the adapter, so rows outside the viewport are included too.
    for (int i = 0; i < l.getAdapter().getCount(); i++) out.add(((ExplorerPane.Entry) l.getAdapter().getItem(i)).name);
    return out;
  }

  static void tap(ListView l, String name) {
    int at = names(l).indexOf(name);
    assertTrue(name + " in " + names(l), at >= 0);
    // Clicks through the list with a null view, passing the position as the id as well.
    l.performItemClick(null, at, at);
    Host.idle(10);
  }

  static void hold(ListView l, String name) {
    int at = names(l).indexOf(name);
    assertTrue(name + " in " + names(l), at >= 0);
    // Calls the long-click listener directly. Holding several entries in turn selects them
    // together, as the delete of b.txt and c.txt below shows.
    l.getOnItemLongClickListener().onItemLongClick(l, null, at, at);
  }

  /** The next activity the screen starts with this action, skipping others (such as permission asks). */
  static Intent started(Activity a, String action) {
    // A one-cell array lets the lambda store the intent it found.
    Intent[] got = {null};
    // Each check takes one started intent off the queue, so intents with another action are used
    // up and dropped. A null action matches an intent with no action, as photos() needs.
    Host.until(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null && java.util.Objects.equals(action, got[0].getAction()));
    return got[0];
  }

  /** Opens the title's (or destination chip's) device switcher and picks a device. */
  static void switchTo(Activity a, String device) {
    // The device chip's text ends with two spaces and ▾, as in "this machine  ▾".
    click(a.getWindow().getDecorView(), t -> t.endsWith("  ▾"));
    click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), device);
  }

  /** The peer's drive list, then its home folder. */
  static ListView peerHome(Activity a) {
    // "this machine" is the name the peer device is listed under.
    switchTo(a, "this machine");
    ListView l = list(a);
    Host.until(() -> names(l).contains("phone.files.home"));
    tap(l, "phone.files.home");
    // A ".." row means a folder listing is showing instead of the drive list.
    Host.until(() -> names(l).contains(".."));
    return l;
  }

  @Test
  public void browseRootsThenTheDeviceWithSortAndWatch() throws Exception {
    put(peer, "docs/inner.txt", "in");
    put(peer, "a.txt", "1");
    put(peer, "z.bin", "0123456789");
    MainActivity main = Host.launch().get();
    ListView l = list(main);
    // At start the phone lists only its app folder and the add-folder entry.
    assertEquals(Arrays.asList("MellaDex", "phone.files.add_folder"), names(l));
    tap(l, "phone.files.add_folder");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

    l = peerHome(main);
    // Folders come first, then files by name.
    assertEquals(Arrays.asList("..", "docs", "a.txt", "z.bin"), names(l));
    click(main.getWindow().getDecorView(), "phone.files.col_size");
    // Sorting by size puts z.bin (10 bytes) ahead of a.txt (1 byte).
    assertEquals(Arrays.asList("..", "docs", "z.bin", "a.txt"), names(l));
    // A new ExplorerActivity on the same folder also lists by size, so the sort choice outlives
    // the pane that set it.
    ExplorerActivity again = Robolectric.buildActivity(ExplorerActivity.class, new Intent()
        .putExtra(ExplorerPane.EXTRA_DEVICE, "peer-1").putExtra(ExplorerPane.EXTRA_START, peer.getPath())).setup().get();
    Host.until(() -> names(list(again)).equals(Arrays.asList("..", "docs", "z.bin", "a.txt")));
    again.finish();
    tap(l, "docs");
    ListView in = l;
    Host.until(() -> names(in).equals(Arrays.asList("..", "inner.txt")));
    tap(l, "..");
    Host.until(() -> names(in).contains("docs"));
    assertTrue(Host.texts(main).contains(peer.getPath()));
    // The file is added after the listing is shown; it must appear without any tap.
    put(peer, "new.txt", "fresh");
    Host.until(() -> names(in).contains("new.txt"));
  }

  @Test
  public void renameAndDeleteOnTheDeviceAndThePhone() throws Exception {
    put(peer, "a.txt", "a");
    put(peer, "b.txt", "b");
    put(peer, "c.txt", "c");
    MainActivity main = Host.launch().get();
    File inbox = Downloads.inbox();
    put(inbox, "p.txt", "p");
    ListView l = peerHome(main);
    View screen = main.getWindow().getDecorView();
    hold(l, "a.txt");
    click(screen, "phone.files.rename");
    // A blank name is refused and the selection remains, which is why rename is clicked again
    // without a new hold.
    answer("  ", "phone.device.rename_save");
    click(screen, "phone.files.rename");
    answer("r.txt", "phone.device.rename_save");
    Host.until(() -> names(l).contains("r.txt"));
    assertEquals("a", read(new File(peer, "r.txt")));
    hold(l, "b.txt");
    hold(l, "c.txt");
    click(screen, "phone.files.delete");
    click(dialog(), "phone.files.delete_forever");
    Host.until(() -> names(l).equals(Arrays.asList("..", "r.txt")));
    assertFalse(new File(peer, "b.txt").exists() || new File(peer, "c.txt").exists());

    // Back on the phone the roots show, and the inbox is entered through the app folder entry.
    switchTo(main, "phone.list.this_phone");
    tap(l, "MellaDex");
    Host.until(() -> names(l).contains("p.txt"));
    hold(l, "p.txt");
    click(screen, "phone.files.rename");
    answer("q.txt", "phone.device.rename_save");
    Host.until(() -> names(l).contains("q.txt"));
    assertTrue(new File(inbox, "q.txt").isFile());
  }

  @Test
  public void copyToTheDeviceIntoANewFolderThenMoveBackOverAClash() throws Exception {
    put(peer, "m.txt", "from the device");
    MainActivity main = Host.launch().get();
    File inbox = Downloads.inbox();
    put(inbox, "p.txt", "from the phone");
    put(inbox, "m.txt", "old");
    ListView l = list(main);
    View screen = main.getWindow().getDecorView();
    tap(l, "MellaDex");
    Host.until(() -> names(l).contains("p.txt"));
    hold(l, "p.txt");
    click(screen, "phone.files.copy");
    // Copy-here stays disabled while the pane shows the folder the selection came from.
    assertFalse("no copying into the folder it came from", views(screen, TextView.class, new ArrayList<>()).stream()
        .filter(t -> t.getText().toString().equals("phone.files.copy_here")).findFirst().get().isEnabled());
    peerHome(main);
    ListView at = l;
    click(screen, "＋ phone.files.new_folder");
    answer("got", "phone.device.rename_save");
    Host.until(() -> names(at).contains("got"));
    tap(l, "got");
    // Only ".." is listed, so the new folder is empty.
    Host.until(() -> names(at).equals(Arrays.asList("..")));
    click(screen, "phone.files.copy_here");
    Host.until(() -> Host.texts(main).contains("phone.files.copied p.txt"));
    assertEquals("from the phone", read(new File(peer, "got/p.txt")));

    tap(l, "..");
    Host.until(() -> names(at).contains("m.txt"));
    hold(l, "m.txt");
    // m.txt is moved from the peer into the inbox, where an m.txt already holds "old", so a clash
    // dialog must appear.
    click(screen, "phone.files.move");
    switchTo(main, "phone.list.this_phone");
    tap(l, "MellaDex");
    Host.until(() -> names(at).contains("p.txt"));
    click(screen, "phone.files.move_here");
    Host.until(() -> ShadowDialog.getLatestDialog().isShowing() && texts(dialog()).contains("phone.files.clash_title"));
    assertTrue(texts(dialog()).contains("phone.files.clash_there m.txt"));
    click(dialog(), "phone.files.overwrite");
    Host.until(() -> Host.texts(main).contains("phone.files.moved m.txt"));
    // Overwrite replaces the phone's copy and removes the source on the peer.
    assertEquals("from the device", read(new File(inbox, "m.txt")));
    assertFalse(new File(peer, "m.txt").exists());
  }

  @Test
  public void aDeviceFileIsFetchedThenOpenedOrSharedAndAPhoneFileOpensThroughTheProvider() throws Exception {
    put(peer, "doc.txt", "fetched text");
    MainActivity main = Host.launch().get();
    put(Downloads.inbox(), "n.txt", "here");
    ListView l = peerHome(main);
    tap(l, "doc.txt");
    // A peer file is first fetched into cache/fetched and then opened through a content URI from
    // the app's FileProvider.
    assertEquals("content://net.melladex.android.files/cache/fetched/doc.txt",
        started(main, Intent.ACTION_VIEW).getData().toString());
    assertEquals("fetched text", read(new File(main.getCacheDir(), "fetched/doc.txt")));
    hold(l, "doc.txt");
    click(main.getWindow().getDecorView(), "phone.files.share");
    // Share wraps a send intent in a chooser; its stream is the same cached copy.
    Intent send = started(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("content://net.melladex.android.files/cache/fetched/doc.txt",
        send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

    switchTo(main, "phone.list.this_phone");
    tap(l, "MellaDex");
    Host.until(() -> names(l).contains("n.txt"));
    tap(l, "n.txt");
    Intent view = started(main, Intent.ACTION_VIEW);
    // A phone file is served from the provider's storage root, with its type taken from the .txt
    // name.
    assertEquals("content://net.melladex.android.files/storage/Download/MellaDex/n.txt", view.getData().toString());
    assertEquals("text/plain", view.getType());
  }

  @Test
  public void explorerActivityOpensItsStartFolderOnly() throws Exception {
    put(peer, "docs/one.txt", "1");
    Host.launch();
    Intent open = new Intent(RuntimeEnvironment.getApplication(), ExplorerActivity.class)
        .putExtra(ExplorerPane.EXTRA_DEVICE, "peer-1").putExtra(ExplorerPane.EXTRA_NAME, "this machine")
        .putExtra(ExplorerPane.EXTRA_START, new File(peer, "docs").getPath())
        .putExtra(ExplorerPane.EXTRA_ONLY_START, true);
    ExplorerActivity files = Robolectric.buildActivity(ExplorerActivity.class, open).setup().get();
    ListView l = list(files);
    Host.until(() -> names(l).contains("one.txt"));
    assertTrue(Host.texts(files).contains("this machine  ▾"));
    // With EXTRA_ONLY_START, back closes the screen instead of moving up a folder.
    files.onBackPressed();
    assertTrue(files.isFinishing());
    put(Downloads.inbox(), "mine.txt", "m");
    ExplorerActivity phone = Robolectric.buildActivity(ExplorerActivity.class, new Intent()
        .putExtra(ExplorerPane.EXTRA_DEVICE, "local").putExtra(ExplorerPane.EXTRA_START, Downloads.inbox().getPath())
        .putExtra(ExplorerPane.EXTRA_ONLY_START, true)).setup().get();
    Host.until(() -> names(list(phone)).contains("mine.txt"));
    phone.onBackPressed();
    assertTrue(phone.isFinishing());
    // Without a device extra the activity finishes at once.
    assertTrue(Robolectric.buildActivity(ExplorerActivity.class, new Intent()).setup().get().isFinishing());
  }

  static void png(File f, int w, int h) throws Exception {
    f.getParentFile().mkdirs();
    // Writes an all-black RGB PNG of w by h pixels.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
  }

  /** The photo viewer the pane opened. */
  static ActivityController<PhotoActivity> photos(Activity from) {
    // The viewer's intent has no action, so it is matched with null.
    return Robolectric.buildActivity(PhotoActivity.class, started(from, null)).setup();
  }

  @Test
  public void imagesOpenInThePhotoViewerOnTheDeviceAndThePhone() throws Exception {
    png(new File(peer, "1.png"), 40, 30);
    png(new File(peer, "2.png"), 20, 10);
    put(peer, "t.txt", "t");
    MainActivity main = Host.launch().get();
    png(new File(Downloads.inbox(), "l.png"), 8, 8);
    ListView l = peerHome(main);
    // Waits until some visible row image holds a bitmap, meaning a thumbnail has been loaded.
    Host.until(() -> views(l, android.widget.ImageView.class, new ArrayList<>()).stream()
        .anyMatch(v -> v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
            && ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap() != null));
    tap(l, "2.png");
    ActivityController<PhotoActivity> shown = photos(main);
    PhotoActivity far = shown.get();
    // Cache names pair the page index with the file name: 2.png, page 2 of 2, is cached as
    // 1_2.png.
    Host.until(() -> new File(far.getCacheDir(), "photos/1_2.png").isFile());
    assertTrue(Host.texts(far).containsAll(Arrays.asList("2.png", "2 / 2")));
    views(far.getWindow().getDecorView(), ViewPager2.class, new ArrayList<>()).get(0).setCurrentItem(0);
    Host.until(() -> Host.texts(far).contains("1 / 2") && new File(far.getCacheDir(), "photos/0_1.png").isFile());
    // After recreation the viewer must still show 1.png on page 1 of 2.
    shown.recreate();
    assertTrue("recreated on its batch and page", Host.texts(shown.get()).containsAll(Arrays.asList("1.png", "1 / 2")));

    switchTo(main, "phone.list.this_phone");
    tap(l, "MellaDex");
    Host.until(() -> names(l).contains("l.png"));
    tap(l, "l.png");
    assertTrue(Host.texts(photos(main).get()).containsAll(Arrays.asList("l.png", "1 / 1")));
  }

  @Test
  public void refusedRenameClashSkipAllAndCancelLeaveTheFilesAsTheyWere() throws Exception {
    put(peer, "a.txt", "a");
    put(peer, "b.txt", "b");
    put(peer, "d/a.txt", "da");
    put(peer, "d/b.txt", "db");
    MainActivity main = Host.launch().get();
    View screen = main.getWindow().getDecorView();
    ListView l = peerHome(main);
    tap(l, "..");
    Host.until(() -> names(l).contains("a.txt"));
    // ".." from the home folder reaches the peer's root, which is the peer folder itself.
    assertTrue("the device's root is as far up as it goes", Host.texts(main).contains(peer.getPath()));
    hold(l, "a.txt");
    click(screen, "phone.files.rename");
    // Renaming to an existing name shows an "already there" dialog and leaves a.txt unchanged.
    answer("b.txt", "phone.device.rename_save");
    Host.until(() -> texts(dialog()).contains("already there: b.txt"));
    click(dialog(), "phone.close");
    assertEquals("a", read(new File(peer, "a.txt")));
    // The ✕ label is clicked once the dialog is closed.
    click(screen, "✕");

    // Both choices, skip all and cancel, must leave the files in d unchanged.
    for (String word : new String[] {"phone.files.skip_all", "phone.device.rename_cancel"}) {
      Host.until(() -> names(l).contains("d"));
      hold(l, "a.txt");
      hold(l, "b.txt");
      click(screen, "phone.files.copy");
      tap(l, "d");
      Host.until(() -> names(l).contains("a.txt"));
      click(screen, "phone.files.copy_here");
      Host.until(() -> texts(dialog()).contains("phone.files.clash_there a.txt"));
      click(dialog(), word);
      // Each pass waits until no dialog shows before going back up.
      Host.until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
      tap(l, "..");
    }
    assertEquals("da", read(new File(peer, "d/a.txt")));
    assertEquals("db", read(new File(peer, "d/b.txt")));
  }

  /** The phone's storage provider, over its external storage folder: what the folder picker grants. */
  public static class Storage extends DocumentsProvider {
    /**
     * Drops everything up to the first colon: "primary:DCIM/p.txt" maps to DCIM/p.txt under
     * external storage. An id without a colon is used whole, since indexOf gives -1.
     */
    static File file(String id) {
      return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    static void row(MatrixCursor c, String id) {
      File f = file(id);
      // A missing file adds no row, so queryDocument on it returns an empty cursor. Every
      // non-folder is reported as text/plain.
      if (f.exists()) c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
          .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
          .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Offers no roots; folders are reached only through the granted tree URI.
     */
    @Override public Cursor queryRoots(String[] p) { return new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID}); }
    /**
     * A plain string-prefix test on document ids.
     */
    @Override public boolean isChildDocument(String parent, String child) { return child.startsWith(parent); }

    @Override public Cursor queryDocument(String id, String[] p) {
      MatrixCursor c = new MatrixCursor(p);
      row(c, id);
      return c;
    }

    @Override public Cursor queryChildDocuments(String id, String[] p, String sort) {
      MatrixCursor c = new MatrixCursor(p);
      // Child ids are the parent id plus "/" and the name, which keeps the colon prefix.
      for (String n : file(id).list()) row(c, id + "/" + n);
      return c;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String createDocument(String parent, String mime, String name) throws java.io.FileNotFoundException {
      File f = new File(file(parent), name);
      try {
        // An existing name fails with FileNotFoundException "there: name"; an IOException is
        // rethrown as the same type.
        if (!(Document.MIME_TYPE_DIR.equals(mime) ? f.mkdir() : f.createNewFile())) throw new java.io.FileNotFoundException("there: " + name);
      } catch (java.io.IOException e) {
        throw new java.io.FileNotFoundException(e.getMessage());
      }
      return parent + "/" + name;
    }

    @Override public String renameDocument(String id, String name) {
      file(id).renameTo(new File(file(id).getParentFile(), name));
      // Replaces the id's last segment: renaming "primary:DCIM/a.txt" to b.txt returns
      // "primary:DCIM/b.txt".
      return id.substring(0, id.lastIndexOf('/') + 1) + name;
    }

    @Override public void deleteDocument(String id) {
      // Deletes folders recursively through wipe.
      wipe(file(id));
    }
  }

  /** Robolectric leaves detachFd to framework code that cannot run on a JVM: this hands over the open descriptor, as Android does. */
  @org.robolectric.annotation.Implements(ParcelFileDescriptor.class)
  public static class Detach extends org.robolectric.shadows.ShadowParcelFileDescriptor {
    @org.robolectric.annotation.Implementation
    protected int detachFd() {
      java.io.FileDescriptor held = getFileDescriptor();
      int fd = getFd();
      // Unregistering the cleanup and setting fd to -1 stop the FileDescriptor from closing the
      // number, so it now belongs to the caller.
      org.robolectric.util.ReflectionHelpers.callInstanceMethod(held, "unregisterCleanup");
      org.robolectric.util.ReflectionHelpers.setField(held, "fd", -1);
      return fd;
    }
  }

  /** Hands Robolectric's resolver calls (older query form) to the documents provider. */
  public static class Front extends android.content.ContentProvider {
    /**
     * Set by the test before the provider is built, and shared by every Front instance.
     */
    static Storage docs;

    @Override public boolean onCreate() { return true; }
    /**
     * Turns the older query arguments into the Bundle form, which a DocumentsProvider maps onto
     * its own query methods.
     */
    @Override public Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return docs.query(u, p, (android.os.Bundle) null, null); }
    @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) { return docs.call(method, arg, extras); }
    @Override public ParcelFileDescriptor openFile(android.net.Uri u, String mode) throws java.io.FileNotFoundException { return docs.openFile(u, mode); }
    /**
     * Only query, call and openFile are forwarded; the other operations return null or 0.
     */
    @Override public String getType(android.net.Uri u) { return null; }
    @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
    @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
    @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void aGrantedFolderIsBrowsedAndChangedThroughPhoneStore() throws Exception {
    File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
    put(dcim, "a.txt", "a");
    put(dcim, "sub/in.txt", "in");
    put(peer, "p.txt", "from the device");
    ProviderInfo info = new ProviderInfo();
    info.authority = PhoneStore.AUTHORITY;
    info.exported = info.grantUriPermissions = true;
    // Both permissions are MANAGE_DOCUMENTS, and grants are on, for the authority the app accepts.
    info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    Front.docs = new Storage();
    Front.docs.attachInfo(RuntimeEnvironment.getApplication(), info);
    // Front is created with the same info, so resolver calls for that authority reach Storage
    // through it.
    Robolectric.buildContentProvider(Front.class).create(info);
    MainActivity main = Host.launch().get();
    View screen = main.getWindow().getDecorView();
    ListView l = list(main);
    tap(l, "phone.files.add_folder");
    Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
    shadowOf(main).receiveResult(ask, Activity.RESULT_OK,
        new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.example.cloud", "x")));
    // A tree from any other authority is refused with the not_storage dialog.
    assertTrue(texts(dialog()).contains("phone.files.not_storage"));
    click(dialog(), "phone.close");
    shadowOf(main).receiveResult(ask, Activity.RESULT_OK,
        new Intent().setData(DocumentsContract.buildTreeDocumentUri(PhoneStore.AUTHORITY, "primary:DCIM")));
    // The granted DCIM tree becomes a root between the app folder and the add-folder entry.
    assertEquals(Arrays.asList("MellaDex", "DCIM", "phone.files.add_folder"), names(l));

    tap(l, "DCIM");
    Host.until(() -> names(l).equals(Arrays.asList("..", "sub", "a.txt")));
    hold(l, "a.txt");
    click(screen, "phone.files.rename");
    answer("b.txt", "phone.device.rename_save");
    Host.until(() -> names(l).contains("b.txt"));
    assertEquals("a", read(new File(dcim, "b.txt")));
    hold(l, "b.txt");
    click(screen, "phone.files.delete");
    click(dialog(), "phone.files.delete_forever");
    Host.until(() -> names(l).equals(Arrays.asList("..", "sub")));
    tap(l, "sub");
    Host.until(() -> names(l).contains("in.txt"));
    // The path shown is relative to the granted tree, here DCIM/sub.
    assertTrue(Host.texts(main).contains("DCIM/sub"));
    tap(l, "..");
    Host.until(() -> names(l).contains("sub"));
    assertFalse(new File(dcim, "b.txt").exists());

    hold(l, "sub");
    click(screen, "phone.files.copy");
    peerHome(main);
    click(screen, "phone.files.copy_here");
    Host.until(() -> Host.texts(main).contains("phone.files.copied sub"));
    // Copying a folder to the peer brings its contents along.
    assertEquals("in", read(new File(peer, "sub/in.txt")));
    hold(l, "p.txt");
    click(screen, "phone.files.copy");
    switchTo(main, "phone.list.this_phone");
    tap(l, "DCIM");
    Host.until(() -> names(l).contains("sub"));
    click(screen, "phone.files.copy_here");
    Host.until(() -> Host.texts(main).contains("phone.files.copied p.txt"));
    assertEquals("from the device", read(new File(dcim, "p.txt")));
    Host.until(() -> names(l).contains("p.txt"));
    tap(l, "p.txt");
    // A file inside a granted tree opens by its document URI under that tree.
    assertEquals(DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(PhoneStore.AUTHORITY,
        "primary:DCIM"), "primary:DCIM/p.txt"), started(main, Intent.ACTION_VIEW).getData());
  }
}
