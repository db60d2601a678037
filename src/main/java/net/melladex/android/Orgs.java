/*
 * Runs org calls to the engine and builds the dialogs that start them. call is the common path:
 * askMove, askMyTag and JoinActivity give it a Reply that calls the engine and a Then for the
 * reply's data. Work runs the Reply, then its callback parses the reply text, and a refusal is
 * turned into a message by refusalText from the call's name and the refusal's status code.
 * Failures and refusals are shown through say. field and role are small helpers for these dialogs.
 */
package net.melladex.android;

import android.app.Activity;
import android.util.Log;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import net.melladex.mobile.Engine;

import org.json.JSONObject;

/** Org calls to the engine, their dialogs, and their refusal texts. */
final class Orgs {
	private static final String TAG = "MELLADEX";

	private Orgs() {}

	interface Reply {
		String get() throws Exception;
	}

	interface Then {
		void done(Object data) throws Exception;
	}

	/**
	 * Runs one org call through Work. A failure or refusal is shown in a dialog that runs
	 * {@code then} when dismissed; otherwise the reply's data goes to {@code done} and
	 * {@code then} runs directly.
	 */
	static void call(Activity activity, String name, Reply call, Then done, Runnable then) {
		// The reply text is passed from the Reply lambda to the completion lambda through this
		// one-element array.
		String[] raw = new String[1];
		Work.run(activity, () -> raw[0] = call.get(), error -> {
			String text = null;
			try {
				if (error != null) {
					Log.w(TAG, "ui| org " + name + " failed: " + error);
					// String.valueOf turns a missing message into the text "null" instead of a
					// null that would skip the dialog.
					text = String.valueOf(error.getMessage());
				} else {
					// Unparseable reply text, or an exception thrown by done, lands in the catch
					// below and is shown like a failure.
					JSONObject reply = new JSONObject(raw[0]);
					JSONObject refusal = reply.optJSONObject("refusal");
					if (refusal != null) text = refusalText(name, refusal);
					else if (done != null) done.done(reply.opt("data"));
				}
			} catch (Exception e) {
				text = String.valueOf(e.getMessage());
			}
			// then runs once on every path: after the message dialog is dismissed, or right away
			// on success.
			if (text != null) say(activity, text, then);
			else if (then != null) then.run();
		});
	}

	static String refusalText(String name, JSONObject refusal) {
		int status = refusal.optInt("status");
		String error = refusal.optString("error");
		// Password calls have their own status table; unknown statuses fall back to the server's
		// error text or the bare number.
		if ("password".equals(name)) {
			switch (status) {
				case 403: return Ui.text("phone.password.err_wrong");
				case 404: return Ui.text("phone.password.err_old");
				case 409: return Ui.text("phone.password.err_none");
				case 400: return Ui.text("phone.password.err_short");
			}
			return error.isEmpty() ? String.valueOf(status) : error;
		}
		// For every other call, 403 means the action needs an admin.
		if (status == 403) return Ui.text("org.err_admin_only");
		if ("join".equals(name) && status == 404) return Ui.text("org.err_dead_link");
		if ("join".equals(name) && status == 409) return Ui.text("org.err_already");
		if ("move".equals(name) && status == 409) return Ui.text("org.err_shared");
		if ("mytag".equals(name) && status == 400) return Ui.text("org.err_tag_shape");
		// The taken-tag check must come before the general 409 clash, which would otherwise catch
		// it.
		if ("mytag".equals(name) && status == 409 && "that tag is taken".equals(error)) {
			return Ui.text("org.err_tag_taken");
		}
		if ("mytag".equals(name) && status == 409) return Ui.text("org.err_tag_clash");
		if ("console".equals(name) && status == 404) return Ui.text("org.err_console_old");
		// Example: status 500 with an empty error shows "500".
		return error.isEmpty() ? String.valueOf(status) : error;
	}

	static String role(String role) {
		return Ui.text("admin".equals(role) ? "org.admin" : "org.member");
	}

	/**
	 * Asks before moving this device to the seat's org, naming up to three other tagged
	 * devices and counting the rest.
	 */
	static void askMove(Activity activity, Engine engine, Model model, Model.Seat seat, Runnable after) {
		Model.Device self = model.self();
		List<String> others = new ArrayList<>();
		for (Model.Device device : model.devices) {
			// Only other devices with a tag are listed as ones the move will cut off.
			if (!device.self && !device.tag.isEmpty()) others.add(device.name);
		}
		String org = model.orgs.label(seat);
		StringBuilder message = new StringBuilder(Ui.text("org.move_note", "name", org)
				.replace("{device}", self == null ? "" : self.name));
		message.append("\n").append(Ui.text("org.move_keep"));
		if (!others.isEmpty()) {
			// Example: five such devices show the first three names, then the "more" text with n =
			// 2.
			String line = String.join(", ", others.subList(0, Math.min(3, others.size())));
			if (others.size() > 3) line += " " + Ui.text("org.more", "n", String.valueOf(others.size() - 3));
			message.append("\n").append(Ui.text("org.move_cut", "names", line));
		}
		new MaterialAlertDialogBuilder(activity)
				.setTitle(Ui.text("org.move_q", "name", org))
				.setMessage(message.toString())
				.setPositiveButton(Ui.text("org.move"), (dialog, which) ->
						call(activity, "move", () -> engine.useOrg(seat.accountId), null, after))
				.setNegativeButton(Ui.text("vpn.cancel"), null)
				.show();
	}

	/** Asks for a new tag for this account in its org; an empty or unchanged one is ignored. */
	static void askMyTag(Activity activity, Engine engine, Model model, Runnable after) {
		String tag = model.orgs.tag;
		Model.Device self = model.self();
		EditText input = field(activity, tag);
		new MaterialAlertDialogBuilder(activity)
				.setTitle(Ui.text("org.my_tag"))
				.setMessage(Ui.text("org.my_tag_hint", "example",
						(self == null ? "" : self.name) + "." + tag))
				.setView(input)
				.setPositiveButton(Ui.text("org.change"), (dialog, which) -> {
					String newTag = input.getText().toString().trim();
					// An empty or unchanged tag closes the dialog without calling the engine.
					if (newTag.isEmpty() || newTag.equals(tag)) return;
					call(activity, "mytag", () -> engine.setMyTag(newTag), null, after);
				})
				.setNegativeButton(Ui.text("vpn.cancel"), null)
				.show();
	}

	static EditText field(Activity activity, String value) {
		EditText input = new EditText(activity);
		input.setSingleLine(true);
		input.setText(value);
		// The cursor starts at the end of the prefilled text.
		input.setSelection(value.length());
		// 24dp padding on all sides inside the dialog.
		int pad = Ui.dp(activity, 24f);
		input.setPadding(pad, pad, pad, pad);
		return input;
	}

	static void say(Activity activity, String message, Runnable then) {
		new MaterialAlertDialogBuilder(activity)
				.setMessage(message)
				.setPositiveButton(Ui.text("phone.close"), null)
				.setOnDismissListener(dialog -> {
					if (then != null) then.run();
				})
				.show();
	}
}
