package net.melladex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Watcher;

import org.json.JSONArray;
import org.json.JSONObject;

/** One device's detail screen. Open files in the in-app browser, hold or release
 * a tunnel, rename, or delete an offline record. The liveness dots on screen are
 * motion for the human; they do not gate buttons. */
public class DeviceActivity extends Activity implements Watcher {

    public static final String EXTRA_DEVICE = "device";
    private static final String TAG = "MELLADEX";

    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private TextView title, trailing;
    private String deviceID = "";
    private boolean quiet;   // the engine reports the path has gone quiet
    private boolean tunnelBusy; // a tunnel start is in flight
    private boolean tunnelFailed; // the last start came back failed (cleared by trying again)
    private boolean tunnelAsked; // a tunnel start or close is in flight

    // The "this has been going on a while" dots. While the path is quiet or a
    // tunnel is connecting, the line under the status gets trailing dots that
    // cycle up to "..." every 400ms.
    private int dots;
    private boolean ticking;
    private TextView dotsLine; // the muted line we currently write the dots onto
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The count cycles 0, 1, 2, 3, 0. For example, 2 renders as ".. " via dotted().
            dots = (dots + 1) % 4;
            // A connecting tunnel wins over a quiet path when both hold.
            if (dotsLine != null && tunnelBusy) {
                dotsLine.setText(Ui.text("phone.device.tunnel_connecting") + dotted());
            } else if (dotsLine != null && quiet) {
                dotsLine.setText(Ui.text("phone.device.path_quiet") + dotted());
            }
            // The tick reposts itself unconditionally. Only stopDots ends the loop, which is why
            // onPause calls it.
            ui.postDelayed(this, 400);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // getIntent may carry no extra; String.valueOf then yields the text "null" rather than a
        // null reference, so deviceID is never null and the lookup in draw simply finds no match.
        deviceID = String.valueOf(getIntent().getStringExtra(EXTRA_DEVICE));

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.color(this, R.color.pm_bg));

        LinearLayout head = Ui.row(this);
        int pad = Ui.dp(this, 8);
        head.setPadding(pad, pad, pad, pad);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setBackground(null);
        back.setColorFilter(Ui.color(this, R.color.pm_fg));
        int side = Ui.dp(this, 48);
        back.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        back.setOnClickListener(v -> finish());
        head.addView(back);
        title = Ui.body(this, "");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        head.addView(title, Ui.grow());
        trailing = Ui.muted(this, "");
        head.addView(trailing, Ui.wrap());
        root.addView(head, Ui.fill());
        root.addView(Ui.line(this));

        ScrollView sv = new ScrollView(this);
        content = Ui.column(this);
        int p = Ui.dp(this, 16);
        content.setPadding(p, p, p, p);
        sv.addView(content);
        // A height of 0 with weight 1 lets the scroll area take all space below the header.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        Engine eng = EngineService.engine();
        if (eng != null) eng.watch(this);
        draw();
    }

    @Override protected void onPause() {
        super.onPause();
        Engine eng = EngineService.engine();
        // Unregistering stops redraws while the screen is hidden. onResume registers again and
        // redraws to pick up missed changes.
        if (eng != null) eng.watch(null);
        stopDots();
    }

    /**
     * Posting to the main-looper handler runs draw on the UI thread, whatever thread the engine
     * calls from.
     */
    @Override public void changed() { ui.post(this::draw); }

    private void draw() {
        // The whole screen is rebuilt from the current Model on each call; no view survives
        // between draws.
        content.removeAllViews();
        Engine eng = EngineService.engine();
        Model m = Model.read(eng);
        Model.Device d = m == null ? null : m.find(deviceID);
        if (d == null) {              // the record is gone (deleted from the list)
            Log.i(TAG, "ui| device gone, closing detail");
            finish();
            return;
        }

        // Dot prefix, same convention as the row. Self gets none.
        String prefix = d.self ? "" : (d.online ? "●  " : "○  ");
        title.setText(prefix + d.name);
        title.setTextColor(Ui.color(this, R.color.pm_fg));
        trailing.setText(d.self ? Ui.text("phone.list.this_device") : "");

        if (d.self) {
            drawSelf(eng, d);
        } else {
            drawPeer(eng, d);
        }

        content.addView(Ui.line(this), Ui.fill());
        content.addView(renameRow(eng, d), Ui.fill());
        content.addView(deleteRow(eng, d), Ui.fill());
    }

    /** A remote peer: the files button, tunnel up or down. */
    private void drawPeer(Engine eng, Model.Device d) {
        if (!d.statusLabel.isEmpty()) {
            TextView s = Ui.body(this, d.statusLabel);
            if ("relay".equals(d.status)) s.setTextColor(Ui.color(this, R.color.pm_relay));
            content.addView(s, Ui.fill());
        }
        String line = d.route();
        quiet = d.pathQuiet && !d.pathDead;
        if (d.pathDead) {
            line = Ui.text("phone.device.path_dead");
        } else if (d.pathQuiet) {
            // The "..." cycles via startDots.
            line = Ui.text("phone.device.path_quiet") + dotted();
        }
        // Monospace is used only when the line is an actual route, not a dead, quiet or tunnel
        // status message.
        boolean mono = !d.pathQuiet && !d.pathDead && !line.isEmpty();
        if (line.isEmpty()) {
            // No route yet: show our own tunnel's progress or failure instead.
            if (tunnelBusy) line = Ui.text("phone.device.tunnel_connecting") + dotted();
            else if (tunnelFailed) line = Ui.text("phone.device.tunnel_failed");
        }
        // Every draw removes all views, so the old line is detached. Resetting here keeps tick
        // from writing onto a view that is no longer on screen; it stays null when no status line
        // is shown.
        dotsLine = null;
        if (!line.isEmpty()) {
            TextView routeLine = Ui.muted(this, line);
            if (mono) routeLine.setTypeface(Typeface.MONOSPACE);
            // Under the dot, like the detail text in the list: visibly the
            // status of the device above it, and not a free-standing line.
            routeLine.setPadding(Ui.dp(this, 21), Ui.dp(this, 2), 0, 0);
            content.addView(routeLine, Ui.fill());
            dotsLine = routeLine;
        }
        // While a tunnel start is in flight, the ticking is left alone: the click handler started
        // it and the Work callback stops it. Only when neither quiet nor busy are the dots stopped
        // here.
        if (quiet && !tunnelBusy) startDots(); else if (!tunnelBusy) stopDots();
        content.addView(gap(), Ui.fill());

        boolean vpn = "vpn".equals(d.status);
        MaterialButton files = new MaterialButton(this);
        files.setText(Ui.text("phone.device.files"));
        files.setMinHeight(Ui.dp(this, 48));
        // Files stays disabled when the peer is offline, has no files URL, or reports the "vpn"
        // status.
        files.setEnabled(d.online && !d.filesURL.isEmpty() && !vpn);
        files.setOnClickListener(v -> {
            Intent i = new Intent(this, BrowserActivity.class);
            i.putExtra("url", d.filesURL);
            startActivity(i);
        });
        content.addView(files, Ui.fill());

        // One button driving the tunnel explicitly: down when connected, up otherwise.
        boolean connected = isConnected(d.status);
        MaterialButton tun = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        tun.setText(connected ? Ui.text("phone.device.tunnel_down")
                              : Ui.text("phone.device.tunnel_up"));
        tun.setMinHeight(Ui.dp(this, 48));
        // Enabled only when the engine allows the action for the current state and no request is
        // in flight.
        tun.setEnabled(!tunnelAsked && !d.self && ((connected && d.canClose) || (!connected && d.canOpen)));
        tun.setOnClickListener(v -> {
            tun.setEnabled(false);
            tunnelAsked = true;
            tunnelFailed = false;
            tunnelBusy = !connected; // only a start shows the progress
            if (tunnelBusy) startDots();
            draw();                  // flip immediately so the tap feels heard
            // connected was captured when this button was built, so the request is the inverse of
            // the state the user saw.
            Work.run(this, () -> eng.tunnel(d.id, !connected), err -> {
                stopDots();
                tunnelAsked = false;
                tunnelBusy = false;
                tunnelFailed = err != null && !connected; // only a failed start is reported
                if (err != null) Log.w(TAG, "ui| tunnel failed: " + err);
                draw();
            });
        });
        LinearLayout.LayoutParams lp = Ui.fill();
        lp.topMargin = Ui.dp(this, 8);
        content.addView(tun, lp);
    }

    /** Start ticking on the dots line (quiet path, or a tunnel connecting). */
    private void startDots() {
        // draw runs on every engine change and calls startDots again. Without this guard each
        // redraw would reset the count to zero, and the dots would never get past the first step.
        if (ticking) return;
        ticking = true;
        dots = 0;
        // Clearing any pending tick first keeps at most one tick queued, so the cycle stays at one
        // step per 400ms.
        ui.removeCallbacks(tick);
        ui.postDelayed(tick, 400);
    }

    /** Stop the dots. */
    private void stopDots() {
        ticking = false;
        ui.removeCallbacks(tick);
    }

    /** Three positions, filled from left to right. Never more. */
    private String dotted() {
        StringBuilder b = new StringBuilder(3);
        // The text is always padded to three characters, so the line keeps its width as the dots
        // grow. For example, dots=1 gives ".  ".
        for (int i = 0; i < 3; i++) b.append(i < dots ? '.' : ' ');
        return b.toString();
    }

    /** Statuses in which a tunnel already exists, either flavor. */
    private static boolean isConnected(String status) {
        return "lan".equals(status) || "hairpin".equals(status) || "p2p".equals(status)
            || "relay".equals(status);
    }

    /** This device: the share roots. A bad JSON shape must not break the screen. */
    private void drawSelf(Engine eng, Model.Device d) {
        content.addView(Ui.heading(this, Ui.text("phone.share.title")), Ui.fill());
        String raw;
        try {
            raw = eng.shares();
        } catch (Exception e) {
            Log.w(TAG, "ui| shares unavailable: " + e);
            raw = "";
        }
        try {
            // An empty reply, including a failed shares call, is read as an empty array, so only
            // the heading shows.
            JSONArray a = new JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Entries that are not objects are skipped instead of failing the whole list.
                if (o == null) continue;
                LinearLayout row = Ui.row(this);
                row.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), 0, Ui.dp(this, 6));
                TextView name = Ui.body(this, o.optString("name") + "/");
                name.setTypeface(android.graphics.Typeface.MONOSPACE);
                row.addView(name, Ui.grow());
                if (o.optBoolean("inbox")) {
                    row.addView(Ui.muted(this, Ui.text("phone.share.inbox")), Ui.wrap());
                }
                content.addView(row, Ui.fill());
            }
        } catch (Exception e) {
            Log.w(TAG, "ui| shares unreadable: " + e);
        }
    }

    private View renameRow(Engine eng, Model.Device d) {
        LinearLayout row = Ui.row(this);
        row.setMinimumHeight(Ui.dp(this, 48));
        row.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        row.addView(Ui.body(this, Ui.text("phone.device.rename")), Ui.grow());
        row.setOnClickListener(v -> askName(eng, d));
        return row;
    }

    private void askName(Engine eng, Model.Device d) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(d.name);
        // This places the cursor after the existing name so typing appends.
        field.setSelection(d.name.length());
        int p = Ui.dp(this, 24);
        field.setPadding(p, p, p, p);
        new MaterialAlertDialogBuilder(this)
            .setTitle(Ui.text("phone.device.rename"))
            .setView(field)
            .setPositiveButton(Ui.text("phone.device.rename_save"), (dlg, which) -> {
                String name = field.getText().toString().trim();
                // A blank name, or one equal to the current name, closes the dialog without
                // calling the engine.
                if (name.isEmpty() || name.equals(d.name)) return;
                Work.run(this, () -> eng.rename(d.id, name), err -> {
                    if (err != null) {
                        Log.w(TAG, "ui| rename failed: " + err);
                        new MaterialAlertDialogBuilder(this)
                            .setMessage(String.valueOf(err.getMessage()))
                            .setPositiveButton(Ui.text("phone.browser.close"), null)
                            .show();
                    }
                    // The screen is redrawn after success and failure alike, so the title shows
                    // whatever name the engine now holds.
                    draw();
                });
            })
            .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
            .show();
    }

    /** Only offline peers can be deleted; this device never. */
    private View deleteRow(Engine eng, Model.Device d) {
        LinearLayout row = Ui.row(this);
        row.setMinimumHeight(Ui.dp(this, 48));
        row.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        // Non-deletable devices still show the row, muted and without a click listener.
        boolean deletable = !d.self && !d.online;
        TextView t = Ui.body(this, Ui.text("phone.device.delete"));
        if (deletable) row.setOnClickListener(v -> askDelete(eng, d));
        else t.setTextColor(Ui.color(this, R.color.pm_muted));
        row.addView(t, Ui.grow());
        return row;
    }

    private void askDelete(Engine eng, Model.Device d) {
        new MaterialAlertDialogBuilder(this)
            .setTitle(Ui.text("phone.device.delete"))
            .setMessage(Ui.text("phone.device.delete_note", "device", d.name))
            .setPositiveButton(Ui.text("phone.device.delete_ok"), (dlg, which) ->
                Work.run(this, () -> eng.delete(d.id), err -> {
                    if (err != null) {
                        Log.w(TAG, "ui| delete failed: " + err);
                        new MaterialAlertDialogBuilder(this)
                            .setMessage(String.valueOf(err.getMessage()))
                            .setPositiveButton(Ui.text("phone.browser.close"), null)
                            .show();
                    } else {
                        finish(); // nothing to show anymore
                    }
                }))
            .setNegativeButton(Ui.text("phone.device.delete_cancel"), null)
            .show();
    }

    private View gap() {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 20)));
        return v;
    }
}
