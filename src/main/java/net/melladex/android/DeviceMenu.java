/*
 * Shows a dialog of actions for one device: an optional route line, then rows to toggle the
 * tunnel, rename and delete. Each active row dismisses the dialog and passes an engine call to
 * Work.run, and onChanged runs when that call ends, whether it failed or not. Rename and delete
 * first open a second dialog. Their failures show the error message in a further dialog, while
 * tunnel failures are only logged. Nothing is shown when EngineService has no engine.
 */
package net.melladex.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.melladex.mobile.Engine;

/**
 * 기기 한 대의 메뉴: 터널 열기/닫기, 이름 바꾸기, 지우기.
 */
final class DeviceMenu {
    private static final String TAG = "MELLADEX";

    private DeviceMenu() {
    }

    /**
     * 메뉴를 부른다.
     *
     * @param anchor     대화상자를 띄울 액티비티
     * @param d          대상 기기
     * @param showTunnel 터널 항목을 보일지
     * @param onChanged  작업이 끝나면 부른다
     */
    static void show(Activity anchor,
                     Model.Device d,
                     boolean showTunnel,
                     Runnable onChanged) {
        Engine engine = EngineService.engine();
        if (engine == null) {
            return;
        }

        // Rows are added to this box after the dialog is created; they still appear because the
        // box is the dialog's view.
        LinearLayout box = Ui.column(anchor);
        int side = Ui.dp(anchor, 24);
        int top = Ui.dp(anchor, 4);
        box.setPadding(side, top, side, 0);

        String route = pathLine(d);
        if (!route.isEmpty()) {
            TextView line = Ui.muted(anchor, route);
            // 경로가 보일 때만 고정폭 글꼴을 쓴다.
            if (!d.pathDead && !d.pathQuiet) {
                line.setTypeface(Typeface.MONOSPACE);
            }
            line.setPadding(0, 0, 0, Ui.dp(anchor, 8));
            box.addView(line, Ui.fill());
        }

        // Holder that lets the row click handlers dismiss the dialog. It is filled just before
        // show(), so no click can see it empty.
        AlertDialog[] self = new AlertDialog[1];
        AlertDialog dialog = new MaterialAlertDialogBuilder(anchor)
                                     .setTitle(d.name)
                                     .setView(box)
                                     .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                                     .create();

        // The tunnel row is left out for the device itself and when the caller asks for it to be
        // hidden.
        if (showTunnel && !d.self) {
            // true means the tunnel can be closed. The click asks the engine for the opposite
            // state (!canClose).
            boolean canClose = d.canClose;
            box.addView(item(anchor,
                    Ui.text(canClose ? "phone.device.tunnel_down" : "phone.device.tunnel_up"),
                    // 열 수 있을 때만 누른다. 닫는 건 언제나 눌린다.
                    canClose || d.canOpen,
                    () -> {
                        self[0].dismiss();
                        Work.run(anchor, () -> engine.tunnel(d.id, !canClose), e -> {
                            if (e != null) {
                                Log.w(TAG,
                                        "ui| tunnel " +
                                                (canClose ? "close" : "open") +
                                                " failed: " +
                                                e);
                            }
                            onChanged.run();
                        });
                    }), Ui.fill());
        }

        // Renaming is the one row that is always active, including for the device itself.
        box.addView(item(anchor, Ui.text("phone.device.rename"), true, () -> {
            self[0].dismiss();
            askName(anchor, engine, d, onChanged);
        }), Ui.fill());

        // The device itself gets no delete row; for others the row is shown but stays inactive
        // while the device is online.
        if (!d.self) {
            box.addView(item(anchor,
                    Ui.text("phone.device.delete"),
                    // 온라인인 기기는 지울 수 없다.
                    !d.online,
                    () -> {
                        self[0].dismiss();
                        askDelete(anchor, engine, d, onChanged);
                    }), Ui.fill());
        }

        self[0] = dialog;
        dialog.show();
    }

    /**
     * 경로 한 줄. 자기 기기면 빈 문자열이다.
     */
    private static String pathLine(Model.Device d) {
        // Checks run in order, so a device that is both dead and quiet shows the dead text.
        if (d.self) {
            return "";
        }
        if (d.pathDead) {
            return Ui.text("phone.device.path_dead");
        }
        if (d.pathQuiet) {
            return Ui.text("phone.device.path_quiet");
        }
        return d.route();
    }

    /**
     * Builds one menu row. An inactive row stays visible in the muted color and has no click
     * listener.
     */
    private static TextView item(Activity anchor,
                                 String label,
                                 boolean active,
                                 Runnable onClick) {
        TextView t = Ui.body(anchor, label);
        // 최소 48dp 터치 높이.
        t.setMinHeight(Ui.dp(anchor, Ui.TOUCH_DP));
        t.setGravity(Gravity.CENTER_VERTICAL);
        if (active) {
            t.setOnClickListener(v -> onClick.run());
        } else {
            t.setTextColor(Ui.color(anchor, R.color.pm_muted));
        }
        return t;
    }

    private static void askName(Activity anchor,
                                Engine engine,
                                Model.Device d,
                                Runnable onChanged) {
        EditText field = new EditText(anchor);
        field.setSingleLine(true);
        field.setText(d.name);
        // Puts the cursor after the current name.
        field.setSelection(d.name.length());
        int pad = Ui.dp(anchor, 24);
        field.setPadding(pad, pad, pad, pad);

        new MaterialAlertDialogBuilder(anchor)
                .setTitle(Ui.text("phone.device.rename"))
                .setView(field)
                .setPositiveButton(Ui.text("phone.device.rename_save"), (dlg, w) -> {
                    // The name is trimmed first, so " Bob " for a device named "Bob" sends nothing
                    // and the dialog closes without calling onChanged.
                    String name = field.getText().toString().trim();
                    // 빈 이름이나 그대로인 이름은 보내지 않는다.
                    if (name.isEmpty() || name.equals(d.name)) {
                        return;
                    }
                    Work.run(anchor, () -> engine.rename(d.id, name), e -> {
                        if (e != null) {
                            Log.w(TAG, "ui| rename failed: " + e);
                            // String.valueOf turns a null message into the text "null" instead of
                            // failing.
                            say(anchor, String.valueOf(e.getMessage()));
                        }
                        onChanged.run();
                    });
                })
                .setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
                .show();
    }

    /**
     * 지우기 전에 한 번 더 묻는다.
     */
    private static void askDelete(Activity anchor,
                                  Engine engine,
                                  Model.Device d,
                                  Runnable onChanged) {
        // The engine delete and onChanged run only from the confirm button; cancel does neither.
        new MaterialAlertDialogBuilder(anchor)
                .setTitle(Ui.text("phone.device.delete"))
                .setMessage(Ui.text("phone.device.delete_note", "device", d.name))
                .setPositiveButton(Ui.text("phone.device.delete_ok"),
                        (dlg, w) -> Work.run(anchor, () -> engine.delete(d.id), e -> {
                            if (e != null) {
                                Log.w(TAG, "ui| delete failed: " + e);
                                say(anchor, String.valueOf(e.getMessage()));
                            }
                            onChanged.run();
                        }))
                .setNegativeButton(Ui.text("phone.device.delete_cancel"), null)
                .show();
    }

    /**
     * Shows an error message with a single close button.
     */
    private static void say(Activity anchor, String message) {
        new MaterialAlertDialogBuilder(anchor)
                .setMessage(message)
                .setPositiveButton(Ui.text("phone.close"), null)
                .show();
    }
}
