/*
 * Handles an intent carrying a join link, whether it starts the activity or reaches one already
 * running. When there is no engine, or its state is unreadable or has no orgs, the link goes to
 * MainActivity as an extra and this activity closes. Otherwise the engine peeks at the named org,
 * a dialog asks whether to join, and the join call runs on confirmation. The activity finishes
 * once the question is declined, the peek is refused or fails, or the join call ends.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.melladex.mobile.Engine;

import org.json.JSONObject;

/** Opened with a join link: peek at the org it names, ask, then join. */
public final class JoinActivity extends Activity {
	private static final String TAG = "MELLADEX";
	static final String EXTRA_JOIN = "net.melladex.android.JOIN_LINK";

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		openedWith(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openedWith(intent);
	}

	private void openedWith(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		if (uri == null) {
			finish();
			return;
		}
		Engine engine = EngineService.engine();
		Model model = Model.read(engine);
		// Model.read also returns null for a null engine or for state it cannot parse.
		if (engine == null || model == null || model.orgs == null) {
			// No engine state with orgs yet: hand the link to the main screen.
			Log.i(TAG, "ui| join link before the engine — handing it to the main screen");
			startActivity(new Intent(this, MainActivity.class)
					.putExtra(EXTRA_JOIN, uri.toString())
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return;
		}
		peekThenAsk(engine, uri.toString());
	}

	private void peekThenAsk(Engine engine, String link) {
		// Orgs.call runs its finishing callback after the data callback, so by then this flag
		// shows whether the dialog went up; on a refusal or failure it stays false.
		boolean[] asked = { false };
		Orgs.call(this, "join", () -> engine.peekJoin(link), data -> {
			JSONObject org = (JSONObject) data;
			// An org without a name is shown under the default org name.
			String name = org.optString("name").isEmpty() ? Ui.text("org.mine") : org.optString("name");
			Model model = Model.read(engine);
			Model.Seat current = model == null || model.orgs == null ? null : model.orgs.currentSeat();
			StringBuilder note = new StringBuilder(Ui.text("org.join_note", "name", name));
			if (current != null) {
				// When this device already sits in an org, the note also names that org.
				note.append("\n").append(Ui.text("org.join_stay", "name", model.orgs.label(current)));
			}
			asked[0] = true;
			// Dismissal also follows a tap on the join button, so this flag keeps the activity
			// open until the join call's own callback finishes it.
			boolean[] joining = { false };
			new MaterialAlertDialogBuilder(this)
					.setTitle(Ui.text("org.join_q", "name", name))
					.setMessage(note.toString())
					.setPositiveButton(Ui.text("org.join_send"), (dialog, which) -> {
						joining[0] = true;
						Orgs.call(this, "join", () -> engine.joinOrg(link), null, this::finish);
					})
					.setNegativeButton(Ui.text("vpn.cancel"), null)
					.setOnDismissListener(dialog -> {
						if (!joining[0]) finish();
					})
					.show();
		}, () -> {
			// Close unless the join question was put.
			if (!asked[0]) finish();
		});
	}
}
