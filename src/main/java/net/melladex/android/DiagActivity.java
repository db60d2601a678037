/*
 * Shows the diagnostic page from the app's assets in a WebView and links it to the engine both
 * ways. Page calls arrive on the pmNative bridge, run on a cached thread pool and return through
 * window.__pmReply, matched by the caller's id. Engine state changes and diagnostic lines are
 * pushed through window.__pmEvent. The activity registers as engine watcher and diag listener only
 * between onResume and onPause, so events reach the page only while it is in front.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melladex.mobile.DiagListener;
import net.melladex.mobile.Engine;
import net.melladex.mobile.Watcher;

import org.json.JSONObject;

/** Diagnostic sheet — {@code assets/diag/d.html} in a system WebView with a small
 *  Android call bridge. Two bridge methods ({@code phone.net} and {@code app.exportLogs}) are
 *  handled natively; every other call goes to the engine. Opened either for a single
 *  {@code peer} or with {@link #ALL}, which loads the sheet without a peer. */
public class DiagActivity extends Activity implements Watcher, DiagListener {
    private static final String TAG = "MELLADEX";
    static final String EXTRA_PEER = "peer";
    /** Peer value that opens the sheet without a peer filter. */
    static final String ALL = "*";

    /**
     * Cached pool, so a slow engine call does not hold up later bridge calls or state pushes;
     * onDestroy shuts it down and interrupts running tasks.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private WebView web;
    private TextView title;

    /**
     * onCreate turns the peer into the page's peer query parameter unless it is null, empty or
     * ALL.
     */
    static void open(Activity from, String peer) {
        from.startActivity(new Intent(from, DiagActivity.class).putExtra(EXTRA_PEER, peer));
    }

    /** The diagnostics button: opens the sheet for the supplied peer, tinted by {@link #tint}. */
    static android.widget.ImageButton button(Activity from, java.util.function.Supplier<String> peer) {
        int size = Ui.dp(from, 48);
        android.widget.ImageButton b = new android.widget.ImageButton(from);
        b.setImageResource(R.drawable.ic_diag);
        b.setBackground(null);
        tint(from, b);
        b.setContentDescription(Ui.text("phone.device.diag"));
        b.setLayoutParams(new android.widget.LinearLayout.LayoutParams(size, size));
        // The supplier is read at click time, and a null or empty peer makes the click do nothing.
        b.setOnClickListener(v -> {
            String p = peer.get();
            if (p != null && !p.isEmpty()) open(from, p);
        });
        return b;
    }

    /** Accent while diagnostics recording is on, muted otherwise. */
    static void tint(Activity from, android.widget.ImageButton b) {
        Engine e = EngineService.engine();
        // A missing engine, a missing diag_record key or unparsable settings JSON all leave the
        // button muted.
        boolean live = false;
        if (e != null) {
            try { live = new org.json.JSONObject(e.settings()).optBoolean("diag_record"); }
            catch (Exception ignored) { /* an unreadable bit reads as idle */ }
        }
        b.setColorFilter(Ui.color(from, live ? R.color.pm_accent : R.color.pm_muted));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.color(this, R.color.pm_bg));

