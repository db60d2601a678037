package net.melladex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;
import net.melladex.mobile.StatusMark;
import net.melladex.mobile.Watcher;

import org.json.JSONObject;

/**
 * The browser: a toolbar over a WebView that reaches the open web through the engine's
 * local proxy.
 */
public class BrowserActivity extends Activity implements Downloads.Watcher, Watcher {

    /**
     * Intent extra naming the page to open first. Ignored when the activity is recreated from
     * saved state.
     */
    public static final String EXTRA_URL = "url";
    /** Resolution of the download progress bar. */
    private static final int PROGRESS_STEPS = 1000;

    /** The download banner at the bottom of the page. */
    private TextView downloadLine;
    private ProgressBar downloadBar;
    private MaterialButton downloadPause;
    private MaterialButton downloadCancel;
    private TextView downloadStats;
    private View downloadBox;
    private boolean downloadPaused;

    /** How long the banner stays up once a download is no longer live. */
    private static final long DOWNLOAD_LINE_MS = 1000L;
    private WebView web;
    private EditText address;
    private ImageButton statusIcon;
    /** Whether a page is loading; passed to the engine when drawing the status icon. */
    private boolean waiting;
    private int spinFrame;
    private final Runnable spinTick = () -> { spinFrame++; drawViaFrame(); };
    private FrameLayout cover;
    private TextView coverText;

    /** A file chooser waiting on a picker's result. One at a time; choosing again
     *  answers the old one first, or the page would wait on a picker the user already
     *  left. */
    private ValueCallback<Uri[]> pendingPick;
    /**
     * Request code for every file-picker launch. onActivityResult matches results on it.
     */
    private static final int PICK_FILE = 1;
    private static final String TAG = "MELLADEX";

