/*
 * Shows one sync pair, picked by an id from the launching intent, in one of two layouts chosen
 * once in onCreate: key/value rows inside a scroll, or a status card pinned above a scrolling log
 * of waiting and sent files. onCreate builds the fixed skeleton, and draw repaints it from a fresh
 * Sync.pair snapshot each time it runs, including each time the redraw runnable registered with
 * Sync.listen fires while the page is resumed. The log is fetched off the UI thread on a
 * single-thread executor through Engine.syncRecent. fill then turns the result into rows and into
 * the items list, which open scans to build photo galleries. Bottom-bar actions either call the
 * engine or open ExplorerActivity.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melladex.mobile.Engine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything about one sync, on its own page.
 *
 * Two modes: a summary of key/value rows, or a live status card above a
 * scrolling log of sent files that loads more on request.
 */
public class SyncActivity extends Activity {

	/**
	 * Number of sent entries requested per step; shown starts at one page and grows by this much
	 * per tap on the footer, so requests ask for 20, then 40, then 60.
	 */
	private static final int PAGE = 20;

	/**
	 * Pair id from the intent extra; when it is null, draw finishes the page on its first run.
	 */
	private String id;
	/**
	 * Fixed for the page's life, because onCreate attaches different views for each mode.
	 */
	private boolean summary;
	private int shown = PAGE;
	/**
	 * Status card container; it is only attached to the window in live mode, so in summary mode it
	 * is built but never shown.
	 */
	private LinearLayout top;

	/**
	 * Bottom action bar, emptied and rebuilt on every draw so its buttons match the current pause
	 * and state.
	 */
	private LinearLayout acts;

	private TextView folderLine;

	/**
	 * Holds the key/value rows in summary mode and the log rows in live mode; drawSummary and fill
	 * each clear it before adding.
	 */
	private LinearLayout list;
	/**
	 * Only assigned in live mode and stays null in summary mode.
	 */
	private TextView logHeader;

	/**
	 * Kept as one instance so that Sync.listen and Sync.unlisten receive the same object.
	 */
	private final Runnable redraw = this::draw;
	/**
	 * One thread, so log fetches run one at a time and in order; it is shut down in onDestroy.
	 */
	private final ExecutorService listWork = Executors.newSingleThreadExecutor();
	/**
	 * True while a fetch is in flight. dirty records that more requests came in meanwhile, so any
	 * number of them collapse into a single follow-up fetch.
	 */
	private boolean loading;
	private boolean dirty;
	/**
	 * Signature of the pair values the log was last loaded for; null forces the next draw to
	 * reload.
	 */
	private String listKey;
	/**
	 * JSON entries of the log in row order, waiting ones first and then sent ones; open reads it
	 * to build photo galleries.
	 */
	private final List<JSONObject> items = new ArrayList<>();

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		id = getIntent().getStringExtra(Sync.EXTRA_ID);
		summary = getIntent().getBooleanExtra(Sync.EXTRA_SUMMARY, false);

		LinearLayout root = Ui.column(this);
		root.setBackgroundColor(Ui.color(this, R.color.pm_bg));

