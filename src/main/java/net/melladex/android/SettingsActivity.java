/*
 * Builds the app's settings page as one scrolling column that draw wipes and refills whenever
 * something it shows may have changed. While the page is in front, onResume subscribes to sync
 * changes through Sync.listen and to engine changes through the Watcher callback, and onPause
 * drops both. Each callback compares a one-line key of what was last painted (syncKey, accountKey)
 * with a fresh one, so events that change nothing visible cause no rebuild. Engine calls go
 * through Work.run or a background thread and return to the main thread, where failures show in a
 * dialog and the page is redrawn. The login, password and rename dialogs reopen themselves with a
 * red problem line when input or the engine's answer is refused.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;
import net.melladex.mobile.Watcher;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's settings: account, file sync, connection, the look, diagnostics. */
public class SettingsActivity extends Activity implements Watcher {

    /**
     * Log tag shared by every message here; each message also starts with "ui| ".
     */
    private static final String TAG = "MELLADEX";
    /**
     * Minimum height, in dp, of every tappable row, so rows in all sections line up.
     */
    private static final int ROW_DP = 44;

    /**
     * The column inside the scroll view that draw clears and refills; section() checks its child
     * count to decide whether a divider goes above a heading.
     */
    private LinearLayout content;
    /**
     * True from the moment measureIp starts until its answer is back on the main thread; it blocks
     * a second measurement and switches the IP row to its "measuring" text.
     */
    private boolean measuring;

    /** The sync state this page last drew; a sync change redraws only when it differs. */
    private String syncDrawn = "";
    /**
     * Runs on every Sync notification; comparing keys means a notification that changes nothing on
     * this page does not rebuild it.
     */
    private final Runnable syncHeard = () -> {
        if (!syncKey().equals(syncDrawn)) draw();
    };

    /** The account state this page last drew; an engine change redraws only
     *  when it differs. */
    private String accountDrawn = "";

    @Override
    protected void onCreate(Bundle state) {
        // The frame is built only once: a top bar with a back button and title, a line, then the
        // scroll view. Later redraws touch only content, so the bar and scroll view stay in place.
        super.onCreate(state);
        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(Ui.color(this, R.color.pm_bg));
        LinearLayout top = Ui.row(this);
        int sidePad = Ui.dp(this, 8);
        top.setPadding(sidePad, Ui.dp(this, 2), sidePad, Ui.dp(this, 2));
        Ui.bar(this, top);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setBackground(null);
        back.setColorFilter(Ui.color(this, R.color.pm_fg));
        int side = Ui.dp(this, 48);
        back.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        // Back simply closes this activity; nothing needs saving, because every setting is applied
        // the moment it changes.
        back.setOnClickListener(view -> finish());
        top.addView(back);
        TextView title = Ui.body(this, Ui.text("phone.settings"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        top.addView(title, Ui.grow());
        page.addView(top, Ui.fill());
        page.addView(Ui.line(this));

        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this);
        int inset = Ui.dp(this, 16);
        content.setPadding(inset, inset, inset, inset);
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll view take all the height left below the bar and
        // the line.
        page.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    /** A group heading, set off from the section above it. */
    private void section(String title) {
        // The first heading gets no divider because nothing is above it. Later headings get a
        // full-width rule with 12dp of space above it. Math.max keeps the rule at least one pixel
        // thick even if the dp conversion gives 0.
        if (content.getChildCount() > 0) {
            View rule = new View(this);
            // Keeps the muted colour's RGB and replaces its alpha with 0x66, about 40% opacity;
            // for example 0xFF888888 becomes 0x66888888.
            rule.setBackgroundColor(Ui.color(this, R.color.pm_muted) & 0x00FFFFFF | 0x66000000);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(this, 1)));
            params.topMargin = Ui.dp(this, 12);
            content.addView(rule, params);
        }
        content.addView(Ui.heading(this, title), Ui.fill());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Engine engine = EngineService.engine();
        // The all-files grant is pushed to the engine on every resume, since it can change outside
        // the app, for example on the system page that allFilesRow opens.
        if (engine != null) engine.setAllFilesAccess(Ui.allFilesAccess());
        // Listening starts before draw records its keys, so any change that arrives afterwards is
        // compared against what was actually painted.
        Sync.listen(syncHeard);
        /* Watched while the page shows; unwatched again in onPause. */
        if (engine != null) engine.watch(this);
        // Always redraws on resume, because changes made while the page was hidden produced no
        // callbacks.
        draw();
        // Coming back from the browser lands in onResume, so a pending Google add is checked here,
        // after the page is fresh.
        googleFollow(engine);
    }

    /** Flow id of a Google add that was sent to the browser; 0 when none is waiting. */
    private long googleWait;

    /**
     * Acts only when a Google add is waiting and the model reports that same flow id; otherwise
     * googleWait is kept for a later resume. It is cleared before any dialog opens, so each result
     * is shown once. "ok" offers to switch to the returned email with the "saved" note; any other
     * result reopens the login dialog with googleSay's text.
     */
    private void googleFollow(Engine engine) {
        if (googleWait == 0 || engine == null) return;
        Model model = Model.read(engine);
        if (model == null || model.googleFlow != googleWait) return;
        googleWait = 0;
        if ("ok".equals(model.googleResult)) askSwitch(engine, model.googleEmail, true);
        else askLogin(engine, "", googleSay(model.googleResult));
    }

