/*
 * Tests page downloads by serving files from a loopback HTTP server and driving BrowserActivity's
 * WebView download listener. The handler sends a small text body for /report.txt and a 256 KiB
 * patterned body for any other path. A full request for the big body sends its first 64 KiB and
 * then waits on a latch, so the test can see the partial state and pause, resume or cancel.
 * /late.dat is not answered until the test releases it. Each test checks the shown texts, the
 * inbox files and the notifications, and @After releases both latches before stopping the server.
 */
package net.melladex.android;

import static net.melladex.android.BrowserTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  /**
   * Served for /report.txt; its 18 bytes also give the expected size in the opened file's
   * description.
   */
  private static final byte[] REPORT = "quarterly numbers\n".getBytes();
  /**
   * Body for every other path, filled with a pattern in serve() so that a resume from the wrong
   * offset changes the bytes.
   */
  private static final byte[] BIG = new byte[256 * 1024];
  /**
   * Bytes of BIG sent before the handler waits; each test waits for the progress text "65536 /
   * 262144 B".
   */
  private static final int HALF = 64 * 1024;

  private HttpServer server;
  private ExecutorService pool;
  /** Holds back the rest of /big.dat after its first part, until the test ends. */
  private final CountDownLatch release = new CountDownLatch(1);
  /** /late.dat is asked for, and may be answered. */
  private final CountDownLatch asked = new CountDownLatch(1), late = new CountDownLatch(1);
  private String base;
  private BrowserActivity browser;

  @Before
  public void serve() throws Exception {
    // Each byte is i * 31 cut to 8 bits; for example, i = 9 gives 279, which is stored as 23.
    for (int i = 0; i < BIG.length; i++) BIG[i] = (byte) (i * 31);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(pool = Executors.newCachedThreadPool());
    server.createContext("/", ex -> {
      byte[] body = ex.getRequestURI().getPath().equals("/report.txt") ? REPORT : BIG;
      if (ex.getRequestURI().getPath().equals("/late.dat")) {
        asked.countDown();
        // An interrupt from shutdownNow ends the handler without any reply.
        try { late.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { return; }
      }
      String range = ex.getRequestHeaders().getFirst("Range");
      // Every non-digit is removed, so "bytes=65536-" gives a start of 65536 and no header gives
      // 0.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      // A resume from 65536 gets status 206 and a declared length of 262144 - 65536 = 196608.
      ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
      try (OutputStream out = ex.getResponseBody()) {
        // Only a full request for BIG stops at HALF; a ranged resume writes its rest at once.
        if (body == BIG && from == 0) {
          out.write(body, 0, HALF);
          out.flush();
          release.await(10, TimeUnit.SECONDS);
          // Writing then goes on from HALF, so the bytes sent add up to the declared length
          // whether the latch opened or timed out.
          from = HALF;
        }
        out.write(body, from, body.length - from);
      } catch (Exception e) {
        // the app let go of the download
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // On a phone the public Downloads folder is inside the storage root.
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    Host.launch();
    BrowserTest.freshStorage();
    browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
  }

  @After
  public void stop() {
    // Opening both latches frees any handler still waiting, so stopping the server and pool does
    // not leave threads blocked for 10 s.
    release.countDown();
    late.countDown();
    server.stop(0);
    pool.shutdownNow();
  }

  /** A page's download goes to the inbox, with the banner and a notification that opens the file. */
  @Test
  public void pageDownloadLandsInTheInboxAndOpensFromItsNotification() throws Exception {
    // A viewer that accepts ACTION_VIEW for text/plain gives the done notification an activity to
    // open the file in.
    ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
    shadowOf(browser.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
    text.addDataType("text/plain");
    shadowOf(browser.getPackageManager()).addIntentFilterForActivity(viewer, text);

    listener().onDownloadStart(base + "/report.txt", "test", null, "text/plain", REPORT.length);
    Host.until(() -> Host.texts(browser).contains("phone.download.done · report.txt"));
    assertArrayEquals(REPORT, Files.readAllBytes(new File(Downloads.inbox(), "report.txt").toPath()));
    Host.until(() -> done() != null);
    Intent open = shadowOf(done().contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    // Expected "report.txt 18": the name and byte count of REPORT.
    assertEquals("report.txt " + REPORT.length, BrowserTest.described(browser, open.getData()));
    // The done banner must be gone once 1100 ms have passed.
    Host.idle(1100);
    assertFalse("the banner clears", Host.texts(browser).contains("phone.download.done · report.txt"));
  }

  /**
   * Pause keeps the partial file and resume fetches only the rest; the page's file input is
   * refused meanwhile; cancel while running, or while paused, leaves no file and no notification;
   * a download asked for before a cancelled one has returned still runs.
   */
  @Test
  public void pauseResumeAndCancel() throws Exception {
    File part = new File(Downloads.inbox(), "big.dat.part");
    pauseAt(base + "/big.dat");
    // The server is holding back the rest, so the partial file has exactly HALF bytes.
    assertEquals(HALF, part.length());
    WebView web = find(browser, WebView.class, null);
    List<Uri[]> answers = new ArrayList<>();
    // The chooser returns true and answers at once with a single null while the download waits.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
    assertEquals(1, answers.size());
    assertNull("refused while a download waits", answers.get(0));

    // A resume that asked from byte 0 would stall at HALF again, because the release latch stays
    // shut until @After.
    click("phone.download.resume");
    Host.until(() -> Host.texts(browser).contains("phone.download.done · big.dat"));
    assertArrayEquals(BIG, Files.readAllBytes(new File(Downloads.inbox(), "big.dat").toPath()));
    assertFalse(part.exists());

    // A second full download of the same file, which again stops at HALF.
    listener().onDownloadStart(base + "/big.dat", "test", null, null, BIG.length);
    Host.until(() -> Host.texts(browser).contains(HALF + " / " + BIG.length + " B"));
    click("phone.download.cancel");
    Host.until(() -> Host.texts(browser).contains("phone.download.cancelled · big.dat"));
    assertFalse(part.exists());
    Host.until(() -> shadowOf(browser.getSystemService(NotificationManager.class)).size() == 0);

    pauseAt(base + "/big.dat");
    click("phone.download.cancel");
    Host.until(() -> Host.texts(browser).contains("phone.download.cancelled · big.dat"));
    assertFalse("a paused item's partial file is dropped", part.exists());
    assertFalse(Downloads.busy());

    // Size 0, and the handler for this path waits on late before it replies.
    listener().onDownloadStart(base + "/late.dat", "test", null, null, 0);
    // asked confirms the request reached the server before the cancel below.
    assertTrue(asked.await(10, TimeUnit.SECONDS));
    Host.until(() -> Host.texts(browser).contains("late.dat"));
    click("phone.download.cancel");
    listener().onDownloadStart(base + "/report.txt", "test", null, "text/plain", REPORT.length);
    // Releasing late lets the cancelled request return only after report.txt was asked for; that
    // download must still finish.
    late.countDown();
    Host.until(() -> Host.texts(browser).contains("phone.download.done · report.txt"));
  }

  /** Starts a page download of url and pauses it once its first part has arrived. */
  private void pauseAt(String url) {
    listener().onDownloadStart(url, "test", null, null, BIG.length);
    Host.until(() -> Host.texts(browser).contains(HALF + " / " + BIG.length + " B"));
    click("phone.download.pause");
    // The awaited text names big.dat, so this helper only works for URLs that end in big.dat.
    Host.until(() -> Host.texts(browser).contains("phone.download.paused · big.dat"));
  }

  /**
   * Returns the first posted notification titled "phone.download.done", or null if there is none.
   */
  private Notification done() {
    for (Notification n : shadowOf(browser.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if ("phone.download.done".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
    }
    return null;
  }

  private void click(String label) {
    find(browser, TextView.class, label).performClick();
  }

  /**
   * The listener is read from the WebView's shadow on each call rather than kept in a field.
   */
  private DownloadListener listener() {
    return shadowOf(find(browser, WebView.class, null)).getDownloadListener();
  }
}
