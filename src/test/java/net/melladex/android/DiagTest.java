/*
 * Tests DiagActivity, whose WebView page calls the app through a JavaScript interface named
 * pmNative. The app answers by evaluating window.__pmReply(id, ok, data) or window.__pmEvent(what,
 * data) in the page. call() invokes the bridge by reflection as the page would. sent() polls the
 * last evaluated script and parses its arguments. Page runs d.html's script in Rhino over a small
 * DOM, ferrying its queued calls to the bridge and the scripts recorded by Scripts back in until a
 * condition holds. Two further tests cover exporting logs and the engine log's rotation.
 */
package net.melladex.android;

import static net.melladex.android.SettingsTest.all;
import static net.melladex.android.SettingsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.melladex.stand.World;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DiagTest {
  /** Taps the diagnostics button of the pane in front and opens the page it asks for. */
  static DiagActivity open(MainActivity main) {
    // Clicks every shown diagnostics button. Only the pane in front has one that is shown, so one
    // page opens.
    for (ImageButton b : all(main.getWindow().getDecorView(), ImageButton.class)) {
      if (b.isShown() && "phone.device.diag".equals(String.valueOf(b.getContentDescription()))) b.performClick();
    }
    Intent next = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(DiagActivity.class, next).setup().get();
  }

  static WebView web(DiagActivity d) {
    return all(d.getWindow().getDecorView(), WebView.class).get(0);
  }

  /** What the page's script calls through pmNative. */
  static void call(DiagActivity d, String id, String method, String args) throws Exception {
    Object bridge = shadowOf(web(d)).getJavascriptInterface("pmNative");
    // setAccessible lets the reflective call go through even when the bridge's class is not
    // public.
    java.lang.reflect.Method m = bridge.getClass().getMethod("call", String.class, String.class, String.class);
    m.setAccessible(true);
    m.invoke(bridge, id, method, args);
  }

  /** Waits for the app to run window.__pmReply(id, …) or window.__pmEvent(what, …) and gives the arguments. */
  static JSONArray sent(DiagActivity d, String fn, String first) throws Exception {
    // For example, fn "__pmReply" and first "c1" give the prefix window.__pmReply &&
    // window.__pmReply("c1",.
    String start = "window." + fn + " && window." + fn + "(\"" + first + "\",";
    String[] js = new String[1];
    Host.until(() -> (js[0] = shadowOf(web(d)).getLastEvaluatedJavascript()) != null && js[0].startsWith(start));
    // Backs up over the quoted id and its comma (first.length() + 3 characters) and drops the
    // closing parenthesis, leaving e.g. ["c1",true,...].
    return new JSONArray("[" + js[0].substring(start.length() - first.length() - 3, js[0].length() - 1) + "]");
  }

  @Test
  public void diagButtonsOpenThePageThatShowsTheStateAndRoundTrips() throws Exception {
    MainActivity main = Host.launch().get();
    DiagActivity d = open(main);
    assertEquals("https://appassets.androidplatform.net/assets/diag/d.html?phone=1", shadowOf(web(d)).getLastLoadedUrl());
    try (InputStream page = d.getAssets().open("diag/d.html")) {
      String html = new String(page.readAllBytes());
      assertTrue(html.contains("pmNative.call(") && html.contains("window.__pmReply =") && html.contains("window.__pmEvent ="));
    }
    // An empty id asks for this phone's report. Element 1 is the success flag; element 2 is the
    // report as a JSON string.
    call(d, "c1", "diag.report", "[\"\"]");
    JSONArray report = sent(d, "__pmReply", "c1");
    assertTrue(report.getBoolean(1));
    assertEquals("this machine", new org.json.JSONObject(report.getString(2)).getJSONArray("devices").getJSONObject(1).getString("name"));

    ConnectivityManager cm = d.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    // A cellular network must come back from phone.net as {"cellular":true}.
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    call(d, "c2", "phone.net", "[]");
    assertEquals("{\"cellular\":true}", sent(d, "__pmReply", "c2").getString(2));

    // An unknown method and an unknown device each reply false with a message naming them.
    call(d, "c3", "diag.nope", "[]");
    assertEquals("[\"c3\",false,\"no such diagnostic: diag.nope\"]", sent(d, "__pmReply", "c3").toString());
    call(d, "c4", "diag.report", "[\"gone-1\"]");
    assertEquals("no such device: gone-1", sent(d, "__pmReply", "c4").getString(2));

    // Changing a setting pushes a "state" event with the device list. Turning diagnostic recording
    // on pushes a "diag" event.
    EngineService.engine().setOfferExit(true);
    assertEquals("this machine", sent(d, "__pmEvent", "state").getJSONObject(1).getJSONArray("devices").getJSONObject(1).getString("name"));
    EngineService.engine().setDiagRecord(true);
    assertEquals("lan", sent(d, "__pmEvent", "diag").getJSONObject(1).getString("status"));

    // The device picked in the files pane is the one the sessions pane's button opens.
    row(main.getWindow().getDecorView(), "Pixel  ▾").performClick();
    row(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "this machine").performClick();
    row(main.getWindow().getDecorView(), "phone.settings.start_sessions").performClick();
    DiagActivity peer = open(main);
    // Opening diagnostics after picking the peer adds &peer= with its id.
    assertTrue(shadowOf(web(peer)).getLastLoadedUrl().endsWith("d.html?phone=1&peer=" + World.PEER));
  }

  /** The Sessions tab's button opens this phone's page; its script lists this phone's row and points, not the peer's. */
  @Test
  @Config(shadows = Scripts.class)
  public void sessionsTabPageListsThisPhone() throws Exception {
    MainActivity main = Host.launch().get();
    row(main.getWindow().getDecorView(), "phone.settings.start_sessions").performClick();
    DiagActivity d = open(main);
    // Without a picked peer, the sessions pane asks for peer=local.
    assertTrue(shadowOf(web(d)).getLastLoadedUrl().endsWith("peer=local"));
    try (Page page = new Page(d)) {
      page.until("els.paths.rows.length > 0");
      EngineService.engine().setDiagRecord(true);
      page.until("/ Pixel lan/.test(els.points.textContent)");
      // Every path row's first cell must name this phone, and no point may mention the peer.
      assertTrue((Boolean) page.run("els.paths.rows.every(function (r) { return r.cells[0].textContent === 'Pixel'; })"));
      assertFalse((Boolean) page.run("/this machine/.test(els.points.textContent)"));
    }
  }

  /** d.html's own script, run by Rhino over the little DOM it uses; its calls go to the activity and back. */
  static final class Page implements AutoCloseable {
    /**
     * window is the global scope. getElementById makes each element on first use, with textContent
     * and insertRow. URLSearchParams reads one parameter by regex. pmNative.call only queues [id,
     * method, args] in calls.
     */
    private static final String DOM = """
        var window = this, els = {}, calls = [];
        var document = {getElementById: function (id) {
          return els[id] || (els[id] = {textContent: '', rows: [], insertRow: function () {
            var r = {cells: [], insertCell: function () { var c = {textContent: ''}; r.cells.push(c); return c; }};
            this.rows.push(r);
            return r;
          }});
        }};
        function URLSearchParams(q) {
          this.get = function (k) { var m = new RegExp('[?&]' + k + '=([^&]*)').exec(q); return m && decodeURIComponent(m[1]); };
        }
        var pmNative = {call: function (id, method, args) { calls.push([id, method, args]); }};
        """;
    private final DiagActivity d;
    /**
     * Rhino ties the entered Context to this thread, so close() must run on the same thread.
     */
    private final Context cx = Context.enter();
    private final Scriptable scope = cx.initStandardObjects();

    Page(DiagActivity d) throws Exception {
      this.d = d;
      // Level -1 makes Rhino interpret the script instead of compiling it to classes.
      cx.setOptimizationLevel(-1);
      // Clears scripts left by earlier pages, so only the app's replies to this page are fed in.
      Scripts.all.clear();
      String url = shadowOf(web(d)).getLastLoadedUrl();
      String html = new String(d.getAssets().open("diag/d.html").readAllBytes(), "UTF-8");
      // location.search becomes the loaded URL's query, quoted as a JavaScript string literal.
      run(DOM + "var location = {search: " + JSONObject.quote(url.substring(url.indexOf('?'))) + "};");
      // Runs the text between the first <script> and </script>; 8 is the length of "<script>".
      run(html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")));
    }

    Object run(String js) {
      return cx.evaluateString(scope, js, "d.html", 1, null);
    }

    /** Hands the page's calls to the app and the app's scripts to the page until the condition holds. */
    void until(String condition) {
      Host.until(() -> {
        try {
          // splice(0) empties the queue as it reads, so each call is handed to the app once.
          JSONArray out = new JSONArray(Context.toString(run("JSON.stringify(calls.splice(0))")));
          for (int i = 0; i < out.length(); i++) {
            call(d, out.getJSONArray(i).getString(0), out.getJSONArray(i).getString(1), out.getJSONArray(i).getString(2));
          }
        } catch (Exception e) {
          throw new AssertionError(e);
        }
        while (!Scripts.all.isEmpty()) run(Scripts.all.remove(0));
        // The condition must evaluate to a JavaScript boolean, which Rhino returns as a Boolean.
        return (Boolean) run(condition);
      });
    }

    @Override
    public void close() {
      Context.exit();
    }
  }

  /** Robolectric's WebView, keeping each script the app runs in the page, in order. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    /**
     * Shared by all Page instances. The Page constructor clears it, and until() drains it from the
     * front.
     */
    static final List<String> all = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      all.add(script);
      // Calling super keeps getLastEvaluatedJavascript current for sent().
      super.evaluateJavascript(script, callback);
    }
  }

  @Test
  public void exportLogsWritesThemToTheSharedFolderAndOpensIt() throws Exception {
    DiagActivity d = open(Host.launch().get());
    call(d, "e1", "app.exportLogs", "[]");
    JSONArray reply = sent(d, "__pmReply", "e1");
    org.json.JSONObject wrote = new org.json.JSONObject(reply.getString(2));
    // The reply names the folder relative to shared storage and lists the files written. The files
    // themselves land in Downloads.inbox()/logs, and an ExplorerActivity opens on that folder.
    assertEquals("Download/MellaDex/logs", wrote.getString("dir"));
    File dir = new File(Downloads.inbox(), "logs");
    assertTrue(Files.readString(new File(dir, "engine.log").toPath()).contains("engine| started"));
    assertEquals("[\"engine.log\"]", wrote.getJSONArray("files").toString());
    Intent explorer = shadowOf(d).getNextStartedActivity();
    assertEquals(ExplorerActivity.class.getName(), explorer.getComponent().getClassName());
    assertEquals(dir.getAbsolutePath(), explorer.getStringExtra("start"));
  }

  @Test
  public void engineLogTakesTheEnginesLinesAndRotatesAtItsCap() throws Exception {
    Host.launch();
    EngineService.engine().setOfferExit(true);
    // The live log is engine.log in the app's external files folder; engine.log.1 is the rotated
    // one.
    File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs");
    File log = new File(dir, "engine.log"), old = new File(dir, "engine.log.1");
    String text = Files.readString(log.toPath());
    assertTrue(text, text.contains("engine| started") && text.contains("settings| offer_exit true"));
    // Each é takes two bytes in UTF-8, so each line is 64 KiB. Up to 200 lines are written,
    // stopping as soon as rotation creates engine.log.1.
    String big = "é".repeat(32 * 1024);
    for (int i = 0; i < 200 && !old.exists(); i++) World.it().logSink.line(big);
    // cap is 4 << 20 = 4194304 bytes. The rotated file must be at least the cap but under cap plus
    // one line, so it rotates right after the write that reaches the cap.
    long cap = 4 << 20, line = big.getBytes().length + 21;
    assertTrue(old.length() + " bytes", old.length() >= cap && old.length() < cap + line);
    World.it().logSink.line("after");
    // After rotation, the new engine.log holds only the short line, which ends "  after\n".
    assertTrue(log.length() < 100 && Files.readString(log.toPath()).endsWith("  after\n"));
  }
}