    /**
     * Maps an engine result code to display text. "google_off" has its own text, and three codes
     * share the phone.account.* keys, e.g. "name_taken" becomes phone.account.name_taken. Every
     * other code, including unknown ones, falls back to the generic Google failure text.
     */
    private static String googleSay(String result) {
        switch (result) {
            case "google_off":
                return Ui.text("vpn.google_off");
            case "unavailable":
            case "name_taken":
            case "current":
                return Ui.text("phone.account." + result);
            default:
                return Ui.text("vpn.google_failed");
        }
    }

    /** Adds an account with Google: either the engine answers with the added
     *  email, or with a local address to open in the browser. */
    private void startGoogle(Engine engine) {
        // A one-element array lets the background lambda hand its answer to the completion
        // callback, since lambdas may only capture effectively final locals.
        String[] answer = {""};
        // If the engine call throws, answer stays "", the JSON parse below fails, and result keeps
        // its "unavailable" default.
        Work.run(this, () -> answer[0] = engine.addAccountGoogle(), error -> {
            if (error != null) Log.w(TAG, "ui| google add account failed: " + error);
            // Defaults used when the answer is missing fields or is not JSON at all.
            String result = "unavailable";
            String url = "";
            String email = "";
            long flow = 0;
            try {
                JSONObject parsed = new JSONObject(answer[0]);
                result = parsed.optString("result", "unavailable");
                url = parsed.optString("url");
                email = parsed.optString("email");
                flow = parsed.optLong("flow");
            } catch (Exception parseError) {
                Log.w(TAG, "ui| google add account answer: " + parseError);
            }
            // Any result other than "ok" reopens the login dialog with an empty email and the
            // mapped problem text.
            if (!"ok".equals(result)) {
                askLogin(engine, "", googleSay(result));
                return;
            }
            // A non-empty email means the engine finished the add without needing a browser.
            if (!email.isEmpty()) {
                /* The account is already added; offer to switch to it. */
                draw();
                askSwitch(engine, email, true);
                return;
            }
            if (!url.startsWith("http://127.0.0.1:")) {
                /* Only a local address is opened in the browser. */
                askLogin(engine, "", googleSay("unavailable"));
                return;
            }
            // Recorded before the browser opens, so the onResume that follows can match the flow
            // in googleFollow. A missing "flow" reads as 0, which googleFollow treats as nothing
            // waiting.
            googleWait = flow;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception openError) {
                /* No browser took it, so stop waiting for the flow. */
                googleWait = 0;
                Log.w(TAG, "ui| google browser: " + openError);
                askLogin(engine, "", googleSay("unavailable"));
            }
        });
    }

    /**
     * Clears everything, then records both keys before painting so the listeners compare against
     * this exact state. The call order fixes the section order: accounts, sync, connection, look,
     * diagnostics. Without an engine, only the look and diagnostics sections appear.
     */
    private void draw() {
        content.removeAllViews();
        syncDrawn = syncKey();
        accountDrawn = accountKey();
        Engine engine = EngineService.engine();
        if (engine != null) {
            drawAccounts(engine);
            drawSync(engine);
            drawConnection(engine);
        }
        drawLook(engine);
        drawDiag(engine);
    }

    /** Everything the Sync section paints, in one comparable line. */
    private static String syncKey() {
        // For example, Wi-Fi-only on with one pair gives "true|id,from,dev,to,state,paused,low"
        // filled with that pair's values. A change to any field, or a pair added or removed,
        // changes the string.
        StringBuilder key = new StringBuilder();
        key.append(Sync.wifiOnly());
        for (Sync.Pair pair : Sync.pairs()) {
            key.append('|').append(pair.id).append(',').append(pair.from)
                    .append(',').append(pair.dev).append(',').append(pair.to)
                    .append(',').append(pair.state).append(',').append(pair.paused)
                    .append(',').append(pair.low);
        }
        return key.toString();
    }

    @Override
    protected void onPause() {
        // watch(null) stops engine callbacks while the page is hidden. No change is missed,
        // because onResume redraws anyway.
        Sync.unlisten(syncHeard);
        Engine engine = EngineService.engine();
        if (engine != null) engine.watch(null);
        super.onPause();
    }

    /** The engine moved something. Redraw on the main thread, and only when
     *  the accounts this page shows actually changed. */
    @Override
    public void changed() {
        // Moved to the main thread because views may only be touched there. The isFinishing check
        // skips drawing into a page that is closing.
        runOnUiThread(() -> {
            if (isFinishing()) return;
            if (!accountKey().equals(accountDrawn)) draw();
        });
    }

    /** Everything `drawAccounts` paints, in one comparable line: the logins
     *  and their device names, the organization's seats, and what is waiting
     *  on approval. */
    private static String accountKey() {
        // Reads a fresh model on every call. With no model the key is "", so a page drawn without
        // a model is not redrawn until a model appears. The ";p" and "|a" prefixes keep pending
        // seats and saved accounts apart from the other parts of the key.
        Model model = Model.read(EngineService.engine());
        if (model == null) return "";
        StringBuilder key = new StringBuilder();
        Model.Device self = model.self();
        key.append(model.auth).append('|').append(model.email)
                .append('|').append(self == null ? "" : self.name);
        Model.Orgs orgs = model.orgs;
        if (orgs != null) {
            key.append('|').append(orgs.current).append(',').append(orgs.tag)
                    .append(',').append(orgs.requests);
            for (Model.Seat seat : orgs.seats) {
                key.append(';').append(seat.accountId).append(',').append(seat.name)
                        .append(',').append(seat.role).append(',').append(seat.tag);
            }
            for (Model.Seat seat : orgs.pending) {
                key.append(";p").append(seat.accountId).append(',').append(seat.name);
            }
        }
        for (Model.Account account : model.accounts) {
            key.append("|a").append(account.email).append(',').append(account.deviceName);
        }
        return key.toString();
    }

    /** Each folder sync: which folder, and where it goes. Tapping a row
     *  opens its detail page. A pair waiting for Wi-Fi also offers "send now"
     *  on its row. */
    private void drawSync(Engine engine) {
        // The Wi-Fi-only switch comes first and is always shown. It is followed by either a "none"
        // note or one row per pair.
        section(Ui.text("phone.files.sync"));
        content.addView(switchRow(Ui.text("phone.sync.wifi_only"), Sync.wifiOnly(),
                on -> engine.syncSetWifiOnly(on)), Ui.fill());
        List<Sync.Pair> pairs = Sync.pairs();
        if (pairs.isEmpty()) {
            TextView none = Ui.muted(this, Ui.text("phone.sync.none"));
            none.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 10));
            content.addView(none, Ui.fill());
            return;
        }
        for (Sync.Pair pair : pairs) {
            LinearLayout row = Ui.row(this);
            row.setMinimumHeight(Ui.dp(this, ROW_DP));
            int pad = Ui.dp(this, 8);
            row.setPadding(0, pad, 0, pad);
            LinearLayout text = Ui.column(this);
            text.addView(Ui.body(this, Sync.fromLabel(pair.from)), Ui.fill());
            // Ellipsised in the middle, so both the start and the end of a long destination label
            // stay visible.
            TextView dest = Ui.muted(this, "→ " + Sync.toLabel(engine, pair));
            dest.setSingleLine(true);
            dest.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.addView(dest, Ui.fill());
            row.addView(text, Ui.grow());
            /* A pair waiting for Wi-Fi can be sent right away. */
            if ("wait-wifi".equals(pair.state)) {
                TextView sendNow = Ui.body(this, Ui.text("phone.sync.send_now") + " ›");
                sendNow.setPadding(Ui.dp(this, 12), pad, 0, pad);
                // The "send now" text has its own click handler, so tapping it sends the pair
                // instead of opening its detail page.
                sendNow.setOnClickListener(view -> engine.syncSendNow(pair.id));
                row.addView(sendNow, Ui.wrap());
            }
            row.addView(Sync.mark(this, pair));
            // Opens the detail page for this pair, passing its id as the "sync_id" extra.
            row.setOnClickListener(view -> startActivity(new Intent(
                    SettingsActivity.this, SyncActivity.class)
                    .putExtra("sync_id", pair.id)));
            content.addView(row, Ui.fill());
        }
    }

    private void drawAccounts(Engine engine) {
        Model model = Model.read(engine);
        // Signed out, or no email known: the whole account section is left out, including its
        // heading.
        if (model == null || "out".equals(model.auth) || model.email.isEmpty()) return;
        section(Ui.text("phone.account.title"));
        Model.Device self = model.self();
        // The current account is marked ✓ and shows this device's name. It has no tap or hold
        // action, so it can be neither switched to nor forgotten here.
        content.addView(accountRow("✓", model.email,
                self == null ? "" : self.name, null, null), Ui.fill());
        Model.Orgs orgs = model.orgs;
        /* Seats are listed only when there is more than one. */
        boolean listSeats = orgs != null && orgs.seats.size() + orgs.pending.size() > 1;
        // Pending seats count toward the threshold: one seat plus one pending request gives 2, so
        // both are listed.
        if (listSeats) {
            for (Model.Seat seat : orgs.seats) {
                // The current seat gets ✓ and no tap action; any other seat opens Orgs.askMove,
                // which redraws through draw. The request count is added only to the current
                // seat's role text.
                boolean here = seat.accountId.equals(orgs.current);
                String role = Orgs.role(seat.role)
                        + (here && orgs.requests > 0
                        ? " · " + Ui.text("org.requests", "n", String.valueOf(orgs.requests))
                        : "");
                content.addView(orgRow(here ? "✓" : "", orgs.label(seat), role,
                        here ? null : view -> Orgs.askMove(this, engine, model, seat,
                                this::draw)), Ui.fill());
            }
            for (Model.Seat seat : orgs.pending) {
                View row = orgRow("", seat.name.isEmpty() ? Ui.text("org.mine") : seat.name,
                        Ui.text("org.waiting"), null);
                // Pending seats are dimmed to 60% and have no tap action.
                row.setAlpha(0.6f);
                content.addView(row, Ui.fill());
            }
        }
        // Each other saved account: a tap asks to switch to it, and a long press asks to forget
        // it. Returning true from the long press consumes it, so it does not also count as a tap.
        for (Model.Account account : model.accounts) {
            content.addView(accountRow("", account.email, account.deviceName,
                    view -> askSwitch(engine, account.email, false),
                    view -> { askForget(engine, account.email); return true; }),
                    Ui.fill());
        }
        /* When the seats are listed the requests show on the current seat;
         * otherwise they sit on the console row. */
        if (orgs != null) {
            // Nested choice: when seats are listed the hint is empty; otherwise a positive request
            // count becomes the org.requests text followed by two spaces, shown in front of the
            // "›".
            String hint = listSeats ? "" : orgs.requests > 0
                    ? Ui.text("org.requests", "n", String.valueOf(orgs.requests)) + "  " : "";
            content.addView(accountRow("", Ui.text("org.console_title"), hint + "›",
                    view -> startActivity(new Intent(SettingsActivity.this,
                            ConsoleActivity.class)), null), Ui.fill());
            content.addView(accountRow("", Ui.text("org.my_tag"), orgs.tag,
                    view -> Orgs.askMyTag(this, engine, model, this::draw), null), Ui.fill());
        }
        content.addView(accountRow("", Ui.text("phone.password.row"),
                Ui.text("phone.password.change") + " ›",
                view -> askPassword(engine, ""), null), Ui.fill());
        // The "＋" mark is what makes accountRow colour this label with the accent.
        content.addView(accountRow("＋", Ui.text("phone.account.login"), "",
                view -> askLogin(engine), null), Ui.fill());
    }

    /** A row for an org seat, indented under the account. */
    private View orgRow(String mark, String label, String detail, View.OnClickListener onTap) {
        // A 28dp start padding moves the seat's marker one column to the right of the account
        // rows. Relative padding keeps this correct in right-to-left layouts.
        View row = accountRow(mark, label, detail, onTap, null);
        row.setPaddingRelative(Ui.dp(this, 28), row.getPaddingTop(),
                row.getPaddingEnd(), row.getPaddingBottom());
        return row;
    }

    private View accountRow(String mark, String name, String device,
            View.OnClickListener onTap, View.OnLongClickListener onHold) {
        // The marker column is a fixed 28dp wide, so labels line up whether or not a row has a
        // mark. The label takes the remaining width and is cut with an ellipsis; the muted detail
        // is added only when it is non-empty.
        LinearLayout row = Ui.row(this);
        row.setMinimumHeight(Ui.dp(this, ROW_DP));
        TextView marker = Ui.body(this, mark);
        marker.setTextColor(Ui.color(this, R.color.pm_accent));
        marker.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(this, 28), LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(marker);
        TextView label = Ui.body(this, name);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        if (onTap != null && mark.equals("＋"))
            label.setTextColor(Ui.color(this, R.color.pm_accent));
        row.addView(label, Ui.grow());
        if (!device.isEmpty()) {
            TextView deviceView = Ui.muted(this, device);
            deviceView.setSingleLine(true);
            deviceView.setPadding(Ui.dp(this, 12), 0, 0, 0);
            row.addView(deviceView, Ui.wrap());
        }
        if (onTap != null) row.setOnClickListener(onTap);
        if (onHold != null) row.setOnLongClickListener(onHold);
        return row;
    }

    /** Asks before switching to another account; `added` adds a note that
     *  the login was just saved. */
    private void askSwitch(Engine engine, String email, boolean added) {
        // The message is the question, then the switch note, plus a blank line and the "saved"
        // note when the login was just added.
        String note = Ui.text("phone.account.switch_q", "email", email) + "\n"
                + Ui.text("phone.account.switch_note")
                + (added ? "\n\n" + Ui.text("phone.account.saved_note") : "");
        new MaterialAlertDialogBuilder(this)
                .setTitle(Ui.text("phone.account.switch_title"))
                .setMessage(note)
                .setPositiveButton(Ui.text("phone.account.switch"), (dialog, which) ->
                        Work.run(this, () -> engine.useAccount(email), error -> {
                            // Whether the switch works or fails, the page is redrawn so it shows
                            // whichever account is now active.
                            if (error != null) {
                                Log.w(TAG, "ui| use account failed: " + error);
                                say(String.valueOf(error.getMessage()));
                            }
                            draw();
                        }))
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .show();
    }

    /**
     * Confirms, then asks the engine to forget the account; as with switching, an error is shown
     * and the page is redrawn either way.
     */
    private void askForget(Engine engine, String email) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(Ui.text("phone.account.forget"))
                .setMessage(Ui.text("phone.account.forget_q", "email", email)
                        + "\n" + Ui.text("phone.account.forget_note"))
                .setPositiveButton(Ui.text("phone.account.forget_ok"), (dialog, which) ->
                        Work.run(this, () -> engine.forgetAccount(email), error -> {
                            if (error != null) {
                                Log.w(TAG, "ui| forget account failed: " + error);
                                say(String.valueOf(error.getMessage()));
                            }
                            draw();
                        }))
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .show();
    }

    /** Adding a login: password here, or Google in the browser. */
    private void askLogin(Engine engine) {
        // Opens the dialog with no email filled in and no problem line.
        askLogin(engine, "", "");
    }

    /**
     * A new dialog is built on every call. Retries pass back the email that was typed so it need
     * not be retyped, but the password field always starts empty. A non-empty problem is shown in
     * red above the explanation.
     */
    private void askLogin(Engine engine, String email, String problem) {
        LinearLayout box = Ui.column(this);
        int inset = Ui.dp(this, 24);
        box.setPadding(inset, Ui.dp(this, 8), inset, 0);
        if (!problem.isEmpty()) {
            TextView why = Ui.body(this, problem);
            why.setTextColor(Ui.color(this, R.color.pm_bad));
            why.setPadding(0, 0, 0, Ui.dp(this, 8));
            box.addView(why, Ui.fill());
        }
        TextView explain = Ui.muted(this, Ui.text("phone.account.login_note"));
        explain.setPadding(0, 0, 0, Ui.dp(this, 8));
        box.addView(explain, Ui.fill());
        EditText mail = new EditText(this);
        mail.setSingleLine(true);
        mail.setHint(Ui.text("phone.account.email"));
        mail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_CLASS_TEXT);
        mail.setText(email);
        box.addView(mail, Ui.fill());
        EditText pass = new EditText(this);
        pass.setSingleLine(true);
        pass.setHint(Ui.text("phone.account.password"));
        pass.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(pass, Ui.fill());
        /* With the email already filled in, start at the password. */
        (email.isEmpty() ? mail : pass).requestFocus();
        new MaterialAlertDialogBuilder(this)
                .setTitle(Ui.text("phone.account.login_title"))
                .setView(box)
                .setPositiveButton(Ui.text("phone.account.login_go"), (dialog, which) -> {
                    // The email is trimmed; the password is used exactly as typed.
                    String typedMail = mail.getText().toString().trim();
                    String typedPass = pass.getText().toString();
                    // The dialog closes on any button press, so a missing field is handled by
                    // reopening it with the email kept.
                    if (typedMail.isEmpty() || typedPass.isEmpty()) {
                        /* Something is missing, so ask again. */
                        askLogin(engine, typedMail, "");
                        return;
                    }
                    String[] answer = {""};
                    Work.run(this, () -> answer[0] = engine.addAccount(typedMail, typedPass),
                            err -> {
                        if (err != null) Log.w(TAG, "ui| add account failed: " + err);
                        // A failed call with no answer counts as "unavailable"; otherwise the
                        // engine's answer is the result code. A code other than "ok" becomes
                        // phone.account.<code>, e.g. "name_taken" becomes
                        // phone.account.name_taken.
                        String result = (err != null && answer[0].isEmpty())
                                ? "unavailable" : answer[0];
                        if ("ok".equals(result)) {
                            // Redrawn before asking, so the new login already appears in the list
                            // behind the dialog.
                            draw();
                            askSwitch(engine, typedMail, true);
                            return;
                        }
                        askLogin(engine, typedMail, Ui.text(
                                "phone.account." + result));
                    });
                })
                /* The neutral button starts a Google login in the browser. */
                .setNeutralButton(Ui.text("vpn.google"), (dialog, which) ->
                        startGoogle(engine))
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .show();
    }

    /** Change this account's password. */
    private void askPassword(Engine engine, String problem) {
        // Uses the same retry pattern as the login dialog: each problem reopens a fresh dialog
        // with all three fields empty and the problem shown in red.
        LinearLayout box = Ui.column(this);
        int inset = Ui.dp(this, 24);
        box.setPadding(inset, Ui.dp(this, 8), inset, 0);
        if (!problem.isEmpty()) {
            TextView why = Ui.body(this, problem);
            why.setTextColor(Ui.color(this, R.color.pm_bad));
            why.setPadding(0, 0, 0, Ui.dp(this, 8));
            box.addView(why, Ui.fill());
        }
        EditText[] pass = new EditText[3];
        String[] labels = {"phone.password.current", "phone.password.new",
                "phone.password.again"};
        for (int i = 0; i < 3; i++) {
            pass[i] = new EditText(this);
            pass[i].setSingleLine(true);
            pass[i].setHint(Ui.text(labels[i]));
            pass[i].setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The password input type can switch an EditText to a monospace face; this keeps the
            // normal face for the hints and text.
            pass[i].setTypeface(Typeface.DEFAULT);
            box.addView(pass[i], Ui.fill());
        }
        CheckBox elsewhere = new CheckBox(this);
        elsewhere.setText(Ui.text("phone.password.end_all"));
        box.addView(elsewhere, Ui.fill());
        box.addView(Ui.muted(this, Ui.text("phone.password.end_hint")), Ui.fill());
        // Focus starts on the current-password field.
        pass[0].requestFocus();
        new MaterialAlertDialogBuilder(this)
                .setTitle(Ui.text("phone.password.title"))
                .setView(box)
                .setPositiveButton(Ui.text("phone.password.change"), (dialog, which) -> {
                    String current = pass[0].getText().toString();
                    String next = pass[1].getText().toString();
                    boolean signOut = elsewhere.isChecked();
                    // A blank current password reopens the dialog without a message.
                    if (current.isEmpty()) {
                        askPassword(engine, "");
                        return;
                    }
                    // Length is counted in code points, so a character outside the BMP counts
                    // once: "abc😀defg" is 8 code points (9 chars) and passes.
                    if (next.codePointCount(0, next.length()) < 8) {
                        askPassword(engine, Ui.text("phone.password.err_short"));
                        return;
                    }
                    // The new password must match the repeat field exactly.
                    if (!next.equals(pass[2].getText().toString())) {
                        askPassword(engine, Ui.text("phone.password.err_mismatch"));
                        return;
                    }
                    String[] reply = new String[1];
                    Work.run(this, () -> reply[0] = engine.changePassword(current, next,
                            signOut), err -> {
                        // failure stays null only on success. Otherwise it holds the text that
                        // reopens the dialog: unavailable for a failed call, the Orgs.refusalText
                        // wording for a "refusal" object, or the parser's message for a reply that
                        // is not JSON.
                        String failure = null;
                        if (err != null) {
                            /* A failed call reads as the service being unavailable. */
                            Log.w(TAG, "ui| change password failed: " + err);
                            failure = Ui.text("phone.account.unavailable");
                        } else try {
                            JSONObject refusal = new JSONObject(reply[0])
                                    .optJSONObject("refusal");
                            if (refusal != null) failure = Orgs.refusalText("password", refusal);
                        } catch (Exception parseError) {
                            failure = String.valueOf(parseError.getMessage());
                        }
                        if (failure != null) {
                            askPassword(engine, failure);
                            return;
                        }
                        // The success text tells whether other sessions were also ended.
                        say(Ui.text(signOut ? "phone.password.done_ended"
                                : "phone.password.done"));
                    });
                })
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .show();
    }

    /**
     * A message dialog with only a close button, used for both errors and confirmations.
     */
    private void say(String text) {
        new MaterialAlertDialogBuilder(this).setMessage(text)
                .setPositiveButton(Ui.text("phone.close"), null).show();
    }

    /**
     * The settings JSON supplies both switch states. offer_exit reads as false when missing or
     * unreadable, and the kill switch reads as on.
     */
    private void drawConnection(Engine engine) {
        Model model = Model.read(engine);
        Model.Device self = model == null ? null : model.self();
        boolean offerExit = false;
        /* Fail safe: an unreadable setting reads as kill-switch ON. */
        boolean kill = true;
        try {
            JSONObject settings = new JSONObject(engine.settings());
            offerExit = settings.optBoolean("offer_exit");
            // The true default also covers a readable JSON object with the key missing.
            kill = settings.optBoolean("kill_switch", true);
        } catch (Exception e) {
            Log.w(TAG, "ui| settings unreadable: " + e);
        }
        section(Ui.text("phone.settings.connection"));
        if (self != null) {
            // The name row shows this device's name, and a tap opens the rename dialog.
            content.addView(labeledRow(Ui.text("phone.settings.name"), self.name, "›",
                    view -> askName(engine, self)), Ui.fill());
        }
        content.addView(switchRow(Ui.text("phone.settings.offer_exit"), offerExit,
                on -> engine.setOfferExit(on)), Ui.fill());
        content.addView(switchRow(Ui.text("phone.settings.kill"), kill,
                on -> engine.setKillSwitch(on)), Ui.fill());
        content.addView(allFilesRow(), Ui.fill());
    }

    /** The "all files" grant. Android gates this itself; the switch only
     *  opens its page. */
    private View allFilesRow() {
        // The switch shows the current grant and is enabled only on Android 11 (API R) and later.
        LinearLayout row = Ui.row(this);
        row.setMinimumHeight(Ui.dp(this, ROW_DP));
        LinearLayout text = Ui.column(this);
        text.addView(Ui.body(this, Ui.text("phone.share.all")), Ui.fill());
        text.addView(Ui.muted(this, Ui.text("phone.share.all_hint")), Ui.fill());
        row.addView(text, Ui.grow());
        MaterialSwitch box = new MaterialSwitch(this);
        Ui.smallSwitch(box);
        box.setChecked(Ui.allFilesAccess());
        box.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        box.setOnClickListener(view -> {
            // A click has already flipped the switch, so it is reset at once to the real grant;
            // only Android can change the grant, and the new state shows after the next resume
            // redraws the page.
            box.setChecked(Ui.allFilesAccess());
            Ui.askAllFiles(this);
        });
        row.addView(box, Ui.wrap());
        return row;
    }

    /**
     * The cursor is placed at the end of the current name.
     */
    private void askName(Engine engine, Model.Device current) {
        EditText box = new EditText(this);
        box.setSingleLine(true);
        box.setText(current.name);
        box.setSelection(current.name.length());
        int pad = Ui.dp(this, 24);
        box.setPadding(pad, pad, pad, pad);
        new MaterialAlertDialogBuilder(this)
                .setTitle(Ui.text("phone.settings.name"))
                .setView(box)
                .setPositiveButton(Ui.text("phone.device.rename_save"), (dialog, which) -> {
                    String name = box.getText().toString().trim();
                    // A blank name or an unchanged one closes the dialog without calling the
                    // engine.
                    if (name.isEmpty() || name.equals(current.name)) return;
                    // The rename targets the device by id; any error is shown, and the page is
                    // redrawn either way.
                    Work.run(this, () -> engine.rename(current.id, name), error -> {
                        if (error != null) {
                            Log.w(TAG, "ui| rename failed: " + error);
                            say(String.valueOf(error.getMessage()));
                        }
                        draw();
                    });
                })
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .show();
    }

    /**
     * Lets each switch action throw checked exceptions, which Work hands to the completion
     * callback.
     */
    private interface Flip { void to(boolean on) throws Exception; }

    /** Engine work runs through {@code Work} and comes back to the main
     *  thread. The page is redrawn afterwards, so a switch the engine refused
     *  does not keep showing the refused state. */
    private View switchRow(String text, boolean on, Flip action) {
        LinearLayout row = Ui.row(this);
        row.setMinimumHeight(Ui.dp(this, ROW_DP));
        row.addView(Ui.body(this, text), Ui.grow());
        MaterialSwitch box = new MaterialSwitch(this);
        Ui.smallSwitch(box);
        // Set before the listener is attached, so showing the stored state does not call the
        // engine.
        box.setChecked(on);
        box.setOnCheckedChangeListener((view, checked) ->
                Work.run(this, () -> action.to(checked), error -> {
                    if (error != null) {
                        Log.w(TAG, "ui| settings switch failed: " + error);
                        say(String.valueOf(error.getMessage()));
                    }
                    draw();
                }));
        row.addView(box, Ui.wrap());
        // A tap anywhere on the row toggles the switch and fires the same listener as tapping the
        // switch itself.
        row.setOnClickListener(view -> box.toggle());
        return row;
    }

    private void drawLook(Engine engine) {
        // The start-mode row needs no engine, so this section always has at least one row.
        section(Ui.text("phone.settings.look"));
        content.addView(startModeRow(), Ui.fill());
        /* The language list comes from the engine. */
        if (engine != null) content.addView(languageRow(engine), Ui.fill());
    }

    /** The diagnostics block: how to read the app when it's going wrong. */
    private void drawDiag(Engine engine) {
        // The diagnostics row is always present, because showDiagnostics copes with a missing
        // engine. The record switch and the IP row need an engine.
        section(Ui.text("phone.device.diag"));
        content.addView(labeledRow(Ui.text("phone.diagnostics"), "", "›", 
                view -> showDiagnostics(engine)), Ui.fill());
        if (engine == null) return;
        boolean record = false;
        try {
            // Recording reads as off when the setting is missing or the settings are unreadable.
            record = new JSONObject(engine.settings()).optBoolean("diag_record");
        } catch (Exception e) {
            Log.w(TAG, "ui| settings unreadable: " + e);
        }
        content.addView(switchRow(Ui.text("phone.settings.diag_record"), record,
                on -> engine.setDiagRecord(on)), Ui.fill());
        // While measuring, the value reads "measuring" and there is no trail; otherwise there is
        // no value and the trail reads "measure ›". A tap during a measurement is ignored by
        // measureIp.
        content.addView(labeledRow(Ui.text("phone.settings.my_ip"),
                measuring ? Ui.text("phone.settings.measuring") : "",
                measuring ? "" : Ui.text("phone.settings.measure") + " ›",
                view -> measureIp(engine)), Ui.fill());
    }

    /** Measure the addresses this device presents, off the main thread, and
     *  show them in a dialog unless the page is gone by then. */
    private void measureIp(Engine engine) {
        // Ignores repeat taps; the redraw shows the "measuring" state at once.
        if (measuring) return;
        measuring = true;
        draw();
        // A separate thread named "my-ip" keeps the main thread free while the engine measures.
        // The results are copied into final locals so the UI lambda can capture them.
        new Thread(() -> {
            String result;
            Exception failed = null;
            try {
                result = engine.addresses();
            } catch (Exception e) {
                result = "";
                failed = e;
            }
            Exception fault = failed;
            String json = result;
            runOnUiThread(() -> {
                // Cleared before the page check, so the flag is reset even when no dialog is
                // shown.
                measuring = false;
                if (isFinishing() || isDestroyed()) return;
                draw();
                if (fault != null) Log.w(TAG, "ui| my ip: " + fault);
                new MaterialAlertDialogBuilder(this)
                        .setTitle(Ui.text("phone.settings.my_ip"))
                        .setMessage(ipLines(json, fault != null))
                        .setPositiveButton(Ui.text("phone.close"), null)
                        .show();
            });
        }, "my-ip").start();
    }

    /** The lines to show from what the engine measured: the direct address,
     *  preceded by the exit address when an exit device is on. */
    private static String ipLines(String json, boolean failed) {
        // A failed call or an unreadable answer gives the single "failed" line. Example: exit_on
        // true, exit_device "X" and an empty "exit" give the exit line for X with the failed text
        // as its address, then the direct line below it.
        String unknown = Ui.text("phone.settings.ip_failed");
        if (failed) return unknown;
        try {
            JSONObject answer = new JSONObject(json);
            String direct = answer.optString("direct");
            String line = Ui.text("phone.settings.ip_direct", "ip",
                    direct.isEmpty() ? unknown : direct);
            String device = answer.optString("exit_device");
            if (answer.optBoolean("exit_on") && !device.isEmpty()) {
                String exit = answer.optString("exit");
                line = Ui.text("phone.settings.ip_exit", "device", device,
                        "ip", exit.isEmpty() ? unknown : exit) + "\n" + line;
            }
            return line;
        } catch (Exception e) {
            return unknown;
        }
    }

    /** What the app opens to: the file list, or the sessions. */
    private View startModeRow() {
        // Any stored mode other than "sess" shows as Files (index 0). Choosing an item stores the
        // matching code, closes the dialog and redraws the row.
        String[] modes = {"files", "sess"};
        String[] names = {Ui.text("phone.settings.start_files"),
                Ui.text("phone.settings.start_sessions")};
        int pick = "sess".equals(Ui.startMode(this)) ? 1 : 0;
        return labeledRow(Ui.text("phone.settings.start_mode"),
                names[pick], "›", view ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle(Ui.text("phone.settings.start_mode"))
                        .setSingleChoiceItems(names, pick, (dialog, which) -> {
                            Ui.setStartMode(this, modes[which]);
                            dialog.dismiss();
                            draw();
                        })
                        .show());
    }

    /** The display language picker. Changing it rebuilds the activity, since
     *  this page was laid out before the change. */
    private View languageRow(Engine engine) {
        // The current language and the list both come from one settings read; a read failure
        // leaves the list empty and the current code blank.
        String current = "";
        List<String> codes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            JSONObject settings = new JSONObject(engine.settings());
            current = settings.optString("language");
            JSONArray langs = settings.optJSONArray("languages");
            for (int i = 0; langs != null && i < langs.length(); i++) {
                JSONObject item = langs.optJSONObject(i);
                // Entries that are not objects are skipped, so codes and names stay index-aligned.
                if (item == null) continue;
                codes.add(item.optString("code"));
                names.add(item.optString("name"));
            }
        } catch (Exception e) {
            Log.w(TAG, "ui| settings unreadable: " + e);
        }
        /* Nothing selected resolves to the model's language, then English. */
        Model model = Model.read(engine);
        if (current.isEmpty()) current = model != null && !model.lang.isEmpty()
                ? model.lang : "en";
        // A code missing from the list, or a list that is empty, shows the raw code instead of a
        // name.
        int at = codes.indexOf(current);
        String shown = at >= 0 ? names.get(at) : current;
        return labeledRow(Ui.text("phone.settings.language"), shown, "›", view -> {
            // With no languages listed, tapping does nothing.
            if (codes.isEmpty()) return;
            new MaterialAlertDialogBuilder(this)
                    .setTitle(Ui.text("phone.settings.language"))
                    .setItems(names.toArray(new String[0]), (dialog, which) -> {
                        try {
                            engine.setLanguage(codes.get(which));
                        } catch (Exception fail) {
                            Log.w(TAG, "ui| set language failed: " + fail);
                        }
                        // The activity is rebuilt even when setLanguage failed, and that failure
                        // is only logged.
                        recreate();
                    })
                    .show();
        });
    }

    /** A read-only dump of the build, device type, engine state and proxy
     *  address. */
    private void showDiagnostics(Engine engine) {
        // Builds plain text lines: build, type, then either "engine (not running)" or state,
        // device and any error, then the proxy address.
        StringBuilder text = new StringBuilder();
        text.append("build ").append(Mobile.build());
        text.append("\ntype ").append(Mobile.deviceType());
        /* Prefer the engine's own proxy address, else the default. */
        String proxy = "127.0.0.1:3128";
        if (engine == null) {
            text.append("\nengine (not running)");
        } else {
            try {
                // Settings and status are parsed in one try block, so a failure in either one
                // drops the status lines and appends the exception text instead.
                String got = new JSONObject(engine.settings()).optString("proxy_address");
                if (!got.isEmpty()) proxy = got;
                JSONObject status = new JSONObject(engine.status());
                text.append("\nstate ").append(status.optString("state"));
                // An empty device id shows as "-".
                text.append("\ndevice ").append(blankAsDash(status.optString("device_id")));
                String issue = status.optString("error");
                if (!issue.isEmpty()) text.append("\nerror ").append(issue);
            } catch (Exception e) {
                text.append("\nstatus unreadable: ").append(e);
            }
        }
        text.append("\nproxy ").append(proxy);
        TextView view = Ui.muted(this, text.toString());
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTextIsSelectable(true);
        int pad = Ui.dp(this, 24);
        view.setPadding(pad, Ui.dp(this, 8), pad, 0);
        // A final copy of the proxy address for the clipboard lambda.
        String copy = proxy;
        new MaterialAlertDialogBuilder(this)
                .setTitle(Ui.text("phone.diagnostics"))
                .setView(view)
                /* The proxy address can be copied to the clipboard. */
                .setNeutralButton(Ui.text("phone.settings.proxy_copy"), (dialog, which) -> {
                    // Copies the same proxy address the text shows, labelled "proxy"; the
                    // confirmation goes only to the log.
                    ClipboardManager board = getSystemService(ClipboardManager.class);
                    if (board != null) board.setPrimaryClip(
                            ClipData.newPlainText("proxy", copy));
                    Log.i(TAG, "ui| " + Ui.text("phone.settings.proxy_copied"));
                })
                .setPositiveButton(Ui.text("phone.close"), null)
                .show();
    }

    /**
     * Name on the left taking the spare width, then an accent-coloured value only when it is
     * non-empty, then the trail text, which is always added even when empty. The whole row carries
     * the click.
     */
    private View labeledRow(String name, String value, String trail, View.OnClickListener click) {
        LinearLayout row = Ui.row(this);
        row.setMinimumHeight(Ui.dp(this, ROW_DP));
        row.addView(Ui.body(this, name), Ui.grow());
        if (!value.isEmpty()) {
            TextView valueView = Ui.body(this, value);
            valueView.setTextColor(Ui.color(this, R.color.pm_accent));
            valueView.setSingleLine(true);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            valueView.setPadding(Ui.dp(this, 12), 0, 0, 0);
            row.addView(valueView, Ui.wrap());
        }
        TextView arrow = Ui.muted(this, trail);
        arrow.setPadding(Ui.dp(this, 8), 0, 0, 0);
        row.addView(arrow, Ui.wrap());
        row.setOnClickListener(click);
        return row;
    }

    /**
     * Empty strings become "-", so the line in the diagnostics text never ends blank.
     */
    private static String blankAsDash(String value) {
        return value.isEmpty() ? "-" : value;
    }
}
