package net.melladex.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.melladex.mobile.Engine;

import org.json.JSONArray;

// The per-phone saved command lines, kept in preferences as a JSON array.
//
// The picker also lists the device's history from sess.history below the
// saved lines; the filter applies to both, and the keep option moves a
// history line into the saved list. The history is read in the background;
// if that fails, the error text is shown in place of the list.
final class Snippets {

    private static final String TAG = "MELLADEX";
    /**
     * Changing this key leaves the existing saved lines unread.
     */
    private static final String KEY = "snippets";

    // At most this many history lines are listed; the filter narrows them.
    private static final int HISTORY_SHOWN = 50;

    private Snippets() {
    }

    // Show the picker for a device. `deviceId` is the device the history is
    // asked of; `deviceLabel` is what its heading says, falling back to the id.
    // A pick hands the line to `into`; the neutral button saves the typed
    // filter, a long press on a saved line offers edit and delete, and a long
    // press on a history line offers to keep it.
    static void pick(Activity activity, String deviceId, String deviceLabel, Consumer<String> into) {
        LinearLayout box = Ui.column(activity);
        int side = Ui.dp(activity, 24);
        box.setPadding(side, Ui.dp(activity, 4), side, 0);

        // The filter narrows both the saved lines and the history.
        EditText filter = new EditText(activity);
        filter.setSingleLine(true);
        filter.setHint(Ui.text("phone.snip.find"));
        box.addView(filter, Ui.fill());

        // Saved lines and history share one scroll.
        LinearLayout rows = Ui.column(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows, Ui.fill());
        // Zero height with weight 1 lets the scroll take the space left over after the filter and
        // the rule.
        box.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        addRule(activity, box);

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(Ui.text("phone.snip.title"))
                .setView(box)
                .setNeutralButton(Ui.text("phone.snip.add"), null)
                .setNegativeButton(Ui.text("phone.close"), null)
                .create();

        // One-element arrays let the lambdas assign these values later. They also let the redraw
        // refer to itself from its own row handlers.
        Runnable[] redraw = new Runnable[1];
        List<String>[] history = new List[] {null};
        String[] historyError = new String[] {null};
        redraw[0] = () -> {
            rows.removeAllViews();
            // An empty filter shows every line. Matching ignores case and surrounding spaces.
            String needle = filter.getText().toString().trim().toLowerCase(Locale.ROOT);

            List<String> saved = load(activity);
            int shown = 0;
            for (int i = 0; i < saved.size(); i++) {
                String snippet = saved.get(i);
                if (!needle.isEmpty() && !snippet.toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                shown++;
                TextView row = line(activity, snippet);
                row.setOnClickListener(view -> {
                    dialog.dismiss();
                    into.accept(snippet);
                });
                int index = i;
                row.setOnLongClickListener(view -> {
                    // The index is the position in the full saved list, not the row's place among
                    // the filtered rows.
                    menu(activity, index, snippet, redraw[0]);
                    return true;
                });
                rows.addView(row, Ui.fill());
            }
            // The empty message tells the user whether nothing is saved or nothing matches.
            if (shown == 0) {
                rows.addView(Ui.muted(activity, Ui.text(saved.isEmpty() ? "phone.snip.none" : "phone.snip.no_match")),
                        Ui.fill());
            }

            // The heading names the device the history comes from.
            addRule(activity, rows);
            TextView heading = Ui.muted(activity, Ui.text("phone.snip.history", "device", deviceLabel == null ? deviceId : deviceLabel));
            heading.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 2));
            rows.addView(heading, Ui.fill());
            if (historyError[0] != null) {
                rows.addView(Ui.muted(activity, historyError[0]), Ui.fill());
            } else if (history[0] == null) {
                rows.addView(Ui.muted(activity, Ui.text("phone.sess.loading")), Ui.fill());
            } else {
                int taken = 0;
                for (String old : history[0]) {
                    // The cap counts only matching lines. A filter can therefore reach past the
                    // first 50 history entries and still list up to 50 matches.
                    if (taken >= HISTORY_SHOWN) {
                        break;
                    }
                    if (!needle.isEmpty() && !old.toLowerCase(Locale.ROOT).contains(needle)) {
                        continue;
                    }
                    taken++;
                    TextView row = line(activity, old);
                    row.setOnClickListener(view -> {
                        dialog.dismiss();
                        into.accept(old);
                    });
                    row.setOnLongClickListener(view -> {
                        keep(activity, old, redraw[0]);
                        return true;
                    });
                    rows.addView(row, Ui.fill());
                }
                // The same distinction applies to the history: an empty history versus no match.
                if (taken == 0) {
                    rows.addView(Ui.muted(activity,
                            Ui.text(history[0].isEmpty() ? "phone.snip.history_none" : "phone.snip.no_match")), Ui.fill());
                }
            }
        };

