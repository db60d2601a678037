package net.melladex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.melladex.mobile.Engine;
import net.melladex.mobile.SessListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Sessions pane.
 *
 * <p>A pane, not an activity: the host window embeds it. Opening a terminal
 * from here starts {@link TerminalActivity}; the tab bar rides in a slot the
 * host fills.
 *
 * <p>An {@code sessInfo}/{@code sessGone} push from the current device means
 * its session list changed, so the list is re-read rather than trusting a
 * cached copy. The push payload itself is ignored.
 */
final class SessionsPane {

    private static final String TAG = "MELLADEX";

    private final Activity host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable leave;

    private final LinearLayout root;
    private final FrameLayout dotSlot;
    private final TextView title;
    private final TextView word;
    private final FrameLayout tabsSlot;
    private final TextView note;
    private final LinearLayout list;
    /**
     * Any {@code sessInfo} or {@code sessGone} from the current device means its
     * session list changed, so re-read it. One read per change event, never a
     * poll.
     */
    private final SessListener listener = new SessListener() {
        @Override
        public void push(String from, String type, String body) {
            // Pushes from other devices are ignored. read touches views, so it is posted to the
            // main looper.
            if (from.equals(device) && ("sessInfo".equals(type) || "sessGone".equals(type))) {
                ui.post(SessionsPane.this::read);
            }
        }

        @Override
        public void down(String from, String reason) {
            // Only reports the loss. The rows stay until the next read.
            if (from.equals(device)) ui.post(() -> say(Ui.text("phone.sess.lost")));
        }
    };

    private String device = "";
    private String name = "";
    private int asked;
    private ImageButton diagMark; // remote-support diagnostics

    /** whether this pane holds the engine's session listener */
    private boolean listening;

    SessionsPane(Activity host, Runnable leaveSessions) {
        this.host = host;
        this.leave = leaveSessions;

        root = Ui.column(host);
        root.setBackgroundColor(Ui.color(host, R.color.pm_bg));

        // Compact toolbar: back, the device dot and name, the diagnostics mark
        // and a tail slot for the host's tab bar.
        LinearLayout head = Ui.row(host);
        int barPad = Ui.dp(host, 8);
        head.setPadding(barPad, Ui.dp(host, 2), barPad, Ui.dp(host, 2));
        Ui.bar(host, head);
        int tap = Ui.dp(host, 48);

        // Back arrow, the same one used by the app's other back steps.
        ImageButton back = new ImageButton(host);
        back.setImageResource(R.drawable.ic_back);
        back.setBackground(null);
        back.setColorFilter(Ui.color(host, R.color.pm_fg));
        back.setLayoutParams(new LinearLayout.LayoutParams(tap, tap));
        back.setOnClickListener(v -> leave.run());
        head.addView(back);

        LinearLayout info = Ui.row(host);
        info.setMinimumHeight(tap);
        dotSlot = new FrameLayout(host);
        LinearLayout.LayoutParams dotLp = Ui.wrap();
        dotLp.setMarginStart(Ui.dp(host, 8));
        info.addView(dotSlot, dotLp);
        LinearLayout names = Ui.column(host);
        names.setPadding(Ui.dp(host, 12), 0, Ui.dp(host, 12), 0);
        title = Ui.body(host, "");
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(title, Ui.wrap());
        word = Ui.muted(host, "");
        word.setSingleLine(true);
        names.addView(word, Ui.wrap());
        info.addView(names, Ui.grow());
        head.addView(info, Ui.grow());
        // Remote-support diagnostics mark, scoped to the current device.
        head.addView(diagMark = DiagActivity.button(host, () -> device));
        tabsSlot = new FrameLayout(host);
        head.addView(tabsSlot, Ui.wrap());

        root.addView(head, Ui.fill());
        root.addView(Ui.line(host));

        note = Ui.muted(host, "");
        int pad = Ui.dp(host, 16);
        note.setPadding(pad, pad, pad, pad);
        note.setVisibility(View.GONE);
        root.addView(note, Ui.fill());

        list = Ui.column(host);
        ScrollView scroller = new ScrollView(host);
        scroller.addView(list);
        root.addView(scroller,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); // takes the remaining height
    }

    /** Recolour the diagnostics mark. */
    void tintDiag() { DiagActivity.tint(host, diagMark); }

    View root() { return root; }

    String device() { return device; }

    void setTabs(View bar) {
        // A null bar just empties the slot.
        tabsSlot.removeAllViews();
        if (bar != null) tabsSlot.addView(bar);
    }

