/*
 * Lists the phone's storage one folder at a time, starting at Ui.storageRoot(), and returns the
 * files picked there. open refills shown for a folder and paint rebuilds the rows and the done
 * button from shown and picked, so every tap goes through one or both. Picks are kept across
 * folders, so files from several folders can go back together.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picks one or more files of the phone's storage for a page's file input. The accepted types
 * come in EXTRA_ACCEPT; the chosen files go back as readable content URIs.
 */
public final class PickerActivity extends Activity {
	static final String EXTRA_ACCEPT = "net.melladex.android.ACCEPT";

	/**
	 * A LinkedHashSet keeps picks in the order they were made, so the first file picked becomes
	 * the result's data URI.
	 */
	private final Set<File> picked = new LinkedHashSet<>();
	/**
	 * Index for index with the adapter's rows; a null entry stands for the up row, which open puts
	 * first.
	 */
	private final List<File> shown = new ArrayList<>();
	private File here;
	/**
	 * Null when the intent carried no EXTRA_ACCEPT, and then accepted lets every file through.
	 */
	private String[] accept;
	private ArrayAdapter<String> rows;
	private TextView path;
	private MaterialButton done;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		accept = getIntent().getStringArrayExtra(EXTRA_ACCEPT);
		android.widget.LinearLayout root = Ui.column(this);
		root.setBackgroundColor(Ui.color(this, R.color.pm_bg));
		path = Ui.muted(this, "");
		int pad = Ui.dp(this, 16);
		path.setPadding(pad, pad, pad, pad);
		root.addView(path, Ui.fill());
		ListView list = new ListView(this);
		rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
			@Override public View getView(int at, View reuse, android.view.ViewGroup parent) {
				TextView v = (TextView) super.getView(at, reuse, parent);
				// Picked files are drawn in the accent colour; the up row's null entry is never in
				// picked.
				v.setTextColor(Ui.color(PickerActivity.this,
						at < shown.size() && picked.contains(shown.get(at)) ? R.color.pm_accent : R.color.pm_fg));
				return v;
			}
		};
		list.setAdapter(rows);
		list.setOnItemClickListener((p, v, at, id) -> tap(at));
		root.addView(list, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		done = new MaterialButton(this);
		done.setOnClickListener(v -> finishPick());
		root.addView(done, Ui.fill());
		setContentView(root);
		// Comes last because open calls paint, which writes path, rows and done.
		open(new File(Ui.storageRoot()));
	}

	/** Row 0 goes up while above the storage root; a folder opens; a file is picked or unpicked. */
	private void tap(int at) {
		File f = shown.get(at);
		if (f == null) open(here.getParentFile());
		else if (f.isDirectory()) open(f);
		else {
			// remove returns false for a file not yet picked, so this one line toggles it.
			if (!picked.remove(f)) picked.add(f);
			paint();
		}
	}

	private void open(File dir) {
		here = dir;
		shown.clear();
		// Absolute paths are compared so the up row is left out only in the storage root itself.
		if (!dir.getAbsolutePath().equals(new File(Ui.storageRoot()).getAbsolutePath())) shown.add(null);
		// listFiles gives null for a folder it cannot read, which leaves only the up row.
		File[] children = dir.listFiles();
		if (children != null) {
			// Folders come first, then names ignoring case: folder "b" before file "A.txt", and
			// "a.txt" before "B.png".
			Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
					? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
			for (File c : children) {
				if (c.isHidden()) continue;
				// Folders are shown whatever the accepted types are, so the user can still walk
				// into them.
				if (c.isDirectory() || accepted(c)) shown.add(c);
			}
		}
		paint();
	}

	private void paint() {
		path.setText(here.getAbsolutePath());
		rows.clear();
		for (File f : shown) {
			rows.add(f == null ? ".. " + Ui.text("phone.files.up") : f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		done.setText(Ui.text("phone.files.selected", "n", String.valueOf(picked.size())));
		// With nothing picked the button is off, so finishPick always has at least one URI.
		done.setEnabled(!picked.isEmpty());
	}

	/** A file fits when no type was named, or it matches a MIME type, a wildcard or an extension. */
	boolean accepted(File f) {
		if (accept == null) return true;
		boolean named = false;
		String mime = Ui.mimeOf(f);
		String name = f.getName().toLowerCase(Locale.ROOT);
		for (String a : accept) {
			for (String t : a.split(",")) {
				t = t.trim().toLowerCase(Locale.ROOT);
				if (t.isEmpty()) continue;
				// Set only by a non-blank type, so an accept list of just "" leaves named false
				// and every file fits.
				named = true;
				if (t.startsWith(".") ? name.endsWith(t)
						: t.endsWith("/*") ? mime.startsWith(t.substring(0, t.length() - 1))
						: t.equals(mime) || t.equals("*/*")) return true;
			}
		}
		return !named;
	}

	private void finishPick() {
		ArrayList<Uri> uris = new ArrayList<>();
		for (File f : picked) uris.add(FileProvider.getUriForFile(this, getPackageName() + ".files", f));
		// The data field holds a single URI, so when more than one was picked, all of them also go
		// into the ClipData.
		Intent out = new Intent().setData(uris.get(0)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (uris.size() > 1) {
			ClipData clip = ClipData.newRawUri("", uris.get(0));
			for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
			out.setClipData(clip);
		}
		setResult(RESULT_OK, out);
		finish();
	}
}
