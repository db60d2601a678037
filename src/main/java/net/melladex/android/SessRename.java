/*
 * Shows a one-field dialog prefilled with a session's current name and, if the trimmed text
 * differs, asks the engine in the background to rename that session on the given device. Failures
 * are logged and their message goes to the fail callback.
 */
package net.melladex.android;

import android.app.Activity;
import android.util.Log;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Dialog to rename a session on a device. */
final class SessRename {

    private static final String TAG = "MELLADEX";

    private SessRename() {
    }

    static void ask(Activity a, String dev, String sess, String name, Consumer<String> fail) {
        // Start from the current name, cursor at its end.
        var current = name == null ? "" : name;
        var input = new EditText(a);
        input.setSingleLine(true);
        input.setText(current);
        input.setSelection(current.length());
        input.setHint(Ui.text("phone.sess.rename_hint"));
        int p = Ui.dp(a, 24.0F);
        input.setPadding(p, p, p, p);
        new MaterialAlertDialogBuilder(a)
                .setTitle(Ui.text("phone.device.rename"))
                .setView(input)
                .setPositiveButton(Ui.text("phone.device.rename_save"), (dlg, w) -> {
                    var to = input.getText().toString().trim();
                    // An unchanged name, after trimming, sends nothing to the device.
                    if (to.equals(current)) {
                        return;
                    }
                    Work.run(a, () -> {
                        var e = EngineService.engine();
                        if (e == null) {
                            // With no engine yet, the rename fails with the localized "starting"
                            // text as its message.
                            throw new IllegalStateException(Ui.text("phone.status.starting"));
                        }
                        // Arguments form a JSON array of two quoted strings, e.g. session a1 and
                        // name Work give ["a1","Work"].
                        e.sessCall(dev, "sess.rename", "[" + JSONObject.quote(sess) + "," + JSONObject.quote(to) + "]");
                    }, e -> {
                        // This callback only acts when it is given a non-null error.
                        if (e != null) {
                            Log.w(TAG, "ui| session rename " + dev + ": " + e);
                            fail.accept(String.valueOf(e.getMessage()));
                        }
                    });
                })
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .show();
    }
}