    /**
     * Point the pane at a device and (re)read it. Switching to a different
     * device drops the previous device's sessions in the background and clears
     * the old rows first.
     */
    void goTo(String d, String n) {
        // Same device again: keep the rows and the sessions, and just re-read.
        if (!d.equals(device)) {
            Engine engine = EngineService.engine();
            if (engine != null && !device.isEmpty()) {
                // Copied before device is overwritten below. Otherwise the thread could drop the
                // new device's sessions instead.
                String gone = device;
                // The drop is not awaited and its outcome is ignored, so the UI never blocks on
                // it.
                new Thread(() -> engine.sessDrop(gone)).start();
            }
            list.removeAllViews(); // never greet the user with the previous device's rows
        }
        device = d;
        name = n;
        title.setText(n);
        drawDot();
        read();
    }

    /** Device set changed under us: redraw our dot. */
    void changed() {
        ui.post(this::drawDot);
    }

    /** Pane came to front: take the listener, read fresh. */
    void shown() {
        Engine engine = EngineService.engine();
        if (engine != null) {
            // re-arm unconditionally so a stale subscription never lingers
            engine.sessListen(listener);
            listening = true;
        }
        read();
    }

    /** Pane left the front: give the listener back. */
    void hidden() {
        // Give the listener back only once. Otherwise a second hidden() would clear a listener the
        // terminal has since taken.
        if (!listening) return;
        listening = false;
        Engine engine = EngineService.engine();
        if (engine != null) engine.sessListen(null);
    }

    /** Our dot and status word, read fresh from the model every time. */
    private void drawDot() {
        dotSlot.removeAllViews();
        Engine engine = EngineService.engine();
        Model model = Model.read(engine);
        Model.Device d = model == null ? null : model.find(device);
        // The dot was already cleared, so an unknown device shows no dot and keeps the old status
        // word.
        if (d == null) return; // unknown device: nothing to draw
        dotSlot.addView(Dot.of(host, d));
        String exit = Model.exitDevice(engine);
        // An empty exit name means no exit device. The match is by name, not id.
        word.setText(d.online ? Ui.peerWord(d, !exit.isEmpty() && exit.equals(d.name))
                : d.statusLabel);
        // The relay colour is used only while the device is online.
        word.setTextColor(Ui.color(host,
                d.online && "relay".equals(d.status) ? R.color.pm_relay : R.color.pm_muted));
    }

    /**
     * Reads the session list of the current device and redraws it. With no device set, does
     * nothing.
     */
    private void read() {
        if (device.isEmpty()) return;
        // Each call gets a new number. Both the success and the error path compare it on the main
        // looper, so only the latest read may touch the list or the note.
        int seq = ++asked; // a slow read must never paint over a newer one
        // Captured so the background call goes to the device this read was for, even if goTo
        // switches device meanwhile. A stale result is then dropped by the seq check.
        String deviceId = device;
        // A device that can't host sessions gets no read at all.
        Model.Device target = deviceOf(deviceId);
        // An unknown device (null) is still read. Only a known device without session support
        // skips the call.
        if (target != null && !target.canSess) {
            draw(null);
            return;
        }
        // The loading note shows only on an empty list, so a refresh never blanks visible rows.
        if (list.getChildCount() == 0) say(Ui.text("phone.sess.loading"));
        Work.run(host, () -> {
            Engine engine = EngineService.engine();
            // This message becomes the note through the error path below.
            if (engine == null) throw new IllegalStateException(Ui.text("phone.status.starting"));
            // No arguments, sent as an empty JSON array. A reply that is not a JSON array throws
            // here.
            JSONArray arr = new JSONArray(engine.sessCall(deviceId, "sess.list", "[]"));
            ui.post(() -> {
                if (seq == asked) draw(arr);
            });
        }, e -> {
            // A null error means success. Errors from superseded reads are dropped.
            if (e == null || seq != asked) return;
            Log.i(TAG, "ui| sessions " + deviceId + ": " + e);
            list.removeAllViews();
            // Remote desktop stays reachable even when the session read fails.
            addRD();
            say(e.getMessage());
        });
    }

