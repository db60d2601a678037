/*
 * Robolectric tests of BrowserActivity and PickerActivity. Robolectric's WebView loads nothing, so
 * each test plays the page events itself through the shadow's WebViewClient, WebChromeClient and
 * download listener, then checks what the activity showed or started. The first test fetches the
 * peer's files page over real HTTP from World and uploads to it. The helpers below find views by
 * text or content description, act out page loads and errors, and hand a finished picker's result
 * back to the browser. Two shadows give the support-library WebView feature check and proxy
 * controller something to answer with.
 */
package net.melladex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melladex.mobile.Mobile;

import net.melladex.stand.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
  /**
   * The peer's Files button opens the browser on the files page the peer serves, with the proxy set
   * once; a file's link there downloads it to the phone with the same bytes, and the page's upload
   * form puts a file into the peer's folder.
   */
  @Test
  @Config(instrumentedPackages = "androidx.webkit", shadows = {SystemWebView.class, SystemProxy.class})
  public void filesButtonOpensThePeersPagesThroughTheProxy() throws Exception {
    Host.launch();
    // FileProvider's cached roots are cleared before any content URI is built in this test.
    freshStorage();
    // Public folders now resolve under this test's external storage, the same root the rest of the
    // test uses.
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    File notes = Files.createTempDirectory(World.peerRoot().toPath(), "notes").toFile();
    // The é takes two bytes in UTF-8, so the final comparison checks the bytes, not just the
    // characters.
    byte[] report = "the quarter, in bytes \u00e9\n".getBytes(StandardCharsets.UTF_8);
    Files.write(new File(notes, "report.txt").toPath(), report);
    Intent peer = new Intent().putExtra(DeviceActivity.EXTRA_DEVICE, World.PEER);
    DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, peer).setup().get();
    find(device, TextView.class, "phone.device.files").performClick();
    Intent opened = shadowOf(device).getNextStartedActivity();
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, opened).setup().get();
    Host.idle(300);
    WebView web = find(browser, WebView.class, null);
    String url = shadowOf(web).getLastLoadedUrl();
    assertEquals(World.it().devices.get(World.PEER).getString("files_url"), url);
    // A second browser on the same intent must not add a rule: SystemProxy records one entry per
    // setProxyOverride call, so two calls would print two addresses.
    Robolectric.buildActivity(BrowserActivity.class, opened).setup();
    assertEquals("[http://127.0.0.1:" + Mobile.ProxyPort + "]", SystemProxy.rules.toString());

    // What the WebView does with the page: follows the folder's link, and hands the file's to the app.
    String folder = link(url, notes.getName() + "/");
    String file = link(folder, "report.txt");
    HttpURLConnection got = (HttpURLConnection) new URL(file).openConnection();
    assertEquals("text/plain", got.getContentType());
    // The download listener is called by hand with the URL and content type the server gave, as
    // the WebView would call it.
    shadowOf(web).getDownloadListener().onDownloadStart(file, "test", null, got.getContentType(), got.getContentLengthLong());
    got.disconnect();
    File saved = new File(Downloads.inbox(), "report.txt");
    // The download finishes on its own, so the test waits until the file has its full length
    // before reading it.
    Host.until(() -> saved.length() == report.length);
    assertArrayEquals(report, Files.readAllBytes(saved.toPath()));

    HttpURLConnection up = (HttpURLConnection) new URL(folder).openConnection();
    up.setDoOutput(true);
    // Redirects are not followed, so the form's 303 answer is seen as it is.
    up.setInstanceFollowRedirects(false);
    up.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
    // In multipart the CRLF just before "--b0--" belongs to the delimiter, so the file part holds
    // "hi\r\n", which the assertion below expects.
    up.getOutputStream().write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n\r\n"
        + "hi\r\n\r\n--b0--\r\n").getBytes(StandardCharsets.UTF_8));
    assertEquals(303, up.getResponseCode());
    assertEquals("hi\r\n", Files.readString(new File(notes, "up.txt").toPath()));

    // The button's content description joins two text keys with " · ".
    ImageButton icon = find(browser, ImageButton.class, "phone.browser.via_none · phone.browser.devices");
    // The icon's bitmap must be exactly as wide as the button's inside, its width minus both side
    // paddings.
    assertEquals(icon.getWidth() - icon.getPaddingLeft() - icon.getPaddingRight(),
        ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    icon.performClick();
    assertEquals(MainActivity.class.getName(),
        shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
  }

  /** The address field adds http:// and skips blanks; the ⋮ menu walks the history and reloads. */
  @Test
  public void addressAndMenu() {
    Host.launch();
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    WebView web = find(browser, WebView.class, null);
    assertEquals("https://melladex.net", shadowOf(web).getLastLoadedUrl());
    EditText address = find(browser, EditText.class, null);
    // A blank address is dropped, so the last loaded URL stays the start page.
    address.setText("  ");
    address.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("https://melladex.net", shadowOf(web).getLastLoadedUrl());
    address.setText(" 127.0.0.1:9/a ");
    address.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("http://127.0.0.1:9/a", shadowOf(web).getLastLoadedUrl());
    // Two entries in the history make back possible and forward not.
    page(web, "https://melladex.net");
    page(web, "http://127.0.0.1:9/a");

    // Each menu call taps ⋮ again and looks in the newest popup, so every item is read from a
    // freshly opened menu.
    View back = menu(browser, "phone.browser.back");
    assertTrue(back.isEnabled());
    assertFalse(menu(browser, "phone.browser.forward").isEnabled());
    back.performClick();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    menu(browser, "phone.browser.forward").performClick();
    menu(browser, "phone.browser.reload").performClick();
    assertEquals(1, shadowOf(web).getGoForwardInvocations());
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  /**
   * A failed main-frame load shows the cover once the page finishes, saying why; a failing image
   * does not; Back closes the cover first; Retry clears it and reloads.
   */
  @Test
  public void failedLoadShowsCoverWithRetry() throws Exception {
    Host.launch();
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    WebView web = find(browser, WebView.class, null);
    // The failing URL differs from the page's, so the error is not for the main frame and no cover
    // appears.
    load(web, "http://127.0.0.1:9/gone", "http://127.0.0.1:9/gone/x.png");
    assertFalse("a failing image covers nothing", Host.texts(browser).contains("phone.browser.retry"));
    load(web, "http://127.0.0.1:9/gone", "http://127.0.0.1:9/gone");
    assertTrue(Host.texts(browser).contains("phone.browser.fail_site"));
    // This URL differs only by its trailing slash and still keeps the cover.
    shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:9/gone/", null);
    assertTrue("the same URL keeps the cover", Host.texts(browser).contains("phone.browser.fail_site"));
    // Back takes away the cover and leaves the activity open.
    browser.onBackPressed();
    assertFalse(Host.texts(browser).contains("phone.browser.fail_site"));
    assertFalse(browser.isFinishing());

    // With exit settings on and the peer offline, the next failure is explained with a different
    // text key.
    World.it().settings.put("exit_on", true).put("exit_device", "this machine");
    World.it().devices.get(World.PEER).put("online", false);
    load(web, "http://127.0.0.1:9/b", "http://127.0.0.1:9/b");
    assertTrue(Host.texts(browser).contains("phone.browser.fail_exit_off"));
    find(browser, TextView.class, "phone.browser.retry").performClick();
    assertFalse(Host.texts(browser).contains("phone.browser.fail_exit_off"));
    // Retry removes the cover and reloads exactly once.
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  /** The absolute address of the link to name on the page at url, which offers a file input too. */
  private static String link(String url, String name) throws Exception {
    String page;
    try (java.io.InputStream in = new URL(url).openStream()) {
      page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // The page must offer an upload form, which the first test later posts to.
    assertTrue(page, page.contains("<input type=file"));
    // Takes the href of the anchor whose text is exactly name; quoting keeps a dot in "report.txt"
    // literal.
    Matcher m = Pattern.compile("href=\"([^\"]+)\"[^>]*>" + Pattern.quote(name) + "<").matcher(page);
    assertTrue(page, m.find());
    // The href may be relative, so it is resolved against the page's own URL.
    return URI.create(url).resolve(m.group(1)).toString();
  }

  /** Plays a page load on the WebView in which the load of failing fails. */
  private static void load(WebView web, String url, String failing) {
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, url, null);
    // isForMainFrame is true only when the failing URL is the page's own; the error is always
    // ERROR_CONNECT, described as "refused".
    client.onReceivedError(web, request(failing, failing.equals(url)), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      @Override public CharSequence getDescription() { return "refused"; }
    });
    // The cover is looked for only after this, since the browser shows it once the page finishes.
    client.onPageFinished(web, url);
  }

  /** A page's file input opens the picker, and the file picked there comes back to the page. */
  @Test
  public void pageFileInputGetsAFilePickedOnThePhone() throws Exception {
    Host.launch();
    freshStorage();
    File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
    docs.mkdirs();
    Files.write(new File(docs, "note.txt").toPath(), "hello".getBytes());
    Files.write(new File(docs, "photo.png").toPath(), new byte[] {1});
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    List<Uri[]> page = new ArrayList<>();
    // Only "text/plain" is accepted, so photo.png must be missing from the picker's rows.
    PickerActivity picker = choose(browser, page, "text/plain");
    pick(picker, "Documents/");
    assertFalse("only accepted types are offered", rows(picker).contains("photo.png"));
    pick(picker, "note.txt");
    find(picker, TextView.class, "phone.files.selected 1").performClick();
    answer(browser, picker);
    // The returned URI must report the name note.txt and 5 bytes, the length of "hello".
    assertEquals("note.txt 5", described(browser, page.get(0)[0]));
  }

  /** Several picks come back together; a second chooser answers the first, a cancelled picker gives none. */
  @Test
  public void everyChooserIsAnsweredOnce() throws Exception {
    Host.launch();
    freshStorage();
    File root = Environment.getExternalStorageDirectory();
    Files.write(new File(root, "a.txt").toPath(), "a".getBytes());
    Files.write(new File(root, "b.png").toPath(), "b".getBytes());
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    List<Uri[]> page = new ArrayList<>();
    // A second chooser opened while the first waits answers the first with null, leaving one null
    // entry in page.
    choose(browser, page, "");
    PickerActivity second = choose(browser, page, "");
    assertEquals(1, page.size());
    assertNull(page.get(0));
    pick(second, "a.txt");
    pick(second, "b.png");
    find(second, TextView.class, "phone.files.selected 2").performClick();
    answer(browser, second);
    // Both picks come back in one answer, through the result's ClipData.
    assertEquals(2, page.get(1).length);
    PickerActivity third = choose(browser, page, "");
    // Back finishes the picker without a result, and the page gets null, its third answer.
    third.onBackPressed();
    answer(browser, third);
    assertEquals(3, page.size());
    assertNull(page.get(2));
  }

  /** Shows the page's file input: the activity opens its picker, which is returned started. */
  private static PickerActivity choose(BrowserActivity browser, List<Uri[]> page, String type) {
    WebView web = find(browser, WebView.class, null);
    // page::add is the page's callback, so each answer the browser gives lands in page in order;
    // onShowFileChooser must return true to take the chooser.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page::add,
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
          @Override public String[] getAcceptTypes() { return new String[] {type}; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() { return null; }
        }));
    // The intent the browser started for a result carries the accept types, and the picker is
    // built from it.
    Intent ask = shadowOf(browser).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(PickerActivity.class, ask).setup().get();
  }

  /** Hands the finished picker's result back to the browser, as Android does. */
  private static void answer(BrowserActivity browser, PickerActivity picker) {
    assertTrue(picker.isFinishing());
    // The picker's own intent is passed back so the shadow can match the result to the request the
    // browser made.
    shadowOf(browser).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
        shadowOf(picker).getResultIntent());
  }

  private static List<String> rows(PickerActivity picker) {
    ListView list = find(picker, ListView.class, null);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
    return rows;
  }

  private static void pick(PickerActivity picker, String row) {
    int at = rows(picker).indexOf(row);
    assertTrue(row + " in " + rows(picker), at >= 0);
    // No row view is needed; the position doubles as the item id.
    find(picker, ListView.class, null).performItemClick(null, at, at);
  }

  /** The name and size of a content URI, as the app that receives it reads them. */
  static String described(Context context, Uri uri) {
    // Reads DISPLAY_NAME and SIZE from the first row, the columns a receiving app would read.
    try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(String.valueOf(uri), c.moveToFirst());
      return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
    }
  }

  /** Each test has storage folders of its own, but FileProvider keeps the roots it found per process. */
  static void freshStorage() {
    // sCache is a private static map inside FileProvider, reached by reflection.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  /** Plays one finished page load on the WebView, as the real one does. */
  private static void page(WebView web, String url) {
    // The history entry is pushed before the page events so back and forward see it.
    shadowOf(web).pushEntryToHistory(url);
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
  }

  private static View menu(BrowserActivity browser, String item) {
    find(browser, ImageButton.class, "phone.browser.menu").performClick();
    View shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    View v = find(shown, ImageButton.class, item);
    assertNotNull(item, v);
    return v;
  }

  private static WebResourceRequest request(String url, boolean main) {
    // A dynamic proxy answers only getUrl and isForMainFrame; every other method returns null.
    return (WebResourceRequest) Proxy.newProxyInstance(BrowserTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? main : null);
  }

  static <T extends View> T find(Activity a, Class<T> type, String text) {
    T v = find(a.getWindow().getDecorView(), type, text);
    assertNotNull(type.getSimpleName() + " " + text, v);
    return v;
  }

  /** The first view of the type whose text (or, for other views, content description) is text. */
  @SuppressWarnings("unchecked")
  static <T extends View> T find(View v, Class<T> type, String text) {
    // A TextView is matched by its text and any other view by its content description;
    // String.valueOf turns a missing description into "null" instead of throwing.
    if (type.isInstance(v) && (text == null || text.equals(String.valueOf(
        v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription())))) {
      return (T) v;
    }
    // Depth first, children in order, so the first match in layout order wins.
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** The system WebView's support-library side, which Robolectric's WebView lacks: it has proxy override. */
  @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
  public static class SystemWebView {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
      // Only proxy override is reported as supported.
      return WebViewFeature.PROXY_OVERRIDE.equals(feature);
    }
  }

  /** The system WebView's ProxyController: keeps each proxy it is given and answers at once. */
  @Implements(value = ProxyController.class, isInAndroidSdk = false)
  public static class SystemProxy {
    /**
     * Static, so it lives across tests in the process; only clearProxyOverride empties it.
     */
    static final List<String> rules = new ArrayList<>();

    @Implementation
    protected static ProxyController getInstance() {
      return new ProxyController() {
        @Override public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
          rules.add(config.getProxyRules().get(0).getUrl());
          // The listener runs at once on the given executor, so the caller goes on without
          // waiting.
          executor.execute(listener);
        }

        @Override public void clearProxyOverride(Executor executor, Runnable listener) {
          rules.clear();
          executor.execute(listener);
        }
      };
    }
  }
}