        // The history is fetched off the main thread, and the list is redrawn
        // only if the dialog is still open to receive it.
        new Thread(() -> {
            List<String> lines = new ArrayList<>();
            String failure = null;
            try {
                Engine engine = EngineService.engine();
                if (engine == null) {
                    // With no engine yet, the starting text becomes the error shown under the
                    // history heading.
                    throw new IllegalStateException(Ui.text("phone.status.starting"));
                }
                // The history call takes no arguments. Any reply that is not a JSON array of
                // strings throws and shows as the error.
                JSONArray out = new JSONArray(engine.sessCall(deviceId, "sess.history", "[]"));
                for (int i = 0; i < out.length(); i++) {
                    lines.add(out.getString(i));
                }
            } catch (Exception ex) {
                // The error text is shown in place of the history; the saved
                // lines above still work.
                Log.i(TAG, "ui| snippets history " + deviceId + ": " + ex);
                // String.valueOf turns a null message into the text "null". That keeps the error
                // non-null after any failure, so the error branch is shown rather than the loading
                // text.
                failure = String.valueOf(ex.getMessage());
            }
            // This copy exists because failure is reassigned and cannot be captured by the lambda.
            String issue = failure;
            activity.runOnUiThread(() -> {
                history[0] = lines;
                historyError[0] = issue;
                // The callback may arrive after the picker was closed. The values are stored
                // anyway, but nothing is drawn into a dismissed dialog.
                if (dialog.isShowing()) {
                    redraw[0].run();
                }
            });
        }, "snippets-history").start();

        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                redraw[0].run();
            }
        });
        // The first draw shows the saved lines with the history still loading.
        redraw[0].run();
        dialog.show();
        // The neutral button opens the editor with the typed filter; set after
        // show so the dialog stays open.
        Button add = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The dialog only has its buttons after show, so this and the listener below must follow
        // it.
        tightButtons(activity, dialog);
        add.setOnClickListener(view -> edit(activity, -1, filter.getText().toString().trim(), redraw[0]));
    }

    // Compact the button bar: drop the Material insets, lower the minimum
    // height, tighten the bar padding and hide the scroll indicators.
    private static void tightButtons(Activity activity, AlertDialog dialog) {
        int pad = Ui.dp(activity, 4);
        // The picker sets no positive button, so missing buttons are skipped.
        for (int which : new int[] {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Button button = dialog.getButton(which);
            if (button == null) {
                continue;
            }
            if (button instanceof MaterialButton) {
                MaterialButton material = (MaterialButton) button;
                material.setInsetTop(0);
                material.setInsetBottom(0);
            }
            button.setMinHeight(Ui.dp(activity, 36));
            // TextView and View each keep their own minimum height, so both are set.
            button.setMinimumHeight(Ui.dp(activity, 36));
            // The bar gets a small even padding; its container loses its own.
            if (button.getParent() instanceof View) {
                View bar = (View) button.getParent();
                bar.setPadding(bar.getPaddingLeft(), pad, bar.getPaddingRight(), pad);
                if (bar.getParent() instanceof View) {
                    View frame = (View) bar.getParent();
                    frame.setPadding(frame.getPaddingLeft(), 0, frame.getPaddingRight(), 0);
                    frame.setOverScrollMode(View.OVER_SCROLL_NEVER);
                }
            }
        }
        hideIndicators(dialog.getWindow().getDecorView());
    }

    // Hide the dialog's scroll indicator views anywhere in the hierarchy,
    // found by their resource entry names.
    private static void hideIndicators(View view) {
        String id = idName(view);
        if (id.equals("scrollIndicatorUp") || id.equals("scrollIndicatorDown")) {
            view.setVisibility(View.GONE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hideIndicators(group.getChildAt(i));
            }
        }
    }

    private static String idName(View view) {
        try {
            // This is empty for a view with no id or an id without a resource entry, so the caller
            // never gets null.
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ex) {
            return "";
        }
    }

    // A dimmed divider with a margin above and below.
    private static void addRule(Activity activity, LinearLayout parent) {
        View rule = Ui.line(activity);
        // The mask keeps only the RGB of the muted color, and 0x66 sets its alpha. For example,
        // muted 0xFF888888 becomes 0x66888888, about 40% opacity.
        rule.setBackgroundColor(0x66000000 /* dim */
                | (Ui.color(activity, R.color.pm_muted) & 0x00ffffff));
        // The cast requires Ui.line to have given the rule LinearLayout params, or it throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rule.getLayoutParams();
        params.topMargin = Ui.dp(activity, 8);
        params.bottomMargin = Ui.dp(activity, 8);
        parent.addView(rule, params);
    }

    private static TextView line(Activity activity, String text) {
        TextView row = Ui.body(activity, text);
        // Cap long lines at two so one paste does not take the screen.
        row.setMaxLines(2);
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setTypeface(Typeface.MONOSPACE);
        row.setMinHeight(Ui.dp(activity, 36));
        row.setPadding(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 2));
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    // Save a line that came from the device's history. The title shows the
    // historic line; the editor then lets the user change it before saving.
    private static void keep(Activity activity, String historic, Runnable redraw) {
        LinearLayout box = Ui.column(activity);
        int side = Ui.dp(activity, 24);
        box.setPadding(side, Ui.dp(activity, 4), side, 0);

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(historic)
                .setView(box)
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .create();

        TextView save = Ui.body(activity, Ui.text("phone.snip.keep"));
        save.setMinHeight(Ui.dp(activity, 48));
        save.setGravity(Gravity.CENTER_VERTICAL);
        save.setOnClickListener(view -> {
            dialog.dismiss();
            // Keeping always goes through the editor as a new entry, so it appends even if the
            // same line is already saved.
            edit(activity, -1, historic, redraw);
        });
        box.addView(save, Ui.fill());
        dialog.show();
    }

    private static void menu(Activity activity, int index, String snippet, Runnable redraw) {
        LinearLayout box = Ui.column(activity);
        int side = Ui.dp(activity, 24);
        box.setPadding(side, Ui.dp(activity, 4), side, 0);

        AlertDialog sheet = new MaterialAlertDialogBuilder(activity)
                .setTitle(snippet)
                .setView(box)
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .create();

        TextView edit = Ui.body(activity, Ui.text("phone.snip.edit"));
        edit.setMinHeight(Ui.dp(activity, 48));
        edit.setGravity(Gravity.CENTER_VERTICAL);
        edit.setOnClickListener(view -> {
            sheet.dismiss();
            edit(activity, index, snippet, redraw);
        });
        box.addView(edit, Ui.fill());

        TextView delete = Ui.body(activity, Ui.text("phone.files.delete"));
        delete.setMinHeight(Ui.dp(activity, 48));
        delete.setGravity(Gravity.CENTER_VERTICAL);
        delete.setOnClickListener(view -> {
            sheet.dismiss();
            List<String> saved = load(activity);
            // The index was taken when the list was drawn and the list is reloaded here, so it is
            // removed only if that slot still holds the same text. Otherwise nothing is deleted,
            // but the list is still redrawn.
            if (index < saved.size() && saved.get(index).equals(snippet)) {
                saved.remove(index);
                save(activity, saved);
            }
            redraw.run();
        });
        box.addView(delete, Ui.fill());

        sheet.show();
    }

    // index < 0 means new, with `seed` as the proposed text; otherwise the
    // snippet at index is replaced.
    private static void edit(Activity activity, int index, String seed, Runnable redraw) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(seed);
        // The cursor is placed at the end of the seed text.
        input.setSelection(seed.length());
        input.setHint(Ui.text("phone.snip.hint"));
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int side = Ui.dp(activity, 24);
        input.setPadding(side, side, side, side);

        new MaterialAlertDialogBuilder(activity)
                .setTitle(Ui.text(index < 0 ? "phone.snip.add" : "phone.snip.edit"))
                .setView(input)
                .setPositiveButton(Ui.text("phone.device.rename_save"), (di, which) -> {
                    // A line that is blank after cleaning saves nothing, and the dialog still
                    // closes.
                    String text = clean(input.getText().toString());
                    if (text.isEmpty()) {
                        return;
                    }
                    List<String> saved = load(activity);
                    // If the list shrank since the editor opened, an out-of-range index appends
                    // instead of replacing. Duplicates are never rejected.
                    if (index >= 0 && index < saved.size()) {
                        saved.set(index, text);
                    } else {
                        saved.add(text);
                    }
                    save(activity, saved);
                    redraw.run();
                })
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .show();
    }

    // One line: runs of newlines and tabs are folded to a single space.
    static String clean(String text) {
        // For example, "ls\r\n\t-l " becomes "ls -l".
        return text.replaceAll("[\\r\\n\\t]+", " ").trim();
    }

    /**
     * If the stored value is not a valid JSON array, this returns whatever was read before the
     * error, possibly empty, and logs the error.
     */
    static List<String> load(Context context) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(Ui.prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                out.add(array.getString(i));
            }
        } catch (Exception ex) {
            Log.w(TAG, "ui| snippets load: " + ex);
        }
        return out;
    }

    private static void save(Context context, List<String> snippets) {
        // apply writes in the background. The following load still sees the new list from memory.
        Ui.prefs(context).edit().putString(KEY, new JSONArray(snippets).toString()).apply();
    }
}