    /** The last main-frame load failure, shown on the cover once the page finishes. */
    private boolean failed = false;
    private String failSentence = "";
    private String failedURL = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        final LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.color(this, R.color.pm_bg));
        root.addView(buildChrome(), Ui.fill());
        root.addView(Ui.line(this));
        final FrameLayout stack = new FrameLayout(this);
        // Children of a FrameLayout draw in order of adding: the page, then the cover over it,
        // then the banner over both.
        stack.addView(web = buildWeb(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        stack.addView(buildCover(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The download banner sits at the bottom, over both the page and the cover.
        final FrameLayout.LayoutParams barPos =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barPos.gravity = Gravity.BOTTOM;
        stack.addView(buildDownloadLine(), barPos);
        // Height 0 with weight 1 gives the page stack all the height left under the toolbar.
        root.addView(stack, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);

        // Point the WebView at the engine's local proxy.
        final Engine engine = EngineService.engine();
        // The proxy is set before the first page is restored or opened below. With no engine
        // running, the WebView gets no proxy from here.
        if (engine != null) Browser.useProxy(this, proxyPort(engine));
        drawVia();

        // A recreated activity restores its history instead of opening the intent's URL again.
        if (state != null) {
            web.restoreState(state);
        } else {
            final String url = getIntent().getStringExtra(EXTRA_URL);
            // A missing or blank EXTRA_URL opens the home page. A given one is trimmed first.
            open(url != null && !url.trim().isEmpty() ? url.trim() : "https://melladex.net");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawVia();
        Downloads.watch(this);
        final Engine engine = EngineService.engine();
        if (engine != null) engine.watch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop watching while nothing here is visible.
        Downloads.watch(null);
        // Stops the spin loop while hidden. onResume restarts it from frame 0 through drawVia.
        statusIcon.removeCallbacks(spinTick);
        final Engine engine = EngineService.engine();
        if (engine != null) engine.watch(null);
    }

    @Override public void changed() {
        // changed() can be called off the UI thread, so the redraw is posted onto the icon's
        // thread.
        statusIcon.post(this::drawViaFrame);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The WebView's history goes into the same bundle that onCreate hands to restoreState.
        web.saveState(state);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the failure cover, then walks the page history, and only then leaves
        // the activity.
        if (cover.getVisibility() == View.VISIBLE) {
            cover.setVisibility(View.GONE);
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // Chrome -------------------------------------------------------------------

    private View buildChrome() {
        final LinearLayout wrap = Ui.column(this);
        final int pad = Ui.dp(this, 8);
        wrap.setPadding(pad, pad, pad, pad);
        final LinearLayout row = Ui.row(this);

        // The status icon shows the exit device; tapping it opens the device list.
        statusIcon = new ImageButton(this);
        statusIcon.setBackground(null);
        statusIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final int btn = Ui.dp(this, 48);
        statusIcon.setLayoutParams(new LinearLayout.LayoutParams(btn, btn));
        final int iconPad = Ui.dp(this, 6);
        statusIcon.setPadding(iconPad, iconPad, iconPad, iconPad);
        statusIcon.setOnClickListener(v -> openDeviceList());
        row.addView(statusIcon);

        final LinearLayout field = Ui.row(this);
        field.setBackgroundResource(R.drawable.bg_address);
        final int hpad = Ui.dp(this, 12);
        field.setPadding(hpad, 0, hpad, 0);
        address = new EditText(this);
        address.setSingleLine(true);
        address.setBackground(null);
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        address.setTextColor(Ui.color(this, R.color.pm_fg));
        address.setHintTextColor(Ui.color(this, R.color.pm_muted));
        address.setHint(Ui.text("phone.address.hint"));
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setSelectAllOnFocus(true);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware ENTER also reports a key-up; act on the key-down only.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            final String text = address.getText().toString().trim();
            if (text.isEmpty()) {
                Log.i(TAG, "ui| " + Ui.text("phone.address.empty"));
                // An empty address is logged and consumed, and nothing loads.
                return true;
            }
            open(text);
            return true;
        });
        field.addView(address, Ui.grow());
        row.addView(field, Ui.grow());

        // Back, forward and reload live in a popup menu behind this button.
        final ImageButton more = new ImageButton(this);
        more.setImageResource(R.drawable.ic_more);
        more.setBackground(null);
        more.setColorFilter(Ui.color(this, R.color.pm_fg));
        more.setContentDescription(Ui.text("phone.browser.menu"));
        final int tap = Ui.dp(this, 48);
        more.setLayoutParams(new LinearLayout.LayoutParams(tap, tap));
        more.setOnClickListener(this::showMenu);
        row.addView(more);

        wrap.addView(row, Ui.fill());
        return wrap;
    }

    /** A popup with back, forward and reload icons, and the via sentence below them. */
    private void showMenu(View anchor) {
        final LinearLayout menu = Ui.column(this);
        menu.setBackgroundColor(Ui.color(this, R.color.pm_card));
        final int pad = Ui.dp(this, 8);
        menu.setPadding(pad, pad, pad, pad);

        // Created focusable, so the popup takes key input while it is shown.
        final PopupWindow popup = new PopupWindow(menu, Ui.dp(this, 280),
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        final LinearLayout icons = Ui.row(this);
        icons.setGravity(Gravity.CENTER_VERTICAL);
        icons.addView(menuIcon(R.drawable.ic_back, "phone.browser.back",
                web.canGoBack(), () -> { web.goBack(); popup.dismiss(); }), Ui.wrap());
        icons.addView(menuIcon(R.drawable.ic_forward, "phone.browser.forward",
                web.canGoForward(), () -> { web.goForward(); popup.dismiss(); }), Ui.wrap());
        icons.addView(menuIcon(R.drawable.ic_reload, "phone.browser.reload", true,
                () -> { web.reload(); popup.dismiss(); }), Ui.wrap());
        menu.addView(icons, Ui.fill());

        menu.addView(Ui.line(this));
        final TextView via = Ui.muted(this, viaSentence());
        via.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 6));
        menu.addView(via, Ui.fill());

        popup.setElevation(Ui.dp(this, 8));
        // The popup is 280dp wide and moved 240dp left. Its right edge lands 40dp past the
        // button's left edge, inside the 48dp button.
        popup.showAsDropDown(anchor, -Ui.dp(this, 240), 0);
    }

    /** One icon-only menu action; a disabled one is dimmed and takes no taps. */
    private View menuIcon(int drawable, String desc, boolean enabled, Runnable action) {
        final ImageButton b = new ImageButton(this);
        b.setImageResource(drawable);
        b.setBackground(null);
        b.setColorFilter(Ui.color(this, enabled ? R.color.pm_fg : R.color.pm_muted));
        b.setAlpha(enabled ? 1f : 0.5f);
        b.setEnabled(enabled);
        b.setContentDescription(Ui.text(desc));
        // At least a 48dp tap target.
        final int tap = Ui.dp(this, 48);
        b.setMinimumHeight(tap);
        b.setMinimumWidth(tap);
        if (enabled) b.setOnClickListener(v -> action.run());
        return b;
    }

    private View menuRow(String label, boolean enabled, Runnable action) {
        final TextView t = Ui.body(this, label);
        t.setMinHeight(Ui.dp(this, 48));            // a tap target is at least this tall
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        t.setTextColor(Ui.color(this, enabled ? R.color.pm_fg : R.color.pm_muted));
        t.setAlpha(enabled ? 1f : 0.5f);
        t.setEnabled(enabled);
        if (enabled) t.setOnClickListener(v -> action.run());
        return t;
    }

    // The download line ---------------------------------------------------------

    /**
     * The download banner: a status line, a progress bar with pause and cancel beside
     * it, and a stats line below.
     */
    private View buildDownloadLine() {
        final LinearLayout box = Ui.column(this);
        box.setVisibility(View.GONE);
        box.setBackgroundColor(Ui.color(this, R.color.pm_sunken));
        final int hpad = Ui.dp(this, 16);
        final int vpad = Ui.dp(this, 12);
        box.setPadding(hpad, vpad, hpad, vpad);
        // Keep taps on the banner from reaching the page beneath it.
        box.setClickable(true);

        downloadLine = new TextView(this);
        downloadLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        downloadLine.setSingleLine(true);
        downloadLine.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        box.addView(downloadLine, Ui.fill());

        downloadBar = new ProgressBar(this, null, 0,
                android.R.style.Widget_Material_ProgressBar_Horizontal);
        downloadBar.setMax(PROGRESS_STEPS);
        downloadBar.setProgressTintList(
                ColorStateList.valueOf(Ui.color(this, R.color.pm_accent)));
        downloadBar.setProgressBackgroundTintList(
                ColorStateList.valueOf(Ui.color(this, R.color.pm_line)));
        downloadBar.setIndeterminateTintList(
                ColorStateList.valueOf(Ui.color(this, R.color.pm_accent)));

        // The bar and the controls share one row.
        final LinearLayout controls = Ui.row(this);
        final LinearLayout.LayoutParams barPos = Ui.grow();
        controls.addView(downloadBar, barPos);

        downloadPause = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        downloadPause.setText(Ui.text("phone.download.pause"));
        downloadPause.setMinHeight(Ui.dp(this, 48));
        // A minimum width of 0 lets the button shrink to fit its label, next to the growing bar.
        downloadPause.setMinWidth(0);
        downloadPause.setOnClickListener(v -> {
            // Disabled until the next onDownload reports the new state, so a second tap cannot
            // send a second pause or resume.
            downloadPause.setEnabled(false);
            if (downloadPaused) Downloads.resume(this); else Downloads.pause();
        });
        final LinearLayout.LayoutParams pausePos = Ui.wrap();
        pausePos.leftMargin = Ui.dp(this, 8);
        controls.addView(downloadPause, pausePos);

        downloadCancel = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        downloadCancel.setText(Ui.text("phone.download.cancel"));
        downloadCancel.setMinHeight(Ui.dp(this, 48));
        downloadCancel.setMinWidth(0);
        downloadCancel.setOnClickListener(v -> {
            downloadCancel.setEnabled(false);
            Downloads.cancel(this);
        });
        final LinearLayout.LayoutParams cancelPos = Ui.wrap();
        cancelPos.leftMargin = Ui.dp(this, 8);
        controls.addView(downloadCancel, cancelPos);

        final LinearLayout.LayoutParams controlsPos = Ui.fill();
        controlsPos.topMargin = Ui.dp(this, 6);
        box.addView(controls, controlsPos);

        // Bytes and speed, filled in by progress updates.
        downloadStats = Ui.muted(this, "");
        downloadStats.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        downloadStats.setSingleLine(true);
        downloadStats.setPadding(0, Ui.dp(this, 4), 0, 0);
        box.addView(downloadStats, Ui.fill());

        downloadBox = box;
        return box;
    }

    @Override
    public void onDownload(String message, String caption, Downloads.State state) {
        runOnUiThread(() -> {
            final boolean running = state == Downloads.State.RUNNING;
            final boolean active = state.live();
            // Kept in a field so the pause button's click handler knows whether to resume or
            // pause.
            downloadPaused = state == Downloads.State.PAUSED;
            // With no caption, the line shows the message. While running it shows the caption alone.
            // Otherwise it shows the message, a middle dot, then the caption.
            if (caption == null || caption.isEmpty()) {
                downloadLine.setText(message);
            } else if (running) {
                downloadLine.setText(caption);
            } else {
                downloadLine.setText(message + " \u00b7 " + caption);
            }
            // The line's colour follows the state.
            downloadLine.setTextColor(Ui.color(this, colorFor(state)));

            // The bar, pause, cancel and stats show only while the download is live.
            downloadBar.setVisibility(active ? View.VISIBLE : View.GONE);
            downloadPause.setVisibility(active ? View.VISIBLE : View.GONE);
            downloadCancel.setVisibility(active ? View.VISIBLE : View.GONE);
            downloadStats.setVisibility(active ? View.VISIBLE : View.GONE);
            if (running) {
                // A running download starts indeterminate, with empty stats, until a progress tick
                // with a known total arrives.
                downloadBar.setIndeterminate(true);
                downloadStats.setText("");
                // Cancel is re-enabled only by a RUNNING state, and pause by any live state. Both
                // stay disabled after a tap until such a state arrives.
                downloadCancel.setEnabled(true);
            }
            if (active) {
                downloadPause.setEnabled(true);
                downloadPause.setText(Ui.text(
                        downloadPaused ? "phone.download.resume" : "phone.download.pause"));
            }
            // A paused download keeps its last determinate progress instead of spinning.
            if (downloadPaused) downloadBar.setIndeterminate(false);

            downloadBox.setVisibility(View.VISIBLE);
            // Drop any hide still scheduled by an earlier state first. Otherwise a banner put up
            // again by a new download would vanish a moment later.
            downloadBox.removeCallbacks(hideDownloadLine);
            // Only a state that is no longer live schedules the hide, so a finished or failed
            // download stays up for DOWNLOAD_LINE_MS (one second), then clears.
            if (!active) downloadBox.postDelayed(hideDownloadLine, DOWNLOAD_LINE_MS);
        });
    }

    /** Bytes done out of the total, and a stats line from the download. */
    @Override
    public void onDownloadProgress(String caption, long done, long total, String line) {
        runOnUiThread(() -> {
            // A progress tick can land after the line closed; it must not wake the bar.
            if (downloadBox.getVisibility() != View.VISIBLE) return;
            downloadLine.setText(caption);
            downloadStats.setText(line);
            if (total <= 0) {
                downloadBar.setIndeterminate(true);
            } else {
                downloadBar.setIndeterminate(false);
                // done is multiplied before the division so small fractions survive integer
                // division; 3 MB of 40 MB gives 3 * 1000 / 40 = 75, drawn as 7.5% of the bar. A
                // total of zero or less never reaches this line.
                downloadBar.setProgress((int) (done * PROGRESS_STEPS / total));
            }
        });
    }

    /** The text colour for a download state. */
    private static int colorFor(Downloads.State state) {
        switch (state) {
            case FAILED: return R.color.pm_bad;
            case DONE: return R.color.pm_ok;
            default: return R.color.pm_fg;
        }
    }

    /**
     * A single instance is kept so removeCallbacks can find the hide it posted earlier.
     */
    private final Runnable hideDownloadLine = new Runnable() {
        @Override public void run() { downloadBox.setVisibility(View.GONE); }
    };

    // The via-mark: which device this network performs through ------------------

    /** Redraws the status icon from its first animation frame. */
    private void drawVia() {
        spinFrame = 0;
        drawViaFrame();
    }

    private void drawViaFrame() {
        // Every redraw cancels the pending tick before it may post a new one. Without this, each
        // call from changed(), page start or finish would start one more animation loop, and the
        // icon would spin faster each time.
        statusIcon.removeCallbacks(spinTick);
        final int width = statusIcon.getWidth() - statusIcon.getPaddingLeft()
                - statusIcon.getPaddingRight();
        // Before layout the width is 0. The redraw re-posts itself until the icon has a size.
        if (width <= 0) {
            // Not laid out yet; try again after layout.
            statusIcon.post(this::drawViaFrame);
            return;
        }

        final Engine engine = EngineService.engine();
        StatusMark mark = null;
        if (engine != null) {
            try {
                // The "waiting" flag is the engine's cue for the loading animation. spinFrame
                // picks the frame.
                mark = engine.statusIcon(width, spinFrame, waiting);
            } catch (Exception e) {
                // Keep the old image; a failed redraw must not break the toolbar.
                Log.w(TAG, "status icon: " + e.getMessage());
            }
        }
        if (mark != null) {
            final byte[] png = mark.getPNG();
            if (png != null) statusIcon.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
            final long next = mark.getNextFrameMillis();
            // The engine asks for another frame only while it animates. Zero or less means a still
            // image, and the loop ends.
            if (next > 0) statusIcon.postDelayed(spinTick, next);
        }
        statusIcon.setContentDescription(viaSentence() + " \u00b7 " + Ui.text("phone.browser.devices"));
    }

    private void openDeviceList() {
        final Intent i = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /** The exit device, as the engine reports it. */
    private Model.Device exitDevice() {
        final Engine engine = EngineService.engine();
        final Model model = Model.read(engine);
        return model == null ? null : model.findByName(Model.exitDevice(engine));
    }

    /** The exit device in words, for the menu and the icon's content description. */
    private String viaSentence() {
        final Model.Device exit = exitDevice();
        return exit == null ? Ui.text("phone.browser.via_none")
                : Ui.text("phone.browser.via", "device", exit.name);
    }

    // The page -----------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private WebView buildWeb() {
        final WebView w = new WebView(this);
        final WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);   // most of the open web does not work without it
        s.setDomStorageEnabled(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);    // no +/- strip eating a row of the screen
        s.setUseWideViewPort(true);         // honour the viewport meta...
        s.setLoadWithOverviewMode(true);    // ...and fit what it asks for
        w.setWebViewClient(new WebViewClient() {
            /**
             * Schemes the WebView cannot load are handed to the system; if nothing on
             * the phone takes them, that is said in a toast.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                final Uri u = req == null ? null : req.getUrl();
                if (u == null || handledByWebView(u.getScheme())) return false;
                Log.i(TAG, "ui| handing " + u.getScheme() + ": to the system");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (ActivityNotFoundException e) {
                    Log.i(TAG, "ui| nothing on this phone takes " + u.getScheme() + ":");
                    Toast.makeText(BrowserActivity.this,
                            Ui.text("phone.browser.no_handler"), Toast.LENGTH_LONG).show();
                }
                // Handled: the WebView must not try to load it.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Loading the failed URL again keeps the cover up; other navigation
                // clears it.
                if (!(failed && sameURL(url, failedURL))) {
                    failed = false;
                    failSentence = "";
                    failedURL = "";
                    cover.setVisibility(View.GONE);
                }
                // The address shows each URL as its load starts. onPageFinished writes it again
                // after redirects.
                address.setText(url);
                waiting = true;
                drawViaFrame();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError e) {
                // Only main-frame failures count. A failing image or script inside a page that
                // loads must not cover it.
                if (req.isForMainFrame()) {
                    failed = true;
                    failedURL = String.valueOf(req.getUrl());
                    // A WebView error carries no HTTP status, so 0 is passed for it. For an HTTP
                    // error, 0 stands in place of the WebView code instead.
                    failSentence = explain(e.getErrorCode(), 0);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req,
                                            WebResourceResponse response) {
                if (req.isForMainFrame()) {
                    failed = true;
                    failedURL = String.valueOf(req.getUrl());
                    failSentence = explain(0, response.getStatusCode());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                waiting = false;
                // The cover goes up when the page finishes, not when the error arrives. The
                // failure flags gathered during the load decide it. cover() also redraws the
                // status icon.
                if (failed) {
                    cover(failSentence);
                } else {
                    address.setText(url);   // redirects leave the truth here
                    drawViaFrame();
                }
            }
        });
        w.setWebChromeClient(new WebChromeClient() {
            /**
             * Answers an <input type=file> on the page: our own picker first, then the
             * page's own intent, then any app that picks files.
             */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Answer the old one first, or the page waits forever on a picker its
                // user already walked away from.
                finishPick(null);

                // No file chooser while a download is in flight.
                if (Downloads.busy()) {
                    Log.i(TAG, "ui| file chooser refused: a download is in flight");
                    Toast.makeText(BrowserActivity.this,
                            Ui.text("phone.download.busy"), Toast.LENGTH_SHORT).show();
                    callback.onReceiveValue(null);
                    return true;
                }

                pendingPick = callback;
                // Tried in order: PickerActivity, then the page's own intent, then any file
                // picker. The chain stops at the first one that starts.
                if (!startPick(ourPicker(params))
                        && !startPick(params.createIntent())
                        && !startPick(anyFileIntent())) {
                    Log.w(TAG, "ui| file chooser: no app can pick files");
                    // No picker could be started, so the page gets null now and its file input is
                    // released.
                    finishPick(null);
                }
                // Returning true means this activity now owns the callback and must answer it,
                // through finishPick, on a result, on failure or in onDestroy.
                return true;
            }
        });
        // Downloads are handed to Downloads, named from the response headers.
        w.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String agent, String disposition,
                                        String mime, long size) {
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type.
                Downloads.start(BrowserActivity.this, url,
                        URLUtil.guessFileName(url, disposition, mime));
            }
        });
        return w;
    }

    /** True if something took it — the caller must NOT fall through to the next
     *  candidate, or two pickers would answer for one tap. */
    private boolean startPick(Intent intent) {
        // A null intent counts as not taken, and the caller moves on to the next candidate.
        if (intent == null) return false;
        try {
            startActivityForResult(intent, PICK_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private Intent ourPicker(WebChromeClient.FileChooserParams params) {
        final Intent i = new Intent(this, PickerActivity.class);
        final String[] accept = params == null ? null : params.getAcceptTypes();
        // Accept types are passed only when the page named at least one.
        if (accept != null && accept.length > 0) i.putExtra("net.melladex.android.ACCEPT", accept);
        return i;
    }

    /** The system's file picker, any type, several files allowed. */
    private static Intent anyFileIntent() {
        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return i;
    }

    /** What the picker gave back, as the page expects it. Null for a cancel. */
    private static Uri[] parsePicked(int resultCode, Intent data) {
        // Anything but RESULT_OK, or no data at all, is a cancel, and the page gets null.
        if (resultCode != RESULT_OK || data == null) return null;
        final ClipData clip = data.getClipData();
        // A single pick arrives in getData(); several picks arrive as ClipData items.
        if (clip == null) {
            final Uri one = data.getData();
            return one == null ? null : new Uri[]{one};
        }
        final List<Uri> uris = new ArrayList<>(clip.getItemCount());
        for (int i = 0; i < clip.getItemCount(); i++) {
            final Uri u = clip.getItemAt(i).getUri();
            if (u != null) uris.add(u);
        }
        // A result with no readable item counts as a cancel too.
        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }

    private void finishPick(Uri[] uris) {
        // Clear the field before answering, so each callback is answered at most once, even if
        // answering leads straight back into another chooser.
        final ValueCallback<Uri[]> pending = pendingPick;
        pendingPick = null;
        if (pending != null) pending.onReceiveValue(uris);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the default handling.
        if (requestCode != PICK_FILE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        final Uri[] uris = parsePicked(resultCode, data);
        Log.i(TAG, "ui| file chooser: result=" + resultCode + " picked="
                + (uris == null ? "none" : String.valueOf(uris.length))
                + " clip=" + (data == null || data.getClipData() == null ? "none"
                        : String.valueOf(data.getClipData().getItemCount())));
        finishPick(uris);
    }

    @Override
    protected void onDestroy() {
        finishPick(null);   // answer a page that is still waiting
        super.onDestroy();
    }

    // The loading failure -------------------------------------------------------

    private View buildCover() {
        cover = new FrameLayout(this);
        cover.setBackgroundColor(Ui.color(this, R.color.pm_bg));
        cover.setVisibility(View.GONE);
        // Keep touches on the cover from reaching the page behind it.
        cover.setClickable(true);

        final LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER);
        final int pad = Ui.dp(this, 32);
        col.setPadding(pad, pad, pad, pad);

        final TextView title = Ui.body(this, Ui.text("phone.browser.fail_title"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(Ui.color(this, R.color.pm_bad));
        title.setGravity(Gravity.CENTER);
        col.addView(title, Ui.fill());

        coverText = Ui.muted(this, "");
        coverText.setGravity(Gravity.CENTER);
        coverText.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 24));
        col.addView(coverText, Ui.fill());

        final MaterialButton retry = new MaterialButton(this);
        retry.setText(Ui.text("phone.browser.retry"));
        retry.setMinHeight(Ui.dp(this, 48));
        retry.setOnClickListener(v -> {
            // Clears the failure before reloading. Otherwise onPageStarted would see the same
            // failed URL and keep the cover up.
            failed = false;
            failSentence = "";
            failedURL = "";
            cover.setVisibility(View.GONE);
            web.reload();
        });
        col.addView(retry, Ui.wrap());

        cover.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return cover;
    }

    private void cover(String reason) {
        coverText.setText(reason);
        cover.setVisibility(View.VISIBLE);
        // The exit device may be why the load failed, so the icon is redrawn along with the cover.
        drawVia();
    }

    private static boolean sameURL(String a, String b) {
        if (a == null || b == null) return false;
        // Ignore a single trailing slash.
        if (a.endsWith("/")) a = a.substring(0, a.length() - 1);
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return a.equals(b);
    }

    /** The sentence for a failed main-frame load: no rendezvous, the exit device
     *  offline, or the site itself. */
    private String explain(int webViewError, int status) {
        final Engine engine = EngineService.engine();
        final Model model = Model.read(engine);
        // Checked in order: no rendezvous (no model, or auth is "no_cloud"), then an exit device
        // that is known but offline, then the site. Only the last case is logged.
        if (model == null || "no_cloud".equals(model.auth)) {
            return Ui.text("phone.browser.fail_rendezvous");
        }
        final Model.Device exit = model.findByName(Model.exitDevice(engine));
        if (exit != null && !exit.online) return Ui.text("phone.browser.fail_exit_off");
        // Log what actually arrived.
        Log.i(TAG, "ui| load failed"
                + "  webview=" + webViewError + " http=" + status);
        return Ui.text("phone.browser.fail_site");
    }

    // Navigation ----------------------------------------------------------------

    private void open(String url) {
        if (!url.contains("://")) url = "http://" + url;
        failed = false;
        failSentence = "";
        failedURL = "";
        cover.setVisibility(View.GONE);
        address.setText(url);
        Log.i(TAG, "ui| opening " + url);
        web.loadUrl(url);
        // Loading is flagged after loadUrl. drawVia then restarts the icon from frame 0 with the
        // spinner state.
        waiting = true;
        drawVia();
    }

    /** Schemes the WebView loads itself; anything else goes to the system. */
    private static boolean handledByWebView(String scheme) {
        // A missing scheme stays with the WebView rather than being handed to the system.
        if (scheme == null) return true;
        // Lower-cased with Locale.ROOT, so "HTTPS" matches whatever the device's language is.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "http":
            case "https":
            case "about":
            case "data":
            case "blob":
            case "file":
            case "javascript":
                return true;
            default:
                return false;
        }
    }

    /** The engine's proxy port, as its status reports it; 3128 otherwise. */
    private long proxyPort(Engine engine) {
        try {
            // The port comes from "proxy_port" in the engine's status JSON. A missing key,
            // unparsable status or any failing call gives 3128.
            return new JSONObject(engine.status()).optLong("proxy_port", Mobile.ProxyPort);
        } catch (Exception e) {
            return Mobile.ProxyPort;
        }
    }
}