        LinearLayout bar = Ui.row(this);
        int inset = Ui.dp(this, 8);
        bar.setPadding(inset, Ui.dp(this, 2), inset, Ui.dp(this, 2));
        Ui.bar(this, bar);
        android.widget.ImageButton back = new android.widget.ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setBackground(null);
        back.setColorFilter(Ui.color(this, R.color.pm_fg));
        int size = Ui.dp(this, 48);
        back.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        // Starts with the localized label; onReceivedTitle later replaces it with the page's own
        // title.
        title = Ui.body(this, Ui.text("phone.device.diag"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        bar.addView(title, Ui.grow());
        root.addView(bar, Ui.fill());
        root.addView(Ui.line(this));

        web = new WebView(this);
        web.setBackgroundColor(Ui.color(this, R.color.pm_bg));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // File and content URLs are off because the page is served over https by the asset loader
        // instead.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                return assets.shouldInterceptRequest(req.getUrl());
            }
            // Returning true cancels every navigation the page starts, so the WebView stays on the
            // sheet; the loadUrl call below does not pass through here.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return true;    // no link leaves the box
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onReceivedTitle(WebView v, String t) {
                // URL-like titles are ignored so the bar keeps a readable name.
                if (t != null && !t.isEmpty() && !t.startsWith("http")) title.setText(t);
            }
        });
        // Scripts reach Bridge as window.pmNative and can only see its @JavascriptInterface
        // method.
        web.addJavascriptInterface(new Bridge(), "pmNative");
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        String peer = getIntent().getStringExtra(EXTRA_PEER);
        // For peer "abc" the URL ends d.html?phone=1&peer=abc; for ALL, or no peer, it ends
        // d.html?phone=1.
        Uri.Builder url = Uri.parse("https://appassets.androidplatform.net/assets/diag/d.html").buildUpon()
                .appendQueryParameter("phone", "1");
        if (peer != null && !peer.isEmpty() && !ALL.equals(peer)) {
            url.appendQueryParameter("peer", peer);
        }
        web.loadUrl(url.build().toString());
    }

    @Override protected void onResume() {
        super.onResume();
        Engine e = EngineService.engine();
        if (e != null) { e.watch(this); e.diagListen(this); }
        // Tells the page it is in front again, with a JSON null value.
        event("front", "null");
    }

    @Override protected void onPause() {
        super.onPause();
        Engine e = EngineService.engine();
        // Unregisters in the reverse order of onResume, so no engine callback targets a paused
        // activity.
        if (e != null) { e.diagListen(null); e.watch(null); }
    }

    @Override protected void onDestroy() {
        pool.shutdownNow();
        // The interface is removed before destroy so the page can no longer reach the bridge.
        if (web != null) { web.removeJavascriptInterface("pmNative"); web.destroy(); }
        super.onDestroy();
    }

    /** JS-interface methods run on the binder: every engine/file call hops to the pool. */
    private final class Bridge {
        @JavascriptInterface
        public void call(String id, String method, String argsJson) {
            // A success replies ok=true with the answer; any exception replies ok=false with its
            // message, sent as the text "null" when the message is null.
            pool.execute(() -> {
                try {
                    reply(id, true, answer(method, argsJson));
                } catch (Exception ex) {
                    Log.w(TAG, "ui| diag " + method + " failed: " + ex);
                    reply(id, false, String.valueOf(ex.getMessage()));
                }
            });
        }
    }

    // Query the engine and push the result off the caller's thread.
    @Override public void changed() {
        // If the engine is gone when the task runs, nothing is sent; a failing state() becomes a
        // down event carrying the quoted message.
        pool.execute(() -> {
            Engine e = EngineService.engine();
            if (e == null) return;
            try { event("state", e.state()); }
            catch (Exception ex) { event("down", JSONObject.quote(String.valueOf(ex.getMessage()))); }
        });
    }

    /**
     * The line is inserted unquoted, so it must already be a JSON value.
     */
    @Override public void point(String line) { event("diag", line); }

    /**
     * jsonValue goes into the script verbatim and must be valid JavaScript; only the event name is
     * quoted. The call is posted to the WebView's thread, and the guard skips it if the page has
     * not defined __pmEvent.
     */
    private void event(String what, String jsonValue) {
        WebView w = web;
        if (w == null) return;
        w.post(() -> w.evaluateJavascript(
                "window.__pmEvent && window.__pmEvent(" + JSONObject.quote(what)
                        + "," + jsonValue + ")", null));
    }

    /**
     * Unlike event, the body is quoted, so the page receives a string to parse: reply("7", true,
     * "{\"a\":1}") runs window.__pmReply("7",true,"{\"a\":1}").
     */
    private void reply(String id, boolean ok, String bodyJson) {
        WebView w = web;
        if (w == null) return;
        w.post(() -> w.evaluateJavascript(
                "window.__pmReply && window.__pmReply(" + JSONObject.quote(id)
                        + "," + (ok ? "true" : "false") + "," + JSONObject.quote(bodyJson) + ")", null));
    }

    private String answer(String method, String argsJson) throws Exception {
        Engine e = EngineService.engine();
        // Without an engine, every method fails, phone.net included, and the localized offline
        // title becomes the ok=false body.
        if (e == null) throw new IllegalStateException(Ui.text("phone.off.title"));
        if ("phone.net".equals(method)) {
            // Answers {"cellular":true} or {"cellular":false}.
            return new JSONObject().put("cellular", onCellular()).toString();
        }
        if ("app.exportLogs".equals(method)) return exportLogs(e);
        return e.diagCall(method, argsJson);
    }

    /** True when the underlying transport is cellular. */
    private boolean onCellular() {
        android.net.ConnectivityManager cm = getSystemService(android.net.ConnectivityManager.class);
        // Checks the network EngineService reports as underlying, not the active one; a missing
        // manager, network or capabilities reads as not cellular.
        android.net.Network network = EngineService.underlying();
        android.net.NetworkCapabilities caps = (cm != null && network != null)
                ? cm.getNetworkCapabilities(network) : null;
        return caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /** Writes this phone's logs into the inbox's logs folder and opens the explorer there. */
    private String exportLogs(Engine e) throws Exception {
        // Logs are read from the app's external files dir, or internal storage when that returns
        // null, and written to the inbox's logs folder.
        java.io.File dir = new java.io.File(Downloads.inbox(), "logs");
        java.io.File own = getExternalFilesDir(null);
        java.io.File logDir = new java.io.File(own == null ? getFilesDir() : own, "logs");
        // The engine's reply must be JSON, or this throws and the page gets a failed reply; a dir
        // entry is added before it is returned.
        JSONObject r = new JSONObject(e.exportLogs(logDir.getAbsolutePath(), dir.getAbsolutePath()));
        r.put("dir", Ui.sharedFolder() + "/logs");
        // Runs on a pool thread, so the explorer is started through the UI thread, opened at the
        // export folder and limited to it.
        runOnUiThread(() -> startActivity(new Intent(this, ExplorerActivity.class)
                .putExtra("device", "local")
                .putExtra("name", Ui.text("phone.list.this_phone"))
                .putExtra("start", dir.getAbsolutePath())
                .putExtra("only_start", true)));
        return r.toString();
    }
}