    /**
     * Rebuilds the whole list. A null list means no read was made, so only the remote-desktop row
     * is shown and the note is cleared.
     */
    private void draw(JSONArray sessions) {
        list.removeAllViews();
        // Remote desktop is device-scoped, not per-session, and is shown even
        // when the list is empty or no read was attempted.
        addRD();
        if (sessions == null) {
            say("");
            return;
        }
        // An empty list still gets the new-session row below the note.
        say(sessions.length() == 0 ? Ui.text("phone.sess.none") : "");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (s != null) list.addView(row(s), Ui.fill());
        }
        // Always-present row that opens a new session.
        TextView newRow = Ui.body(host, Ui.text("phone.sess.new"));
        newRow.setTextColor(Ui.color(host, R.color.pm_accent));
        newRow.setMinHeight(Ui.dp(host, 48));
        newRow.setGravity(Gravity.CENTER_VERTICAL);
        int rp = Ui.dp(host, 16);
        newRow.setPadding(rp, 0, rp, 0);
        newRow.setOnClickListener(v -> open("", ""));
        list.addView(newRow, Ui.fill());
    }

    /** Adds the remote-desktop row when the device supports it. */
    private void addRD() {
        Model.Device target = deviceOf(device);
        if (target == null || !target.canRD) return;
        TextView rd = Ui.body(host, Ui.text("phone.rd.row"));
        rd.setMinHeight(Ui.dp(host, 48));
        rd.setGravity(Gravity.CENTER_VERTICAL);
        int rp = Ui.dp(host, 16);
        rd.setPadding(rp, 0, rp, 0);
        rd.setOnClickListener(v -> {
            // Gives up the listener before another activity may take it.
            hidden();
            host.startActivity(new Intent(host, RemoteDesktopActivity.class)
                    .putExtra("device", device)
                    .putExtra("device_name", name));
        });
        list.addView(rd, Ui.fill());
        list.addView(Ui.line(host));
    }

    private View row(JSONObject s) {
        // A missing id reads as "", which open treats the same as the new-session row.
        String id = s.optString("id");
        String sessionName = s.optString("name");
        // A missing flag counts as alive.
        boolean alive = s.optBoolean("alive", true);
        LinearLayout r = Ui.row(host);
        int pad = Ui.dp(host, 16);
        r.setPadding(pad, Ui.dp(host, 10), pad, Ui.dp(host, 10));
        r.setMinimumHeight(Ui.dp(host, 48));
        LinearLayout text = Ui.column(host);
        TextView t = Ui.body(host, sessionName);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        if (!alive) t.setTextColor(Ui.color(host, R.color.pm_muted));
        text.addView(t, Ui.fill());
        String dir = s.optString("dir");
        if (!dir.isEmpty()) {
            TextView d = Ui.muted(host, dir);
            d.setSingleLine(true);
            // Paths are cut at the start so their last folders stay visible.
            d.setEllipsize(TextUtils.TruncateAt.START);
            d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            text.addView(d, Ui.fill());
        }
        r.addView(text, Ui.grow());
        // A dead row is still openable; the label just says it ended.
        if (!alive) {
            TextView dead = Ui.muted(host, Ui.text("phone.sess.ended"));
            dead.setPadding(Ui.dp(host, 12), 0, 0, 0);
            r.addView(dead, Ui.wrap());
        }
        r.setOnClickListener(v -> open(id, sessionName));
        r.setOnLongClickListener(v -> {
            menu(id, sessionName, alive);
            return true;
        });
        return r;
    }

    /** Long-press menu: rename (live sessions only) and end. */
    private void menu(String id, String name, boolean alive) {
        LinearLayout body = Ui.column(host);
        int pad = Ui.dp(host, 24);
        body.setPadding(pad, Ui.dp(host, 4), pad, 0);
        AlertDialog dialog = new MaterialAlertDialogBuilder(host)
                .setTitle(name)
                .setView(body)
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .create();
        TextView end = Ui.body(host, Ui.text("phone.sess.end"));
        end.setMinHeight(Ui.dp(host, 48));
        end.setGravity(Gravity.CENTER_VERTICAL);
        end.setOnClickListener(v -> {
            dialog.dismiss();
            // Captured before the background call so a device switch meanwhile cannot redirect the
            // close.
            String target = device;
            Work.run(host, () -> {
                Engine engine = EngineService.engine();
                if (engine == null) throw new IllegalStateException(Ui.text("phone.status.starting"));
                // The argument list is a JSON array holding the quoted id, so quotes in the id are
                // escaped.
                engine.sessCall(target, "sess.close", "[" + JSONObject.quote(id) + "]");
            }, e -> {
                if (e != null) {
                    Log.i(TAG, "ui| session end " + target + ": " + e);
                    say(e.getMessage());
                } else read();
            });
        });
        if (alive) {
            TextView rename = Ui.body(host, Ui.text("phone.device.rename"));
            rename.setMinHeight(Ui.dp(host, 48));
            rename.setGravity(Gravity.CENTER_VERTICAL);
            // Captured when the menu is built, for the same reason as the close target.
            String target = device;
            rename.setOnClickListener(v -> {
                dialog.dismiss();
                SessRename.ask(host, target, id, name, this::say);
            });
            body.addView(rename, Ui.fill());
        }
        body.addView(end, Ui.fill());
        dialog.show();
    }

    /**
     * An empty sid and name open a new session.
     */
    private void open(String sid, String sname) {
        // the terminal takes the engine's session listener while it is up
        hidden();
        host.startActivity(new Intent(host, TerminalActivity.class)
                .putExtra("device", device)
                .putExtra("device_name", name)
                .putExtra("sid", sid)
                .putExtra("name", sname));
    }

    /** One device from the current model, or null. */
    private static Model.Device deviceOf(String id) {
        Model model = Model.read(EngineService.engine());
        return model == null ? null : model.find(id);
    }

    /**
     * Null counts as empty. An empty note is hidden so it takes no space.
     */
    private void say(String s) {
        note.setText(s == null ? "" : s);
        note.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
