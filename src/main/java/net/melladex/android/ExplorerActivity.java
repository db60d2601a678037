package net.melladex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** One device's files in a screen of their own, opened with the pane's extras. */
public final class ExplorerActivity extends Activity {
	private ExplorerPane pane;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		pane = new ExplorerPane(this, getIntent(), this::finish, true);
		// With no device the pane has already left, and there is nothing to show.
		if (pane.root() != null) setContentView(pane.root());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pane.root() == null) return;
		pane.resume();
		pane.tintDiag();
	}

	@Override
	protected void onPause() {
		if (pane.root() != null) pane.pause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (pane.root() == null || !pane.back()) super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		pane.activityResult(request, result, data);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
		super.onRequestPermissionsResult(request, perms, results);
		if (request == Sync.REQUEST_MEDIA) Sync.mediaAnswered(this, perms, results);
	}
}