		LinearLayout bar = Ui.row(this);
		int pad = Ui.dp(this, 8);
		bar.setPadding(pad, Ui.dp(this, 2), pad, Ui.dp(this, 2));
		Ui.bar(this, bar);
		ImageButton back = new ImageButton(this);
		back.setImageResource(R.drawable.ic_back);
		back.setBackground(null);
		back.setColorFilter(Ui.color(this, R.color.pm_fg));
		int s = Ui.dp(this, 48);
		back.setLayoutParams(new LinearLayout.LayoutParams(s, s));
		back.setOnClickListener(v -> finish());
		bar.addView(back);
		LinearLayout titles = Ui.column(this);
		titles.setPadding(Ui.dp(this, 8), 0, 0, 0);
		TextView title = Ui.body(this, Ui.text("phone.files.sync"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titles.addView(title, Ui.fill());
		// Initial folder label from the current snapshot; draw sets it again each time it runs.
		Sync.Pair p0 = id == null ? null : Sync.pair(id);
		folderLine = Ui.muted(this, p0 == null ? "" : Sync.fromLabel(p0.from));
		folderLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		folderLine.setSingleLine(true);
		folderLine.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		titles.addView(folderLine, Ui.fill());
		bar.addView(titles, Ui.grow());
		root.addView(bar, Ui.fill());
		root.addView(Ui.line(this));

		top = Ui.column(this);
		ScrollView scroll = new ScrollView(this);
		list = Ui.column(this);
		scroll.addView(list);

		// In summary mode the scroll holds the key/value rows.
		// Otherwise the status card is pinned to the top and only the log scrolls.
		if (summary) {
			// A height of 0 with weight 1 lets the scroll take all the height left between the top
			// bar and the action bar.
			root.addView(scroll, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		} else {
			top.setBackgroundColor(Ui.color(this, R.color.pm_sunken));
			root.addView(top, Ui.fill());
			root.addView(Ui.line(this));
			logHeader = Ui.muted(this, Ui.text("phone.sync.sent_log"));
			logHeader.setPadding(Ui.dp(this, 16), Ui.dp(this, 12),
					Ui.dp(this, 16), Ui.dp(this, 6));
			root.addView(logHeader, Ui.fill());
			root.addView(scroll, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}

		// The action bar is added last so it sits at the bottom below the scroll in both modes.
		root.addView(Ui.line(this));
		acts = Ui.row(this);
		acts.setBackgroundColor(Ui.color(this, R.color.pm_bar));
		root.addView(acts, Ui.fill());

		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unlisten in onPause, so redraws only happen while the page is in front.
		Sync.listen(redraw);
		// Force the log to reload on this draw.
		listKey = null;
		// Repaint at once to pick up anything that changed while the page was paused.
		draw();
	}

	@Override
	protected void onPause() {
		Sync.unlisten(redraw);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the executor, which may interrupt a fetch in flight; the UI callback also checks
		// isDestroyed before touching views.
		listWork.shutdownNow();
		super.onDestroy();
	}

	/** Repaint the page from the current snapshot of the pair; closes it when the pair is gone. */
	private void draw() {
		Sync.Pair p = id == null ? null : Sync.pair(id);
		// A null id or a pair that no longer exists closes the page instead of drawing it.
		if (p == null) { finish(); return; }
		Engine eng = EngineService.engine();
		folderLine.setText(Sync.fromLabel(p.from));
		drawActs(p, eng);
		// Summary mode has no log, so it returns before the signature check.
		if (summary) { drawSummary(p, eng); return; }
		drawTop(p, eng);
		// Reload the log only when the pair's state or progress changed.
		String sig = p.state + "|" + p.done + "|" + p.left + "|" + p.lastOk + "|" + p.paused;
		// An unchanged signature skips the fetch; when done goes from 3 to 4 while sending, the
		// signature changes and the log reloads.
		if (!sig.equals(listKey)) { listKey = sig; loadList(); }
	}

	private void drawTop(Sync.Pair p, Engine eng) {
		top.removeAllViews();
		// Failed state counts as halted here too, and a halted pair tints the card with the bad
		// color at alpha 0x22 of 0xFF.
		boolean halted = Sync.halted(p) || "failed".equals(p.state);
		// Low room is only shown as the state while running fine.
		boolean low = p.low && !p.paused && "ok".equals(p.state);
		top.setBackgroundColor(halted
				? ColorUtils.setAlphaComponent(Ui.color(this, R.color.pm_bad), 0x22)
				: Ui.color(this, R.color.pm_sunken));

		LinearLayout row = Ui.row(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
		row.setMinimumHeight(Ui.dp(this, 48));
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24));
		ip.setMarginEnd(Ui.dp(this, 12));
		row.addView(Sync.icon(this, p), ip);

		LinearLayout col = Ui.column(this);
		LinearLayout st = Ui.row(this);
		st.setGravity(Gravity.CENTER_VERTICAL);
		// Paused takes priority over low room, and low room takes priority over the plain state
		// word.
		TextView head = Ui.body(this,
				p.paused ? Ui.text("phone.sync.paused")
				: low ? Ui.text("phone.sync.low", "room", ExplorerPane.bytes(p.room))
				: Sync.word(p));
		head.setTextColor(Ui.color(this, halted ? R.color.pm_bad
				: low ? R.color.pm_warn : R.color.pm_fg));
		// A long reason is allowed two lines, then it is cut off cleanly.
		head.setMaxLines(Sync.halted(p) ? 2 : 1);
		head.setEllipsize(TextUtils.TruncateAt.END);
		st.addView(head, Ui.grow());
		// The room left rides beside the state, unless the state already is about room or a halt.
		if (p.farTotal > 0 && !low && !Sync.halted(p)) {
			TextView room = Ui.muted(this,
					Ui.text("phone.sync.room_left", "room", ExplorerPane.bytes(p.room)));
			room.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			room.setSingleLine(true);
			LinearLayout.LayoutParams rp = Ui.wrap();
			rp.setMarginStart(Ui.dp(this, 8));
			st.addView(room, rp);
		}
		col.addView(st, Ui.fill());
		TextView to = Ui.muted(this, "→ " + Sync.toLabel(eng, p));
		to.setSingleLine(true);
		to.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		col.addView(to, Ui.fill());
		row.addView(col, Ui.grow());
		row.addView(changeLink(p), Ui.wrap());
		top.addView(row, Ui.fill());

		// The bar only appears while sending with a known total; its max is total and its progress
		// is done, so 3 of 7 files fills it to three sevenths.
		if ("sending".equals(p.state) && p.total > 0) {
			ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			bar.setMax(p.total);
			bar.setProgress(p.done);
			LinearLayout.LayoutParams lp = Ui.fill();
			lp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 8));
			top.addView(bar, lp);
		}
	}

