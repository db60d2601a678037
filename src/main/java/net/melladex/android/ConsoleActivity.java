/*
 * Shows the network console in a full-screen WebView under a bar with a back button and a title.
 * onCreate builds the layout and the WebView, then asks the engine through Orgs.call for a recipe.
 * open reads url, seed and origin from that recipe, stores origin and loads the page. Every
 * navigation goes through leave, which keeps links on origin inside the WebView and hands all
 * others to the system. The origin field is shared by open, leave and the closing callback, and it
 * stays empty until a recipe arrives.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import net.melladex.mobile.Engine;

import org.json.JSONObject;

/**
 * The network console in a WebView. The engine hands over a recipe
 * { url, origin, seed }; this screen opens the url and runs the seed script
 * for the console's origin.
 *
 * The seed runs as a document-start script scoped to the origin when the runtime
 * supports DOCUMENT_START_SCRIPT, otherwise once after the first load followed by
 * a single reload.
 */
public final class ConsoleActivity extends Activity {
    private static final String TAG = "MELLADEX";

    private WebView web;
    private String origin = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.color(this, R.color.pm_bg));

        // The bar: back and title.
        LinearLayout bar = Ui.row(this);
        int p = Ui.dp(this, 8);
        bar.setPadding(p, Ui.dp(this, 2), p, Ui.dp(this, 2));
        Ui.bar(this, bar);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setBackground(null);
        back.setColorFilter(Ui.color(this, R.color.pm_fg));
        int s = Ui.dp(this, 48);
        back.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        TextView title = Ui.body(this, Ui.text("org.console_title"));
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        bar.addView(title, Ui.grow());
        root.addView(bar, Ui.fill());
        root.addView(Ui.line(this));

        web = new WebView(this);
        web.setBackgroundColor(Ui.color(this, R.color.pm_bg));
        WebSettings ws = web.getSettings();
        // JavaScript is enabled so the seed script and the console page can run at all.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // This first client handles navigation before any recipe arrives. While origin is still
        // empty, leave never matches, because the built linkOrigin always contains "://", so every link
        // goes to another app.
        web.setWebViewClient(new WebViewClient() {
            // Links outside the console's origin open in another app.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return leave(request.getUrl());
            }
        });
        // Height 0 with weight 1 lets the WebView take all the space the bar and the line leave.
        root.addView(web, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);

        Engine engine = EngineService.engine();
        // Without a running engine there is nothing to ask for a recipe, so the screen closes at
        // once.
        if (engine == null) { finish(); return; }
        // The last callback closes the screen if origin is still empty when it runs, so a recipe
        // that never opened, or that has no origin, ends the screen.
        Orgs.call(this, "console", engine::console,
                o -> open((JSONObject) o),
                () -> { if (origin.isEmpty()) finish(); });
    }

    private void open(JSONObject o) {
        String url = o.optString("url");
        String seed = o.optString("seed");
        origin = o.optString("origin");
        // With document-start support, the seed is injected before the page's own scripts on every
        // load from origin, including later navigations. The singleton set limits it to that one
        // origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, seed, Collections.singleton(origin));
            web.loadUrl(url);
        } else {
            // Old-WebView fallback: seed after the first load, then reload once.
            Log.i(TAG, "ui| console: no document-start script — seeding after the first load");
            // A one-element array lets the anonymous client change the flag. It stays true after
            // the first load, so the onPageFinished that follows the reload does not evaluate the
            // seed again and reload in an endless loop.
            final boolean[] seeded = {false};
            // This client replaces the one set in onCreate, so it has to repeat the leave check.
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return leave(request.getUrl());
                }
                @Override public void onPageFinished(WebView view, String u) {
                    if (!seeded[0]) {
                        seeded[0] = true;
                        view.evaluateJavascript(seed, r -> view.reload());
                    }
                }
            });
            web.loadUrl(url);
        }
    }

    /**
     * Run on a link in the console web app. Returns false when the link stays on the
     * console's origin; otherwise hands it to another app and returns true.
     */
    private boolean leave(Uri u) {
        String linkOrigin = u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        if (linkOrigin.equals(origin)) return false; // the console may move where the console lives
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (Exception e) {
            Log.w(TAG, "ui| console: no app for " + u + ": " + e);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back walks the console's own history first and leaves the screen only when there is
        // none.
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources before the activity is torn down.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