	/** Link that lets the user pick a new destination for this sync. */
	private TextView changeLink(Sync.Pair p) {
		// Built fresh on every draw, so the click handler holds the pair snapshot from that draw.
		TextView t = Ui.body(this, Ui.text("phone.sync.move"));
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		t.setTextColor(Ui.color(this, R.color.pm_accent));
		t.setGravity(Gravity.CENTER);
		t.setMinHeight(Ui.dp(this, 48));
		t.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
		t.setBackgroundResource(rippleBg());
		t.setOnClickListener(v -> pickNewDest(p));
		return t;
	}

	private void drawSummary(Sync.Pair p, Engine eng) {
		list.removeAllViews();
		// Same halted rule as in drawTop, here used only to color the state word.
		boolean halted = Sync.halted(p) || "failed".equals(p.state);

		LinearLayout st = kvRow(Ui.text("phone.sync.k_state"));
		LinearLayout sv = Ui.row(this);
		sv.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22));
		ip.setMarginEnd(Ui.dp(this, 8));
		sv.addView(Sync.icon(this, p), ip);
		// Paused replaces the state word, as it does in the live card.
		TextView word = Ui.body(this, p.paused ? Ui.text("phone.sync.paused") : Sync.word(p));
		word.setTextColor(Ui.color(this, halted ? R.color.pm_bad : R.color.pm_fg));
		sv.addView(word, Ui.grow());
		st.addView(sv, Ui.grow());
		addKv(st);

		LinearLayout fr = kvRow(Ui.text("phone.sync.from"));
		fr.addView(Ui.body(this, Ui.text("phone.sync.this_phone") + " · " + Sync.fromLabel(p.from)), Ui.grow());
		addKv(fr);

		LinearLayout to = kvRow(Ui.text("phone.sync.to"));
		to.addView(Ui.body(this, Sync.toLabel(eng, p)), Ui.grow());
		to.addView(changeLink(p), Ui.wrap());
		addKv(to);

		// The room row needs a known far total; it shows room left over that total and turns the
		// warning color when the pair reports low room.
		if (p.farTotal > 0) {
			LinearLayout rm = kvRow(Ui.text("phone.sync.k_room"));
			TextView v = Ui.body(this, Ui.text("phone.sync.room_left", "room",
					ExplorerPane.bytes(p.room)) + " / " + ExplorerPane.bytes(p.farTotal));
			if (p.low) v.setTextColor(Ui.color(this, R.color.pm_warn));
			rm.addView(v, Ui.grow());
			addKv(rm);
		}
		// Only when it means something: an idle, healthy sync needs no date.
		if (!"ok".equals(p.state) || p.paused) {
			LinearLayout lst = kvRow(Ui.text("phone.sync.k_last"));
			// A lastOk of 0 or less shows a dash in place of a date.
			lst.addView(Ui.body(this, p.lastOk > 0 ? Sync.when(p.lastOk) : "—"), Ui.grow());
			addKv(lst);
		}
	}
	/**
	 * Starts a row with a fixed 96dp key column so values line up across rows; the caller adds the
	 * value views and then passes the row to addKv.
	 */
	private LinearLayout kvRow(String key) {
		LinearLayout r = Ui.row(this);
		r.setGravity(Gravity.CENTER_VERTICAL);
		r.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));
		r.setMinimumHeight(Ui.dp(this, 48));
		TextView k = Ui.muted(this, key);
		r.addView(k, new LinearLayout.LayoutParams(Ui.dp(this, 96),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return r;
	}

	/**
	 * Appends the row to list with a divider after it.
	 */
	private void addKv(LinearLayout r) {
		list.addView(r, Ui.fill());
		list.addView(Ui.line(this));
	}

	private void drawActs(Sync.Pair p, Engine eng) {
		acts.removeAllViews();
		// Send now is offered only while the pair waits for Wi-Fi and an engine exists.
		if ("wait-wifi".equals(p.state) && eng != null) {
			acts.addView(act(R.drawable.ic_act_send, Ui.text("phone.sync.send_now"),
					v -> eng.syncSendNow(p.id)), Ui.grow());
		}
		acts.addView(act(p.paused ? R.drawable.ic_act_play : R.drawable.ic_act_pause,
				Ui.text(p.paused ? "phone.sync.resume" : "phone.sync.pause"),
				v -> Work.run(this, () -> eng.syncPause(p.id, !p.paused), e -> draw())), Ui.grow());
		acts.addView(act(R.drawable.ic_act_folder, Ui.text("phone.sync.open_dest"),
				v -> openDest(p)), Ui.grow());
		acts.addView(act(R.drawable.ic_reload, Ui.text("phone.sync.resync"),
				v -> Sync.askResync(this, p.id, this::draw)), Ui.grow());
		TextView off = act(R.drawable.ic_act_off, Ui.text("phone.sync.off"),
				v -> Sync.askOff(this, p.id, this::finish));
		off.setCompoundDrawableTintList(ColorStateList.valueOf(Ui.color(this, R.color.pm_warn)));
		acts.addView(off, Ui.grow());
	}

	/**
	 * Fill the log in the background. A request that arrives while one is
	 * running is remembered and run once the current one is done.
	 */
	private void loadList() {
		// A request that arrives during a fetch only sets dirty and returns.
		if (loading) { dirty = true; return; }
		Sync.Pair p = Sync.pair(id);
		Engine eng = EngineService.engine();
		// With no pair or no engine nothing is fetched and loading stays false.
		if (p == null || eng == null) return;
		loading = true;
		listWork.execute(() -> {
			String json = null;
			// Any exception leaves json null, so the rows already shown stay as they are.
			try { json = eng.syncRecent(id, shown, false); } catch (Exception e) { }
			final String out = json;
			runOnUiThread(() -> {
				// A result that arrives after the page is closing is dropped without touching
				// views.
				if (isFinishing() || isDestroyed()) return;
				loading = false;
				if (out != null) fill(out);
				// Runs one more fetch, which reads shown and the pair again at that time.
				if (dirty) { dirty = false; loadList(); }
			});
		});
	}

	private void fill(String json) {
		// Clears rows and items together so that items keeps the same order as the rows on screen.
		list.removeAllViews();
		items.clear();
		try {
			JSONObject r = new JSONObject(json);
			JSONArray wait = r.optJSONArray("wait");
			JSONArray sent = r.optJSONArray("sent");
			int nw = wait == null ? 0 : wait.length();
			int ns = sent == null ? 0 : sent.length();
			// Waiting entries come first and are dimmed by row; sent entries follow.
			for (int i = 0; i < nw; i++) { items.add(wait.getJSONObject(i)); list.addView(row(wait.getJSONObject(i), true), Ui.fill()); }
			for (int i = 0; i < ns; i++) { items.add(sent.getJSONObject(i)); list.addView(row(sent.getJSONObject(i), false), Ui.fill()); }
			// A footer to fetch the next stretch, only while more exists.
			if (ns < r.optInt("count")) {
				TextView more = Ui.body(this, Ui.text("phone.sync.more"));
				more.setTextColor(Ui.color(this, R.color.pm_accent));
				more.setGravity(Gravity.CENTER);
				more.setMinHeight(Ui.dp(this, 48));
				more.setBackgroundResource(rippleBg());
				// The whole log is requested again with a larger count rather than appending, so
				// 20 shown out of a count of 35 becomes a request for 40.
				more.setOnClickListener(v -> { shown += PAGE; loadList(); });
				list.addView(more, Ui.fill());
			}
			// The empty note shows only when both arrays are missing or empty.
			if (nw + ns == 0) {
				TextView empty = Ui.muted(this, Ui.text("phone.files.empty"));
				empty.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
				list.addView(empty, Ui.fill());
			}
		} catch (Exception e) { }
	}

	private View row(JSONObject it, boolean waiting) {
		LinearLayout r = Ui.row(this);
		r.setGravity(Gravity.CENTER_VERTICAL);
		r.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
		// Waiting rows are faded to 45% opacity.
		if (waiting) r.setAlpha(0.45f);
		int th = Ui.dp(this, 44);
		ImageView t = new ImageView(this);
		t.setScaleType(ImageView.ScaleType.CENTER_CROP);
		t.setBackgroundColor(Ui.color(this, R.color.pm_card));
		r.addView(t, new LinearLayout.LayoutParams(th, th));
		Sync.Pair p = Sync.pair(id);
		// The thumbnail comes from the phone when the file is there, when no pair exists, or when
		// there is no far path; otherwise it is fetched from the other device by far path, size
		// and mtime.
		if (onPhone(it) || p == null || it.optString("far").isEmpty())
			Thumbs.load(it.optString("src"), t, th);
		else
			Thumbs.loadRemote(p.dev, it.optString("far"), it.optLong("size"),
					it.optLong("mtime"), t, th);

		LinearLayout col = Ui.column(this);
		col.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
		TextView n = Ui.body(this, it.optString("name"));
		n.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		n.setSingleLine(true);
		n.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		col.addView(n, Ui.fill());
		// Removed off this phone but still on the other: say so.
		if (!waiting && !onPhone(it) && !it.optString("far").isEmpty()) {
			TextView gone = Ui.muted(this, Ui.text("phone.sync.gone_here"));
			gone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			gone.setSingleLine(true);
			col.addView(gone, Ui.fill());
		}
		r.addView(col, Ui.grow());
		// Waiting rows show a waiting label; sent rows show a time derived from the entry's mtime.
		r.addView(Ui.muted(this, waiting ? Ui.text("phone.sync.waiting") : Sync.when(it.optLong("mtime"))),
				Ui.wrap());
		r.setBackgroundResource(rippleBg());
		r.setOnClickListener(v -> open(it));
		return r;
	}

	/**
	 * True only for a non-empty src that does not start with /saf/ and names an existing regular
	 * file, so a /saf/ path counts as not on the phone even if a file exists there.
	 */
	private static boolean onPhone(JSONObject it) {
		String src = it.optString("src");
		return !src.isEmpty() && !src.startsWith("/saf/") && new File(src).isFile();
	}

	/**
	 * Open what this row points at, from wherever it actually lives. Images
	 * open in the photo viewer; other files open in a viewer app when on the
	 * phone, or jump to the destination folder when only on the other device.
	 */
	private void open(JSONObject it) {
		Sync.Pair p = Sync.pair(id);
		if (p == null) return;
		boolean local = onPhone(it);
		boolean photo = Thumbs.image(it.optString("name"));
		// Photo detection goes by name only, through Thumbs.image.
		if (!photo) {
			if (local) {
				android.net.Uri uri = uriOf(new File(it.optString("src")));
				// A null URI means FileProvider would not map the path, and then the tap does
				// nothing.
				if (uri != null)
					try {
						// The MIME type comes from the content resolver, and the read grant lets
						// the viewer app open the provider URI.
						startActivity(new Intent(Intent.ACTION_VIEW)
								.setDataAndType(uri, getContentResolver().getType(uri))
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, Ui.text("phone.files.no_viewer"), Toast.LENGTH_SHORT).show();
					}
			} else if (!it.optString("far").isEmpty()) {
				// A file that is only on the other device opens its destination folder rather than
				// the file itself.
				openDest(p);
			}
			return;
		}
		// A photo: the item has to live where you are looking, otherwise there
		// is an offline message rather than a viewer that shows nothing.
		if (!local && it.optString("far").isEmpty()) return;
		if (!local && "offline".equals(p.state)) {
			Toast.makeText(this, net.melladex.android.Ui.text("phone.photo.far_off"), Toast.LENGTH_SHORT).show();
			return;
		}
		// Collect only images that live on the same side as the tapped one.
		List<String> names = new ArrayList<>();
		List<Uri> localUris = new ArrayList<>();
		List<String> remoteFars = new ArrayList<>();
		// Index of the tapped photo within names, passed to the viewer as its starting page.
		int start = 0;
		for (JSONObject x : items) {
			if (!Thumbs.image(x.optString("name"))) continue;
			boolean xOnPhone = onPhone(x);
			// Photos on the other side from the tapped one are left out, so one gallery never
			// mixes phone and remote files.
			if (xOnPhone != local) continue;
			if (local) {
				Uri u = uriOf(new File(x.optString("src")));
				if (u == null) continue;
				localUris.add(u);
			} else {
				if (x.optString("far").isEmpty()) continue;
				remoteFars.add(x.optString("far"));
			}
			// Compared by reference, since each row holds the same object that is stored in items;
			// with a.jpg, b.txt, c.jpg and a tap on c.jpg, names is a.jpg, c.jpg and start is 1.
			if (x == it) start = names.size();
			names.add(x.optString("name"));
		}
		// Nothing opens if no photo on the tapped side qualified.
		if (names.isEmpty()) return;
		if (local)
			PhotoActivity.openLocal(this, names, localUris, start);
		else
			PhotoActivity.openRemote(this, p.dev, names, remoteFars, start);
	}

	/**
	 * The authority is the package name plus .files; a file outside the provider's configured
	 * paths throws IllegalArgumentException, which becomes null for callers to skip.
	 */
	private android.net.Uri uriOf(File f) {
		try {
			return FileProvider.getUriForFile(this, getPackageName() + ".files", f);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Opens the explorer on the pair's device, starting at its destination path.
	 */
	private void openDest(Sync.Pair p) {
		startActivity(new Intent(this, ExplorerActivity.class)
				.putExtra("device", p.dev)
				.putExtra("name", Sync.devName(EngineService.engine(), p.dev))
				.putExtra("start", p.to));
	}

	/** Pick a new destination and keep everything else about this sync as is. */
	private void pickNewDest(Sync.Pair p) {
		startActivity(new Intent(this, ExplorerActivity.class)
				.putExtra("device", p.dev)
				.putExtra("name", Sync.devName(EngineService.engine(), p.dev))
				.putExtra("start", p.to)
				.putExtra("only_start", true)
				.putExtra("sync_move", p.id));
	}

	/**
	 * Builds a bar button with its icon above a label of up to two lines, tinted in the foreground
	 * color and at least 48dp tall.
	 */
	private TextView act(int icon, String label, View.OnClickListener click) {
		TextView t = Ui.body(this, label);
		t.setGravity(Gravity.CENTER);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		t.setMaxLines(2);
		t.setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0);
		t.setCompoundDrawableTintList(ColorStateList.valueOf(Ui.color(this, R.color.pm_fg)));
		t.setCompoundDrawablePadding(Ui.dp(this, 4));
		int vpad = Ui.dp(this, 10);
		t.setPadding(Ui.dp(this, 2), vpad, Ui.dp(this, 2), vpad);
		t.setMinHeight(Ui.dp(this, 48));
		t.setBackgroundResource(rippleBg());
		t.setOnClickListener(click);
		return t;
	}

	/**
	 * Resolves the theme's selectableItemBackground to a resource id so rows and buttons get the
	 * platform touch feedback.
	 */
	private int rippleBg() {
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
		return tv.resourceId;
	}
}
