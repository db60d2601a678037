/*
 * Builds and runs a file browser for this phone or for a remote peer, reached through the engine's
 * files calls, and keeps the whole view tree under one root view that hosts embed. Navigation
 * state is shared by start, read, showRoots and showDrives: the current folder, a Back stack and a
 * request counter. Each async answer is dropped unless it matches the latest request. A long press
 * starts a selection that can be copied, moved, shared, synced, renamed or deleted. Copy, move and
 * sync switch the pane into a destination picker, which can hop between devices and later restore
 * where it began. resume and pause attach and detach the sync listener, the folder watch and, when
 * owned, the engine watcher, whose changed() call retries a stalled first read once a peer's
 * tunnel comes up.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

import net.melladex.mobile.Engine;
import net.melladex.mobile.FolderWatch;
import net.melladex.mobile.Progress;
import net.melladex.mobile.TransferProgress;
import net.melladex.mobile.Watcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
	File manager as a body: titlebar, optional sync band, column head, list,
	selection bar, path line, action bar. Hosts embed its root view.
*/
final class ExplorerPane extends ContextWrapper implements Watcher {
	/**
	 * Extra keys read from the args intent by the constructor. The device extra is required:
	 * without it the constructor runs leave and returns before building any view.
	 */
	static final String EXTRA_DEVICE = "device";
	static final String EXTRA_NAME = "name";
	static final String EXTRA_START = "start";
	static final String EXTRA_ONLY_START = "only_start";
	static final String EXTRA_SYNC_MOVE = "sync_move";
	/**
	 * Device id for this phone. It is passed to the engine like any peer id, but it also switches
	 * the pane to phone roots, content URIs and the sync features.
	 */
	static final String LOCAL = "local";

	/** Icon tile of a listing row. */
	private static final int ICON_DP = 36;

	private static final String TAG = "MELLADEX";
	/**
	 * Place value of a root row that asks for all-files access. Tapping it calls Ui.askAllFiles,
	 * and pickable excludes it, so it can never be selected.
	 */
	private static final String GRANT = "grant:all-files";
	/**
	 * Preference keys that keep the chosen sort column and direction. colWord writes them; the
	 * constructor reads them, with name ascending as the default.
	 */
	private static final String KEY_SORT = "files_sort";
	private static final String KEY_SORT_DESC = "files_sort_desc";
	/** Request code of the folder picker. */
	private static final int PICK_TREE = 41;
	/** Width of the size column. */
	private static final int SIZE_DP = 58;
	/** Width of the date column. */
	private static final int DATE_DP = 58;
	/** The check column, shown only while selecting or in the carried items' folder. */
	private static final int CHECK_DP = 30;
	/** A typical camera file name; the name/ext header is at least this wide. */
	private static final String CAMERA_NAME = "20261021_125645.jpg";
	/** The spinner shows only when a read takes longer than this. */
	private static final long LOADING_AFTER_MS = 300;

	/**
	 * Answers sent to the engine when a name clashes. They are index-matched with CLASH_KEYS,
	 * which give the button labels. askClash lays out the first four in pairs and puts the last,
	 * cancel, on its own row.
	 */
	private static final String[] CLASH_WORDS = {"overwrite", "overwrite-all", "skip", "skip-all", "cancel"};
	private static final String[] CLASH_KEYS = {
		"phone.files.overwrite",
		"phone.files.overwrite_all",
		"phone.files.skip",
		"phone.files.skip_all",
		"phone.device.rename_cancel",
	};
	private final Activity host;
	private final Intent args;
	private final Runnable leave;
	/**
	 * When true, resume registers this pane as the engine's watcher and pause clears it, so the
	 * pane's changed() callback is hooked up only by the owning pane.
	 */
	private final boolean ownsWatch;
	private String device;
	private String name;
	/**
	 * A folder to open once the device's top level is known. The constructor and restore set it,
	 * and it is cleared as soon as it is used, so a later start lists the top level again.
	 */
	private String startAt = "";
	/**
	 * When true, a local start folder opens with no roots marker beneath it on the Back stack, so
	 * Back from it returns false instead of showing the roots.
	 */
	private boolean onlyStart;

	// Navigation.
	private String here = "";
	/**
	 * Back stack of folder paths. An empty-string entry stands for the roots or drives list, and
	 * back() shows that list when it pops one.
	 */
	private final ArrayDeque<String> back = new ArrayDeque<>();
	/**
	 * Request counter. Each read, start, showRoots and showDrives bumps it, and a worker answer
	 * whose captured number differs is ignored, so a slow reply cannot overwrite a newer screen.
	 */
	private int asked;
	/**
	 * Main-thread handler. changed() and the folder-watch callback post through it, so their view
	 * work runs on the main thread whichever thread calls them.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());

	// Views.
	private final Rows rows = new Rows();
	private View rootView;
	private LinearLayout normalBar, selectBar, cols;
	private TextView selectTitle;
	private TextView actCopy, actMove, actShare, actSync, actRename, actDelete;
	private LinearLayout acts;
	private LinearLayout colsBox;
	private TextView colName, colExt, colDate, colSize;
	private String sortKey;
	private boolean sortDesc;
	/**
	 * Names that were picked when the destination picker opened. They are kept so they can be
	 * ticked in their own folder and re-selected on cancel; carriedAt is that folder.
	 */
	private final Set<String> carried = new LinkedHashSet<>();
	private String carriedAt = "";
	private View destFoot;
	private FrameLayout destDot;
	private FrameLayout tabsSlot;
	private ImageButton diagMark;
	private TextView note, path;
	private ProgressBar spinner;
	private TextView headWord;
	private FrameLayout dotSlot;
	private TextView clip;
	private View clipRule;
	private LinearLayout destHead;
	private TextView destTitle;
	private TextView title, chip;
	private View headBox;
	private MaterialButton goText, folderText, cancelText;
	private boolean selecting;
	private FolderWatch folderWatch;
	/**
	 * reading is true while an fs.list or fs.places call is out. stuck marks a failure before any
	 * successful read, so tunnel-up, resume or reopening the device retries. waitingEngine marks a
	 * start made before the engine existed. wasUp is the tunnel state seen at the last change.
	 */
	private boolean reading, stuck, waitingEngine, wasUp;
	/**
	 * The pairKey that the current root rows were built from. syncHeard compares it with a fresh
	 * key to decide whether the local roots must be rebuilt.
	 */
	private String rootPairs = "";
	/**
	 * Runs on sync news between resume and pause. It repaints the band without counting as
	 * navigation, then either rebuilds the local roots (when the set of sources changed) or just
	 * redraws rows, so pair marks and waiting labels refresh.
	 */
	private final Runnable syncHeard = () -> {
		if (rows == null) return;
		paintBand(false);
		// A sync pair added or removed changes the local roots.
		if (LOCAL.equals(device) && here.isEmpty() && !pairKey().equals(rootPairs))
			rows.set(rootRows());
		else rows.notifyDataSetChanged();
	};
	/**
	 * Set by the first successful listing on the current device and cleared by goTo. stuck is
	 * raised only while this is false, and resume re-reads the folder only once it is true.
	 */
	private boolean readOnce;
	private boolean move;
	private boolean syncDest;
	/**
	 * Real paths of files the band's pair has not sent yet, filled by askUnsent. colRow shows
	 * waiting for a local file whose real path is in this set.
	 */
	private Set<String> unsent = new HashSet<>();
	/**
	 * The pair state that the last unsent ask was made for. paintBand asks again only when this
	 * key changes, or on navigation.
	 */
	private String unsentKey = "";
	/**
	 * unsentAsking marks an ask in flight. unsentAgain records that another ask arrived meanwhile,
	 * so the pending answer is dropped and a fresh ask is made.
	 */
	private boolean unsentAsking, unsentAgain;
	/**
	 * Id of a sync pair whose far end is being moved, taken from EXTRA_SYNC_MOVE. While it is set,
	 * Go calls Sync.askMove and cancelling runs leave.
	 */
	private String moveId;
	// The carried selection: its device and paths.
	private String from, paths;
	/**
	 * Where the picker was entered from, restored on cancel. It stays null for a pair move.
	 */
	private Frame origin;
	/**
	 * Frames of devices left while picking a destination. Back pops them before it closes the
	 * picker.
	 */
	private final ArrayDeque<Frame> away = new ArrayDeque<>();

	/**
	 * Disables a text action and fades it to 38% opacity. ableGo uses the same alpha for a
	 * disabled Go button.
	 */
	private void dim(TextView view, boolean on) {
		view.setEnabled(on);
		view.setAlpha(on ? 1f : 0.38f);
	}

	/**
	 * showLoading posts this with a delay and show removes it, so a quick answer never flashes the
	 * spinner.
	 */
	private final Runnable loadingLater = () -> spinner.setVisibility(View.VISIBLE);

	/**
	 * Reads the args, builds the view tree from top to bottom, enters pair-move mode if asked,
	 * then starts the first read. When the device is null it runs leave and returns early, so
	 * root() then returns null.
	 */
	ExplorerPane(Activity host, Intent args, Runnable leave, boolean ownsWatch) {
		super(host);
		this.host = host;
		this.args = args;
		this.leave = leave;
		this.ownsWatch = ownsWatch;
		device = args.getStringExtra(EXTRA_DEVICE);
		name = args.getStringExtra(EXTRA_NAME);
		if (device == null) {
			leave.run();
			return;
		}
		if (name == null) name = "";
		startAt = args.getStringExtra(EXTRA_START);
		if (startAt == null) startAt = "";
		onlyStart = args.getBooleanExtra(EXTRA_ONLY_START, false);

		LinearLayout root = Ui.column(this);
		root.setBackgroundColor(Ui.color(this, R.color.pm_bg));

		// Titlebar: back, device switcher, diagnostics, tabs.
		LinearLayout bar = Ui.row(this);
		int side = Ui.dp(this, 8);
		bar.setPadding(side, Ui.dp(this, 2), side, Ui.dp(this, 2));
		Ui.bar(this, bar);
		int tile = Ui.dp(this, 48);
		ImageButton backButton = new ImageButton(this);
		backButton.setImageResource(R.drawable.ic_back);
		backButton.setBackground(null);
		backButton.setColorFilter(Ui.color(this, R.color.pm_fg));
		backButton.setLayoutParams(new LinearLayout.LayoutParams(tile, tile));
		backButton.setOnClickListener(v -> leave.run());
		bar.addView(backButton);
		dotSlot = new FrameLayout(this);
		LinearLayout.LayoutParams dot = Ui.wrap();
		dot.setMarginStart(Ui.dp(this, 8));
		// The trailing arrow marks the title as the device switcher. drawDot, goTo and restore
		// rewrite it in the same form.
		title = Ui.body(this, name + "  " + "▾");
		title.setTextSize(18);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setPadding(Ui.dp(this, 8), 0, 0, 0);
		LinearLayout titleBox = Ui.row(this);
		titleBox.setGravity(Gravity.CENTER_VERTICAL);
		titleBox.setMinimumHeight(Ui.dp(this, 48));
		titleBox.addView(dotSlot, dot);
		LinearLayout right = Ui.column(this);
		right.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		title.setPadding(0, 0, 0, 0);
		right.addView(title, Ui.wrap());
		headWord = Ui.muted(this, "");
		headWord.setSingleLine(true);
		right.addView(headWord, Ui.wrap());
		titleBox.addView(right, Ui.grow());
		// Tapping anywhere in the title area drops the device switcher below it.
		titleBox.setOnClickListener(v -> pickDevice());
		headBox = titleBox;
		bar.addView(titleBox, Ui.grow());
		tabsSlot = new FrameLayout(this);
		// The diagnostics button gets a supplier that reads the device field when called: a star
		// for this phone, the peer id otherwise. It therefore follows device switches.
		bar.addView(diagMark = DiagActivity.button(host, () -> LOCAL.equals(device) ? "*" : device));
		bar.addView(tabsSlot, Ui.wrap());
		normalBar = bar;
		root.addView(bar, Ui.fill());
		// The normal bar, destination header and selection bar are stacked here. paintSelection
		// shows exactly one of them.
		root.addView(destHead(tile), Ui.fill());
		root.addView(selectBar(tile), Ui.fill());
		root.addView(Ui.line(this));

		// The clip line names what is being carried. paintSelection shows it and its rule only in
		// the destination picker. It is ellipsized in the middle so both ends of the label stay
		// visible.
		clip = Ui.body(this, "");
		clip.setSingleLine(true);
		clip.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		int edge = Ui.dp(this, 16);
		clip.setPadding(edge, Ui.dp(this, 10), edge, Ui.dp(this, 10));
		root.addView(clip, Ui.fill());
		root.addView(clipRule = Ui.line(this));

		// Path line; it lives in the footer.
		path = Ui.muted(this, "");
		path.setSingleLine(true);
		// Ellipsized at the start, so the deepest folder names stay visible on long paths.
		path.setEllipsize(TextUtils.TruncateAt.START);
		int pad = Ui.dp(this, 16);
		path.setPadding(pad, Ui.dp(this, 10), pad, Ui.dp(this, 10));
		// The note sits above the list and holds the empty-folder text, errors and the
		// engine-starting message. show() hides it when given an empty string.
		note = Ui.muted(this, "");
		note.setPadding(pad, pad, pad, pad);
		note.setVisibility(View.GONE);
		root.addView(note, Ui.fill());

		// The sort settings must be loaded before colsHead runs, because its paintCols marks the
		// active column.
		sortKey = Ui.prefs(this).getString(KEY_SORT, "name");
		sortDesc = Ui.prefs(this).getBoolean(KEY_SORT_DESC, false);
		root.addView(syncBand(), Ui.fill());
		root.addView(colsHead(), Ui.fill());

		ListView list = new ListView(this);
		list.setAdapter(rows);
		// Reattaching the list redraws its rows, so any state that changed while it was detached
		// shows up.
		list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View v) { rows.notifyDataSetChanged(); }
			@Override public void onViewDetachedFromWindow(View v) {}
		});
		list.setDivider(null);
		// Tap dispatch, in priority order. The up row goes up unless selecting. While selecting, a
		// pickable row toggles. Then come the add row, the all-files row, and a root row, which
		// pushes the roots marker before opening. Next a folder, then a file. The empty branches
		// swallow taps on carried items in their own folder, and files open only outside the
		// destination picker.
		list.setOnItemClickListener((p, v, pos, id) -> {
			Entry e = rows.items.get(pos);
			if (e.up) {
				if (!selecting) up();
			} else if (selecting) {
				if (pickable(e)) toggle(e.name);
			} else if (e.add) addFolder();
			else if (GRANT.equals(e.place)) Ui.askAllFiles(host);
			else if (e.place != null && carrying() && carried.contains(e.name));
			else if (e.place != null) {back.push(""); read(e.place, "");}
			else if (carrying() && carried.contains(e.name));
			else if (e.dir) go(e.name, true);
			else if (from == null) open(e);
		});
		// Long-press starts a selection and checks the row.
		list.setOnItemLongClickListener((p, v, pos, id) -> {
			Entry e = rows.items.get(pos);
			if (e.up) return true;
			// In the destination picker no selection starts. The press is reported as handled only
			// for root and add rows.
			if (from != null) return e.place != null || e.add;
			if (!pickable(e)) return true;
			// The first long press clears any stale picks before selecting begins.
			if (!selecting) {selecting = true; picked.clear();}
			toggle(rows.items.get(pos).name);
			return true;
		});
		FrameLayout listBox = new FrameLayout(this);
		listBox.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		spinner = new ProgressBar(this);
		spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.color(this, R.color.pm_muted)));
		spinner.setVisibility(View.GONE);
		int size = Ui.dp(this, 64);
		FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
		listBox.addView(spinner, at);
		// Zero height with weight 1 lets the list take all the space left between the header and
		// the footer.
		root.addView(listBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(Ui.line(this));

		// Footer: path line, selection actions, destination buttons.
		LinearLayout foot = Ui.column(this);
		Ui.bar(this, foot);
		foot.addView(path, Ui.fill());
		foot.addView(actsBar(), Ui.fill());
		foot.addView(destFoot = destBar(), Ui.fill());
		root.addView(foot, Ui.fill());
		// Painted once here so the picker pieces, the selection pieces and the footer start hidden
		// or shown to match the initial state.
		paintSelection();

		rootView = root;
		// A pair move is entered before start, so the first listing already sees from set and
		// ableGo can judge Go.
		if ((moveId = args.getStringExtra(EXTRA_SYNC_MOVE)) != null) enterMove();
		start();
	}

	/** Opens as a destination picker for moving a sync pair's far end. */
	private void enterMove() {
		Sync.Pair pair = Sync.pair(moveId);
		if (pair == null) {
			leave.run();
			return;
		}
		from = LOCAL;
		paths = new JSONArray().put(pair.from).toString();
		move = false;
		syncDest = true;
		origin = null;
		away.clear();
		destTitle.setText(Ui.text("phone.sync.move_to"));
		goText.setText(Ui.text("phone.sync.move_here"));
		folderText.setText("＋ " + Ui.text("phone.files.new_folder"));
		cancelText.setText(Ui.text("phone.device.rename_cancel"));
		clip.setText("⟳ " + Sync.fromLabel(pair.from));
		chip.setText(name + "  " + "▾");
		paintSelection();
		ableGo();
	}

	/**
	 * The view hosts embed. It is null when the constructor returned early for a missing device.
	 */
	View root() {
		return rootView;
	}

	/**
	 * Replaces whatever sits in the titlebar's tab slot; null just empties the slot.
	 */
	void setTabs(View tabs) {
		tabsSlot.removeAllViews();
		if (tabs != null) tabsSlot.addView(tabs);
	}

	/** Told when the pane switches to another device. */
	private BiConsumer<String, String> onDevice;

	/**
	 * The listener gets the new device id and label after goTo or restore has started it.
	 */
	void setOnDevice(BiConsumer<String, String> listener) {
		onDevice = listener;
	}

	/**
	 * Detaches the sync listener and the folder watch, and clears the engine watcher only if this
	 * pane owns it. resume re-attaches all three.
	 */
	void pause() {
		Sync.unlisten(syncHeard);
		unarm();
		Engine engine = EngineService.engine();
		if (ownsWatch && engine != null) engine.watch(null);
	}

	/**
	 * Engine state change, posted to the main thread. It redraws the device dot and starts the
	 * pane if it was waiting for the engine. It retries a stalled first read only on the edge
	 * where the tunnel goes from down to up, so repeated changes while the tunnel stays up do not
	 * loop reads.
	 */
	@Override
	public void changed() {
		ui.post(() -> {
			drawDot();
			if (waitingEngine && EngineService.engine() != null) start();
			// A retry only when the tunnel has just come up after a failed first read.
			boolean up = !LOCAL.equals(device) && tunnelUp();
			if (stuck && up && !wasUp && !reading) {
				EngineService.note("ui| files retry: the tunnel came up after a failed first read device=" + device);
				start();
			}
			wasUp = up;
		});
	}

	/** Repaints the device dot and status word in both headers. */
	private void drawDot() {
		dotSlot.removeAllViews();
		destDot.removeAllViews();
		Engine engine = EngineService.engine();
		Model model = Model.read(engine);
		// For this phone the dot is blank. The title takes this device's own name from the model
		// when it is known, and the name field is updated too, so later chips and path lines use
		// it.
		if (LOCAL.equals(device)) {
			dotSlot.addView(new Dot(this, Dot.NONE, 0));
			destDot.addView(new Dot(this, Dot.NONE, 0));
			if (headWord != null) {
				Model.Device self = model == null ? null : model.self();
				if (self != null) title.setText((name = self.name) + "  " + "▾");
				headWord.setText(Ui.text("phone.list.this_device"));
			}
			return;
		}
		Model.Device peer = model == null ? null : model.find(device);
		// An unknown peer leaves both dot slots empty, since they were cleared above.
		if (peer == null) return;
		Dot dot = Dot.of(this, peer);
		dotSlot.addView(dot);
		destDot.addView(Dot.of(this, peer));
		if (headWord != null) {
			// Ui.peerWord gets a flag that is true only for the peer whose name equals
			// Model.exitDevice. An empty exit name never matches.
			String exit = Model.exitDevice(engine);
			headWord.setText(peer.online
				? Ui.peerWord(peer, !exit.isEmpty() && exit.equals(peer.name))
				: peer.statusLabel);
			// Online peers with the relay status get the relay colour; all others stay muted.
			headWord.setTextColor(Ui.color(this,
				peer.online && "relay".equals(peer.status) ? R.color.pm_relay : R.color.pm_muted));
		}
	}

	void tintDiag() {
		if (diagMark != null) DiagActivity.tint(host, diagMark);
	}

	/**
	 * Re-attaches listeners, then picks one refresh. A stalled first read is retried if the tunnel
	 * is up. Otherwise a real folder already shown is re-read, unless a selection is open or the
	 * peer is unreachable, in which case the old rows stay. Otherwise the local roots are rebuilt,
	 * so grants and sync sources are current.
	 */
	void resume() {
		Sync.listen(syncHeard);
		Engine engine = EngineService.engine();
		if (ownsWatch && engine != null) engine.watch(this);
		drawDot();
		if (stuck && !reading && tunnelUp()) {
			EngineService.note("ui| files retry on resume after a failed first read device=" + device);
			start();
		} else if (readOnce && !here.isEmpty() && !selecting) {
			boolean reachable = LOCAL.equals(device) || tunnelUp();
			if (reachable) {
				EngineService.note("ui| files resume re-reads device=" + device + " here=" + here);
				read(here, "");
			} else EngineService.note("ui| files resume keeps the old list (no tunnel) device=" + device + " here=" + here);
		} else if (LOCAL.equals(device) && here.isEmpty() && rows.items.size() > 0 && !reading) showRoots();
	}

	/** True when the peer's tunnel is up. */
	private boolean tunnelUp() {
		// A missing model or peer counts as down. Only the CONN dot kind counts as up.
		Model model = Model.read(EngineService.engine());
		Model.Device peer = model == null ? null : model.find(device);
		return peer != null && Dot.kindOf(peer) == Dot.CONN;
	}

	// Watches the shown remote folder, so a change there re-reads it.
	private void arm() {
		if (LOCAL.equals(device) || here.isEmpty()) {
			unarm();
			return;
		}
		// A live watch on the same device and folder is kept. Any other watch is stopped before a
		// new one starts, so at most one watch is held.
		if (folderWatch != null && folderWatch.is(device, here) && folderWatch.alive()) return;
		unarm();
		Engine engine = EngineService.engine();
		if (engine == null) return;
		// Device and folder are captured now, so farChanged can ignore a callback that arrives
		// after the pane has moved elsewhere.
		String dev = device, dir = here;
		try {
			folderWatch = engine.watchFolder(dev, dir, () ->
				ui.post(() -> farChanged(dev, dir)));
		} catch (Exception e) {
			// A watch that fails to start is only logged; the folder is then just not watched.
			Log.w(TAG, "ui| watch not started: " + e);
		}
	}

	private void unarm() {
		if (folderWatch != null) {
			folderWatch.stop();
			folderWatch = null;
		}
	}

	private void farChanged(String dev, String dir) {
		// Drops stale callbacks, and any that arrive while a read is running or a selection is
		// open, then refreshes the folder in place.
		if (!dev.equals(device) || !dir.equals(here) || reading || selecting) return;
		EngineService.note("ui| files far folder changed - re-reads device=" + device + " here=" + here);
		read(here, "");
	}

	/** Handles Back inside the pane; false when there is nothing left to go back to. */
	boolean back() {
		Log.i(TAG, "ui| files back here=" + here + " stack=" + back.size());
		if (selecting) {
			endSelection();
			return true;
		}
		if (back.isEmpty()) {
			// Devices visited while picking a destination come first.
			if (!away.isEmpty()) {
				restore(away.pop());
				return true;
			}
			// At the root, Back leaves the destination picker.
			if (from != null) {
				cancelDest();
				return true;
			}
			return false;
		}
		String dir = back.pop();
		if (dir.isEmpty()) {
			if (LOCAL.equals(device)) showRoots();
			else showDrives();
			return true;
		}
		read(dir, "");
		return true;
	}

	// ---- Navigation. ----

	private JSONArray folders = new JSONArray();
	private JSONArray mounts = new JSONArray();
	private String os = "";
	private String farHome = "";
	private boolean trash;

	/**
	 * Loads the current device's top level. Without an engine it shows the starting message and
	 * waits for changed(). For this phone the roots come from local state, then any start folder
	 * is read. For a peer it asks for fs.places on a worker, stores home, folders, mounts, os and
	 * trash, then shows the drives or reads the start folder.
	 */
	private void start() {
		Log.i(TAG, "ui| files start device=" + device);
		Engine engine = EngineService.engine();
		waitingEngine = engine == null;
		if (engine == null) {
			show(Ui.text("phone.status.starting"));
			return;
		}
		if (LOCAL.equals(device)) {
			os = "android";
			trash = false;
			showRoots();
			if (!startAt.isEmpty()) {
				if (!onlyStart) back.push("");
				read(startAt, "");
				startAt = "";
			}
			return;
		}
		showLoading();
		stuck = false;
		// The nav number captured here is compared when the answer returns; any newer navigation
		// makes this answer drop.
		int nav = ++asked;
		String[] result = {""};
		reading = true;
		Work.run(
			host,
			() -> result[0] = engine.files(device, "fs.places", "[]"),
			err -> {
				if (nav != asked) return;
				reading = false;
				if (err != null) {
					Log.w(TAG, "ui| fs.places failed: " + err);
					// Only a failure before any success counts as stuck, which lets a tunnel
					// coming up or resume retry it. A later failure only shows its message.
					stuck = !readOnce;
					show(String.valueOf(err.getMessage()));
					return;
				}
				String at = "";
				try {
					JSONObject shape = new JSONObject(result[0]);
					farHome = shape.optString("home");
					JSONArray list = shape.optJSONArray("folders");
					folders = list == null ? new JSONArray() : list;
					list = shape.optJSONArray("mounts");
					mounts = list == null ? new JSONArray() : list;
					os = shape.optString("os");
					trash = shape.optBoolean("trash");
					// startAt is consumed inside the try, so an unreadable reply leaves it in
					// place and the drives are shown instead.
					if (!startAt.isEmpty()) {
						at = startAt;
						startAt = "";
					}
				} catch (Exception e) {
					Log.w(TAG, "ui| places unreadable: " + e);
				}
				if (at.isEmpty()) showDrives();
				else read(at, "");
			}
		);
	}

	/** Done-report shown on the path line after a transfer. */
	private String done;

	/** Opens a child folder, remembering the current one for Back. */
	private void go(String dir, boolean remember) {
		done = null;
		if (remember && !here.isEmpty()) back.push(here);
		read(dir, here);
	}

	/** Lists a folder, relative to base when base is set. */
	private void read(String dir, String base) {
		Engine engine = EngineService.engine();
		if (engine == null) return;
		// Moving elsewhere clears the old rows at once; a refresh in place keeps them.
		boolean inPlace = base.isEmpty() && dir.equals(here);
		if (!inPlace) {
			rows.items.clear();
			rows.notifyDataSetChanged();
			// The path line is set ahead of the answer from a guessed join. For '..' nextPath
			// returns null, and the old text stays until paintPath writes the real path.
			String shown = nextPath(dir, base);
			if (shown != null) path.setText(shownPath(shown));
		}
		showLoading();
		int nav = ++asked;
		reading = true;
		String[] result = {""};
		// The engine gets a two-element array of folder and base. Its reply's path field becomes
		// the new here, so the engine resolves '..' and relative names.
		String payload = new JSONArray().put(dir).put(base).toString();
		Work.run(
			host,
			() -> result[0] = engine.files(device, "fs.list", payload),
			err -> {
				if (nav != asked) return;
				reading = false;
				if (err != null) {
					Log.w(TAG, "ui| fs.list failed: " + err);
					// Only a remote first read becomes stuck; a failed local read just shows the
					// error.
					stuck = !readOnce && !LOCAL.equals(device);
					show(String.valueOf(err.getMessage()));
					return;
				}
				try {
					JSONObject listing = new JSONObject(result[0]);
					here = listing.optString("path");
					readOnce = true;
					stuck = false;
					// ableGo runs right after here changes, so Go reflects the new folder.
					ableGo();
					List<Entry> shown = new ArrayList<>();
					shown.add(Entry.UP);
					JSONArray entries = listing.optJSONArray("entries");
					for (int i = 0; entries != null && i < entries.length(); i++) {
						JSONObject item = entries.optJSONObject(i);
						// Null items and entries flagged hidden are skipped.
						if (item == null || item.optBoolean("hidden")) continue;
						shown.add(new Entry(item));
					}
					shown.sort(order());
					rows.set(shown);
					// keepPicked prunes the selection against the new rows, so a refresh in place
					// keeps the picks whose names are still listed.
					keepPicked(shown);
					paintPath();
					// Armed after each successful listing, so the watch follows the folder now
					// shown.
					arm();
					// shown always holds the up row, so a listing counts as empty at size 1.
					boolean real = shown.size() > 1;
					show(real ? "" : Ui.text("phone.files.empty"));
				} catch (Exception e) {
					Log.w(TAG, "ui| listing unreadable: " + e);
					show(String.valueOf(e.getMessage()));
				}
			}
		);
	}

	/** A local path as the user knows it: grant and inbox paths get their readable names. */
	private String shownPath(String shown) {
		if (!LOCAL.equals(device)) return shown;
		if (shown.startsWith("/saf/")) {
			// A /saf/ path takes the sub label of the first place that contains it. Example: with
			// place path /saf/x and sub Download, /saf/x/a shows as Download/a. The trailing-slash
			// test stops /saf/x from matching /saf/xy. With no match, the path stays as it is.
			for (PhoneStore.Place place : new PhoneStore(this).places()) {
				if (shown.equals(place.path) || shown.startsWith(place.path + "/")) {
					shown = place.sub + shown.substring(place.path.length());
					break;
				}
			}
			return shown;
		}
		// Everything under the inbox shows as the shared folder.
		String inbox = Downloads.inbox().getAbsolutePath();
		// The same boundary test keeps a sibling folder that merely starts with the inbox's name
		// from matching.
		if (shown.equals(inbox) || shown.startsWith(inbox + "/"))
			return Ui.sharedFolder() + shown.substring(inbox.length());
		return shown;
	}

	/**
	 * Ends the loading state: cancels the delayed spinner, hides it, and shows the text in the
	 * note. An empty text hides the note.
	 */
	private void show(String text) {
		note.removeCallbacks(loadingLater);
		spinner.setVisibility(View.GONE);
		note.setText(text);
		note.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/** Shows the spinner only if the read takes longer than LOADING_AFTER_MS. */
	private void showLoading() {
		// Removing first keeps at most one spinner post pending when reads follow each other
		// quickly.
		note.removeCallbacks(loadingLater);
		note.postDelayed(loadingLater, LOADING_AFTER_MS);
	}

	/** Breadcrumbs use the remote platform's separator. */
	private String nextPath(String name, String base) {
		// Example with os windows, base C:\Users and name Docs: C:\Users\Docs. With base C:\ the
		// separator is not doubled. Returning null for '..' tells read not to guess the path.
		if (base.isEmpty()) return name;
		if ("..".equals(name)) return null;
		String sep = "windows".equals(os) ? "\\" : "/";
		return (base.endsWith(sep) ? base : base + sep) + name;
	}

	/** Drops the device switcher below the title, or below the chip while picking a destination. */
	private void pickDevice() {
		Engine engine = EngineService.engine();
		Model model = Model.read(engine);
		if (model == null) return;
		String exit = Model.exitDevice(engine);
		// In the picker the title bar is hidden, so the sheet drops from the chip in the
		// destination header instead.
		View anchor = from != null ? chip : headBox;

		LinearLayout list = Ui.column(this);
		list.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
		PopupWindow sheet = new PopupWindow(this);
		Model.Device self = model.self();
		// This phone heads the list and is always clickable. Peers follow under a small heading,
		// and the model's self entry is skipped.
		list.addView(pickRow(null, Ui.text("phone.list.this_phone"),
			self == null ? "" : self.name, true, LOCAL.equals(device), () -> {
			sheet.dismiss();
			goTo(LOCAL, Ui.text("phone.list.this_phone"));
		}), Ui.fill());
		TextView head = Ui.muted(this, Ui.text("phone.list.devices"));
		head.setTextSize(11);
		head.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), 0, Ui.dp(this, 4));
		list.addView(head, Ui.fill());
		for (Model.Device peer : model.devices) {
			if (peer.self) continue;
			String word = peer.online
				? Ui.peerWord(peer, !exit.isEmpty() && exit.equals(peer.name))
				: peer.statusLabel;
			list.addView(pickRow(peer, peer.name, word, peer.online,
				peer.id.equals(device), () -> {
				sheet.dismiss();
				goTo(peer.id, peer.name);
			}), Ui.fill());
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Ui.color(this, R.color.pm_card));
		background.setCornerRadius(Ui.dp(this, 10));
		background.setStroke(Ui.dp(this, 1), Ui.color(this, R.color.pm_line));
		sheet.setBackgroundDrawable(background);
		sheet.setElevation(Ui.dp(this, 8));
		sheet.setContentView(scroll);
		sheet.setFocusable(true);
		sheet.setOutsideTouchable(true);
		sheet.setWidth(Ui.dp(this, 280));
		// The list is measured at the sheet's fixed 280dp width, and the sheet's height is capped
		// at 60% of the screen height; taller lists scroll.
		int high = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
		list.measure(
			View.MeasureSpec.makeMeasureSpec(Ui.dp(this, 280), View.MeasureSpec.EXACTLY),
			View.MeasureSpec.UNSPECIFIED
		);
		sheet.setHeight(Math.min(list.getMeasuredHeight(), high));
		sheet.showAsDropDown(anchor, 0, Ui.dp(this, 4));
	}

	/**
	 * Builds one switcher row: dot, name and a status word. Offline peers are muted and get no
	 * click handler unless they are the current device.
	 */
	private View pickRow(Model.Device peer, String title, String word,
	                     boolean online, boolean current, Runnable onPick) {
		LinearLayout row = Ui.row(this);
		row.setMinimumHeight(Ui.dp(this, 48));
		row.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
		row.setGravity(Gravity.CENTER_VERTICAL);
		Dot dot = peer == null ? new Dot(this, Dot.NONE, 0) : Dot.of(this, peer);
		LinearLayout.LayoutParams dotAt = Ui.wrap();
		dotAt.setMarginEnd(Ui.dp(this, 10));
		row.addView(dot, dotAt);
		TextView label = Ui.body(this, title);
		label.setSingleLine(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		if (!online) label.setTextColor(Ui.color(this, R.color.pm_muted));
		row.addView(label, Ui.grow());
		if (!word.isEmpty()) {
			TextView tail = Ui.muted(this, word);
			tail.setSingleLine(true);
			tail.setTextSize(11);
			if (peer != null && peer.online && "relay".equals(peer.status))
				tail.setTextColor(Ui.color(this, R.color.pm_relay));
			tail.setPadding(Ui.dp(this, 8), 0, 0, 0);
			row.addView(tail, Ui.wrap());
		}
		if (current) {
			// The current device gets a tinted wash with a 3dp accent rule along its start edge.
			int accent = Ui.color(this, R.color.pm_accent);
			GradientDrawable wash = new GradientDrawable();
			// The wash keeps the accent's RGB and replaces its alpha with 0x26, which is 38 of
			// 255, about 15%.
			wash.setColor((accent & 0xffffff) | 0x26000000);
			GradientDrawable rule = new GradientDrawable();
			rule.setColor(accent);
			LayerDrawable mark = new LayerDrawable(new Drawable[] {wash, rule});
			mark.setLayerWidth(1, Ui.dp(this, 3));
			mark.setLayerGravity(1, Gravity.START | Gravity.FILL_VERTICAL);
			row.setBackground(mark);
			row.setOnClickListener(v -> onPick.run());
		} else if (online) row.setOnClickListener(v -> onPick.run());
		return row;
	}

	/** Switches the pane to another device. */
	void goTo(String id, String label) {
		Log.i(TAG, "ui| files goTo " + id + " (was " + device + ")");
		if (id.equals(device)) {
			// Reopening the same device retries a failed first read.
			if (stuck && !reading) {
				EngineService.note("ui| files retry: the same device was opened again after a failed first read device=" + device);
				start();
			}
			return;
		}
		// Any selection ends before the switch.
		endSelection();
		// In the picker the current place is saved on away so Back can return to it, unless it is
		// an untouched top level with an empty stack. Outside the picker the away stack is stale
		// and is cleared.
		if (from != null) {
			if (!here.isEmpty() || !back.isEmpty()) away.push(new Frame(device, name, here, back));
		} else away.clear();
		device = id;
		name = label;
		chip.setText(name + "  " + "▾");
		title.setText(name + "  " + "▾");
		drawDot();
		here = "";
		back.clear();
		readOnce = false;
		// wasUp is seeded with the new peer's tunnel state, so changed() retries only on a later
		// down-to-up edge.
		wasUp = !LOCAL.equals(id) && tunnelUp();
		rows.set(new ArrayList<>());
		path.setText("");
		start();
		// onDevice hears about the switch after start has been issued.
		if (onDevice != null) onDevice.accept(id, label);
		ableGo();
	}

	// ---- Destination header. ----

	private View destHead(int tile) {
		destHead = Ui.row(this);
		int side = Ui.dp(this, 8);
		destHead.setPadding(side, Ui.dp(this, 2), side, Ui.dp(this, 2));
		Ui.bar(this, destHead);
		TextView cancel = Ui.body(this, "✕");
		cancel.setTextSize(20);
		cancel.setGravity(Gravity.CENTER);
		cancel.setLayoutParams(new LinearLayout.LayoutParams(tile, tile));
		cancel.setContentDescription(Ui.text("phone.device.rename_cancel"));
		cancel.setOnClickListener(v -> cancelDest());
		destHead.addView(cancel);
		destTitle = Ui.body(this, "");
		destTitle.setTextSize(18);
		destTitle.setSingleLine(true);
		destTitle.setEllipsize(TextUtils.TruncateAt.END);
		destTitle.setPadding(Ui.dp(this, 8), 0, 0, 0);
		destHead.addView(destTitle, Ui.grow());
		destDot = new FrameLayout(this);
		LinearLayout.LayoutParams dot = Ui.wrap();
		dot.setMarginStart(Ui.dp(this, 8));
		destHead.addView(destDot, dot);
		chip = Ui.body(this, name + "  " + "▾");
		chip.setTextColor(Ui.color(this, R.color.pm_accent));
		chip.setSingleLine(true);
		chip.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
		chip.setMinHeight(tile);
		chip.setGravity(Gravity.CENTER_VERTICAL);
		chip.setOnClickListener(v -> pickDevice());
		destHead.addView(chip, Ui.wrap());
		destHead.setVisibility(View.GONE);
		return destHead;
	}

	/** ✕ ends the selection; ☐ selects all, or none when all are picked. */
	private View selectBar(int tile) {
		selectBar = Ui.row(this);
		int side = Ui.dp(this, 8);
		selectBar.setPadding(side, Ui.dp(this, 2), side, Ui.dp(this, 2));
		Ui.bar(this, selectBar);
		TextView close = Ui.body(this, "✕");
		close.setTextSize(20);
		close.setGravity(Gravity.CENTER);
		close.setLayoutParams(new LinearLayout.LayoutParams(tile, tile));
		close.setContentDescription(Ui.text("phone.device.rename_cancel"));
		close.setOnClickListener(v -> endSelection());
		selectBar.addView(close);
		selectTitle = Ui.body(this, "");
		selectTitle.setTextSize(18);
		selectTitle.setPadding(Ui.dp(this, 8), 0, 0, 0);
		selectBar.addView(selectTitle, Ui.grow());
		TextView all = Ui.body(this, "☐");
		all.setTextSize(22);
		all.setGravity(Gravity.CENTER);
		all.setLayoutParams(new LinearLayout.LayoutParams(tile, tile));
		all.setContentDescription(Ui.text("phone.files.select_all"));
		// Select all compares the picked count with the number of pickable rows. When they are
		// equal it clears; otherwise it adds every pickable name. Example: with 3 pickable rows, 3
		// picked become none, and 2 picked become all 3.
		all.setOnClickListener(v -> {
			int total = 0;
			for (Entry e : rows.items) total += pickable(e) ? 1 : 0;
			if (picked.size() == total) picked.clear();
			else for (Entry e : rows.items) if (pickable(e)) picked.add(e.name);
			paintSelection();
		});
		selectBar.addView(all);
		return selectBar;
	}

	// ---- Selection bar: six actions in equal segments. ----

	private View actsBar() {
		acts = Ui.column(this);
		LinearLayout row = Ui.row(this);
		actCopy = act(R.drawable.ic_act_copy, Ui.text("phone.files.copy"), v -> pickDest(false));
		actMove = act(R.drawable.ic_act_move, Ui.text("phone.files.move"), v -> pickDest(true));
		actShare = act(R.drawable.ic_act_share, Ui.text("phone.files.share"), v -> share());
		actSync = act(R.drawable.ic_act_sync, Ui.text("phone.files.sync"), v -> pickSync());
		actRename = act(R.drawable.ic_act_rename, Ui.text("phone.files.rename"), v -> askRename());
		actDelete = act(R.drawable.ic_act_delete, Ui.text("phone.files.delete"), v -> {
			if (atRoot()) askUnpick(pickedEntries());
			else askDelete();
		});
		TextView[] all = {actCopy, actMove, actShare, actSync, actRename, actDelete};
		for (int i = 0; i < 6; i++) row.addView(all[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		acts.addView(row, Ui.fill());
		return acts;
	}

	/**
	 * A text button with its icon above the word, tinted with the foreground colour, at least 48dp
	 * tall.
	 */
	private TextView act(int icon, String word, View.OnClickListener onClick) {
		TextView button = Ui.body(this, word);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(13);
		button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0);
		button.setCompoundDrawableTintList(ColorStateList.valueOf(Ui.color(this, R.color.pm_fg)));
		button.setCompoundDrawablePadding(Ui.dp(this, 2));
		int y = Ui.dp(this, 10);
		button.setPadding(0, y, 0, y);
		button.setMinHeight(Ui.dp(this, 48));
		button.setOnClickListener(onClick);
		return button;
	}

	// ---- Selection state. ----

	private final Set<String> picked = new LinkedHashSet<>();

	/**
	 * Unpicking the last name ends selecting, so the normal bar comes back.
	 */
	private void toggle(String name) {
		if (!picked.remove(name)) picked.add(name);
		if (picked.isEmpty()) selecting = false;
		paintSelection();
	}

	private void endSelection() {
		selecting = false;
		picked.clear();
		paintSelection();
	}

	/** Drops picks that are no longer listed. */
	private void keepPicked(List<Entry> shown) {
		// Matching is by name alone, so a pick survives a refresh as long as some listed entry
		// still has that name.
		Set<String> names = new LinkedHashSet<>();
		for (Entry e : shown) names.add(e.name);
		picked.retainAll(names);
		if (picked.isEmpty()) selecting = false;
		paintSelection();
	}

	/**
	 * Central repaint of the mode-dependent chrome, called after changes to selecting, picked or
	 * from. Bars, clip line, footer parts and the path line follow the mode. In the picker the
	 * action enabling is skipped, and rows only redraw for their check marks.
	 */
	private void paintSelection() {
		if (normalBar == null) return;
		boolean dest = from != null;
		normalBar.setVisibility(selecting || dest ? View.GONE : View.VISIBLE);
		destHead.setVisibility(selecting || !dest ? View.GONE : View.VISIBLE);
		selectBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
		clip.setVisibility(dest ? View.VISIBLE : View.GONE);
		clipRule.setVisibility(dest ? View.VISIBLE : View.GONE);
		destFoot.setVisibility(dest ? View.VISIBLE : View.GONE);
		acts.setVisibility(selecting ? View.VISIBLE : View.GONE);
		path.setVisibility(selecting ? View.GONE : View.VISIBLE);
		paintCols();
		if (dest) {
			rows.notifyDataSetChanged();
			return;
		}
		selectTitle.setText(Ui.text("phone.files.selected", "n", String.valueOf(picked.size())));
		List<Entry> chosen = pickedEntries();
		boolean dirsInHand = false;
		for (Entry e : chosen) dirsInHand |= e.dir;
		boolean inRoot = atRoot();
		actCopy.setText(Ui.text("phone.files.copy"));
		actMove.setText(Ui.text("phone.files.move"));
		actShare.setText(Ui.text("phone.files.share"));
		actSync.setText(Ui.text("phone.files.sync"));
		actRename.setText(Ui.text("phone.files.rename"));
		// At the root, delete becomes unpick for granted folders.
		actDelete.setText(Ui.text(inRoot ? "phone.files.unpick" : "phone.files.delete"));
		actDelete.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
			inRoot ? R.drawable.ic_close : R.drawable.ic_act_delete, 0, 0);
		// Unpick is offered only when every chosen root row has a /saf/ place. The inbox and plain
		// sync sources make it unavailable.
		boolean leaves = !chosen.isEmpty();
		for (Entry e : chosen) leaves &= e.place != null && e.place.startsWith("/saf/");
		dim(actCopy, !chosen.isEmpty());
		dim(actMove, !chosen.isEmpty());
		// Folders cannot be shared.
		dim(actShare, !chosen.isEmpty() && !dirsInHand);
		// Rename needs exactly one item and is off at the roots.
		dim(actRename, chosen.size() == 1 && !inRoot);
		// Sync needs exactly one local folder whose sync path is a real file path, not /saf/, and
		// that is not already a pair's source. Primary grants pass through their real path.
		dim(actSync, LOCAL.equals(device) && chosen.size() == 1
			&& chosen.get(0).dir && !syncPath(chosen.get(0)).startsWith("/saf/")
			&& Sync.pairFrom(syncPath(chosen.get(0))) == null);
		dim(actDelete, inRoot ? leaves : !chosen.isEmpty());
		rows.notifyDataSetChanged();
	}

	/**
	 * True only at this phone's roots list; a peer's drives list does not count.
	 */
	private boolean atRoot() {
		return LOCAL.equals(device) && here.isEmpty();
	}

	/**
	 * Excludes the up, add and all-files rows, and the row whose place is the storage root. Every
	 * other row can be selected.
	 */
	private boolean pickable(Entry e) {
		return !e.up && !e.add && !GRANT.equals(e.place) &&
			(e.place == null || !e.place.equals(Ui.storageRoot()));
	}

	/**
	 * Rows whose names are picked, in list order. Picked names that are no longer listed are left
	 * out.
	 */
	private List<Entry> pickedEntries() {
		List<Entry> chosen = new ArrayList<>();
		for (Entry e : rows.items) if (picked.contains(e.name)) chosen.add(e);
		return chosen;
	}

	/**
	 * Root rows carry their own full path; listed rows are joined to here.
	 */
	private String pathOf(Entry e) {
		return e.place != null ? e.place : childPath(e.name);
	}

	/**
	 * Trailing slashes and backslashes are stripped from here before joining, so a root does not
	 * get a doubled separator. Examples: / with b gives /b, C:\ with b gives C:\b, and /home/a/
	 * with b gives /home/a/b.
	 */
	private String childPath(String name) {
		String sep = "windows".equals(os) ? "\\" : "/";
		return here.replaceAll("[/\\\\]+$", "") + sep + name;
	}

	// ---- Rename, delete, unpick. ----

	private void askRename() {
		List<Entry> chosen = pickedEntries();
		if (chosen.size() != 1) return;
		Entry entry = chosen.get(0);
		EditText field = new EditText(this);
		field.setSingleLine(true);
		field.setText(entry.name);
		// Select the name without its extension.
		int dot = entry.dir ? -1 : entry.name.lastIndexOf('.');
		field.setSelection(0, dot > 0 ? dot : entry.name.length());
		int pad = Ui.dp(this, 24);
		field.setPadding(pad, pad, pad, pad);
		new MaterialAlertDialogBuilder(this)
			.setTitle(Ui.text("phone.files.rename"))
			.setView(field)
			.setPositiveButton(Ui.text("phone.device.rename_save"), (di, w) -> {
				String next = field.getText().toString().trim();
				// An empty or unchanged name does nothing. The engine receives the full old path
				// and the new bare name.
				if (next.isEmpty() || next.equals(entry.name)) return;
				runFileOp("fs.rename", new JSONArray().put(childPath(entry.name)).put(next));
			})
			.setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
			.show();
	}

	private void askDelete() {
		List<Entry> chosen = pickedEntries();
		if (chosen.isEmpty()) return;
		String what = chosen.size() == 1 ? chosen.get(0).name
			: Ui.text("phone.files.count", "n", String.valueOf(chosen.size()));
		// The wording follows the trash flag. Without trash, which includes this phone because
		// start sets trash to false, the dialog warns of permanent erasure and sends erasing as
		// true.
		boolean erasing = !trash;
		String body = erasing
			? Ui.text("phone.files.erase", "what", what) + "\n" + Ui.text("phone.files.no_trash")
			: Ui.text("phone.files.to_trash", "what", what);
		String verb = Ui.text(erasing ? "phone.files.delete_forever" : "phone.files.delete");
		// Paths are built before the dialog opens, so they reflect the selection at that moment.
		JSONArray paths = new JSONArray();
		for (Entry e : chosen) paths.put(childPath(e.name));
		new MaterialAlertDialogBuilder(this)
			.setTitle(verb)
			.setMessage(body)
			.setPositiveButton(verb, (di, w) ->
				runFileOp("fs.delete", new JSONArray().put(paths).put(erasing)))
			.setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
			.show();
	}

	/** Runs a file operation, then re-reads the folder. */
	private void runFileOp(String action, JSONArray params) {
		Engine engine = EngineService.engine();
		if (engine == null) return;
		Work.run(
			host,
			() -> engine.files(device, action, params.toString()),
			err -> {
				// Errors show in a dialog. The folder is re-read either way, so the list matches
				// what the engine now reports.
				if (err != null) {
					Log.w(TAG, "ui| " + action + " failed: " + err);
					say(String.valueOf(err.getMessage()));
				}
				read(here, "");
			}
		);
	}

	private void say(String message) {
		new MaterialAlertDialogBuilder(this)
			.setMessage(message)
			.setPositiveButton(Ui.text("phone.close"), null)
			.show();
	}

	/** Up from a root goes back to the list of roots or drives. */
	private void up() {
		if (LOCAL.equals(device)) {
			// On the phone, going up from a root row's own folder returns to the roots list, and
			// that folder is pushed so Back goes back into it.
			for (Entry root : rootRows()) if (here.equals(root.place)) {
				back.push(here);
				showRoots();
				return;
			}
			go("..", true);
			return;
		}
		// On a peer, / or a bare drive such as C:\ counts as the top and leads to the drives list.
		// Any other folder climbs with '..'.
		if (here.equals("/") || here.matches("^[A-Za-z]:\\\\$")) {
			back.push(here);
			showDrives();
			return;
		}
		go("..", true);
	}

	/** home, the easy-save folders, mounts with free space. */
	private void showDrives() {
		// Bumping asked invalidates any read in flight, and reading is cleared because that answer
		// will now be dropped.
		asked++;
		reading = false;
		here = "";
		endSelection();
		List<Entry> shown = new ArrayList<>();
		// The home row shows farHome both as its path and as its sub line. Folder entries that
		// repeat home, or have no path, are skipped.
		if (!farHome.isEmpty()) shown.add(new Entry(Ui.text("phone.files.home"), farHome, farHome, false));
		for (int i = 0; i < folders.length(); i++) {
			JSONObject item = folders.optJSONObject(i);
			if (item == null || item.optString("path").isEmpty() || item.optString("path").equals(farHome)) continue;
			shown.add(new Entry(item.optString("name"), item.optString("path"), "", false));
		}
		for (int i = 0; i < mounts.length(); i++) {
			JSONObject item = mounts.optJSONObject(i);
			if (item == null || item.optString("path").isEmpty()) continue;
			long total = item.optLong("total");
			// A mount whose path equals its name does not repeat the path. The sub line joins path
			// and space with a dot only when both exist, and space is left out when the total is
			// not positive.
			String mount = item.optString("path").equals(item.optString("name")) ? "" : item.optString("path");
			String space = total > 0 ? Ui.text("phone.files.free", "free", bytes(item.optLong("free"))) + " / " + bytes(total) : "";
			String sub = mount + (mount.isEmpty() || space.isEmpty() ? "" : " · ") + space;
			shown.add(new Entry(item.optString("name"), item.optString("path"), sub, false));
		}
		rows.set(shown);
		// At a top level, the path line shows the device name.
		path.setText(name);
		show(shown.isEmpty() ? Ui.text("phone.files.empty") : "");
		ableGo();
	}

	/**
	 * Without a done report, the path line shows the folder in readable form, muted. A report
	 * shows in the foreground colour for 4 seconds, then reverts only if no newer report has
	 * replaced it.
	 */
	private void paintPath() {
		String report = done;
		if (report == null) {
			path.setText(shownPath(here));
			path.setTextColor(Ui.color(this, R.color.pm_muted));
			return;
		}
		path.setText(report);
		path.setTextColor(Ui.color(this, R.color.pm_fg));
		path.postDelayed(() -> {
			if (report.equals(done)) {
				done = null;
				paintPath();
			}
		}, 4000);
	}

	/** Lists the phone's roots: the inbox, granted folders, sync sources. */
	private void showRoots() {
		// Like showDrives, it invalidates pending reads and clears any selection.
		asked++;
		reading = false;
		here = "";
		endSelection();
		rows.set(rootRows());
		path.setText(name);
		show("");
		ableGo();
	}

	/** The sync sources, so the roots can be rebuilt when they change. */
	private static String pairKey() {
		StringBuilder key = new StringBuilder();
		// One line per pair source, in pair order, so an added, removed or reordered pair changes
		// the key.
		for (Sync.Pair pair : Sync.pairs())
			key.append(pair.from).append('\n');
		return key.toString();
	}

	private List<Entry> rootRows() {
		File inbox = Downloads.inbox();
		// mkdirs makes sure the inbox exists before it is listed.
		inbox.mkdirs();
		List<Entry> shown = new ArrayList<>();
		// The inbox first, then every granted folder, then sync sources not already listed.
		shown.add(new Entry(inbox.getName(), inbox.getAbsolutePath(), Ui.sharedFolder(), false));
		// Paths already listed, so a sync source is not shown twice.
		Set<String> granted = new HashSet<>();
		granted.add(inbox.getAbsolutePath());
		for (PhoneStore.Place place : new PhoneStore(this).places()) {
			Entry row = new Entry(place.name, place.path, place.sub, false);
			// Only a primary-storage tree has a real file path.
			if (DocumentsContract.getTreeDocumentId(place.tree).startsWith("primary:")) {
				// Example: a primary tree with sub DCIM gets real set to the storage root plus
				// /DCIM; an empty sub means the whole storage root. Both the real path and the
				// /saf/ path are recorded as listed.
				row.real = Ui.storageRoot() + (place.sub.isEmpty() ? "" : "/" + place.sub);
				granted.add(row.real);
			}
			shown.add(row);
			granted.add(place.path);
		}
		// Recorded here so syncHeard can tell when these rows go stale.
		rootPairs = pairKey();
		for (Sync.Pair pair : Sync.pairs()) {
			// granted.add returns false for a path that is already listed, which skips that sync
			// source. Empty sources are skipped too.
			if (pair.from.isEmpty() || !granted.add(pair.from)) continue;
			shown.add(new Entry(new File(pair.from).getName(), pair.from,
				Sync.fromLabel(pair.from), false));
		}
		// The add row goes last. Its add flag makes getView draw it as a root row with the accent
		// plus sign.
		shown.add(new Entry(Ui.text("phone.files.add_folder"), null, "", true));
		return shown;
	}

	/** Asks the system picker for a folder to grant. */
	private void addFolder() {
		Intent ask = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		try {
			host.startActivityForResult(ask, PICK_TREE);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "ui| no folder picker: " + e);
		}
	}

	/** Keeps the folder granted by the picker and refreshes the roots. */
	void activityResult(int request, int result, Intent data) {
		// Only PICK_TREE results that carry a URI are handled. A tree refused by
		// PhoneStore.accepts shows a message and stops. A failed persistable grant shows its
		// message, but the roots still refresh.
		if (request == PICK_TREE && result == Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri tree = data.getData();
			if (!PhoneStore.accepts(tree)) {
				say(Ui.text("phone.files.not_storage"));
				return;
			}
			try {
				getContentResolver().takePersistableUriPermission(tree,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Log.i(TAG, "ui| picked folder " + tree);
			} catch (SecurityException e) {
				Log.w(TAG, "ui| could not keep " + tree + ": " + e);
				say(String.valueOf(e.getMessage()));
			}
			// The roots are rebuilt only when they are on screen.
			if (here.isEmpty() && LOCAL.equals(device)) showRoots();
		}
	}

	/** Releases the picked folder grants. */
	private void askUnpick(List<Entry> chosen) {
		// Collects the chosen rows' place paths. Once confirmed, it releases the read and write
		// grants of every stored place among them, then rebuilds the roots.
		if (chosen.isEmpty()) return;
		Set<String> grants = new HashSet<>();
		for (Entry entry : chosen) grants.add(entry.place);
		String what = chosen.size() == 1 ? chosen.get(0).name
			: Ui.text("phone.files.count", "n", String.valueOf(chosen.size()));
		new MaterialAlertDialogBuilder(this)
			.setTitle(Ui.text("phone.files.unpick"))
			.setMessage(Ui.text("phone.files.unpick_q", "name", what))
			.setPositiveButton(Ui.text("phone.files.unpick"), (di, w) -> {
				for (PhoneStore.Place place : new PhoneStore(this).places())
					if (grants.contains(place.path))
						getContentResolver().releasePersistableUriPermission(place.tree,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				showRoots();
			})
			.setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
			.show();
	}

	// ---- Carry paths to the other device. ----

	private void pickDest(boolean moving) {
		// Carries the picked rows' full paths into the destination picker. Label example: picking
		// a.txt, b.txt and c.txt names a.txt with n set to 2 for the others.
		List<Entry> chosen = pickedEntries();
		if (chosen.isEmpty()) return;
		JSONArray paths = new JSONArray();
		for (Entry e : chosen) paths.put(pathOf(e));
		String who = chosen.size() == 1 ? chosen.get(0).name
			: Ui.text("phone.files.and_more", "name", chosen.get(0).name, "n", String.valueOf(chosen.size() - 1));
		enterDest(paths.toString(), moving, false, Ui.text("phone.files.clip", "what", who, "device", name));
	}

	/** Picks a destination for syncing the one selected folder. */
	private void pickSync() {
		List<Entry> chosen = pickedEntries();
		if (chosen.size() != 1 || !chosen.get(0).dir) return;
		// syncPath sends a primary grant's real path rather than its /saf/ path.
		JSONArray paths = new JSONArray().put(syncPath(chosen.get(0)));
		enterDest(paths.toString(), false, true, Ui.text("phone.files.clip", "what", chosen.get(0).name, "device", name));
	}

	/**
	 * Switches to the destination picker. It remembers the carried names and their folder, ends
	 * the selection, and records the source device and paths. It saves an origin frame holding a
	 * copy of the Back stack and clears stale away frames. Sync outranks move, which outranks
	 * copy, when choosing the titles and Go text.
	 */
	private void enterDest(String paths, boolean moving, boolean sync, String what) {
		carried.clear();
		carried.addAll(picked);
		carriedAt = here;
		endSelection();
		from = device;
		this.paths = paths;
		move = moving;
		syncDest = sync;
		origin = new Frame(device, name, here, back);
		away.clear();
		destTitle.setText(Ui.text(sync ? "phone.files.sync_to" : moving ? "phone.files.move_to" : "phone.files.copy_to"));
		goText.setText(Ui.text(sync ? "phone.files.sync_here" : moving ? "phone.files.move_here" : "phone.files.copy_here"));
		folderText.setText("＋ " + Ui.text("phone.files.new_folder"));
		cancelText.setText(Ui.text("phone.device.rename_cancel"));
		clip.setText((sync ? "⟳ " : "📋 ") + what);
		chip.setText(name + "  " + "▾");
		paintSelection();
		ableGo();
	}

	/**
	 * Leaves picker mode without navigating; the caller decides where to go next.
	 */
	private void exitDest() {
		carried.clear();
		from = paths = null;
		move = syncDest = false;
		origin = null;
		paintSelection();
	}

	private void cancelDest() {
		cancelDest(true);
	}

	/** Leaves the destination picker, optionally re-selecting what was carried. */
	private void cancelDest(boolean keepPicks) {
		// A pair-move pane has no origin to return to, so it leaves.
		if (moveId != null) {
			leave.run();
			return;
		}
		Frame home = origin;
		// carried is copied before exitDest clears it. The selection is restored after restore(),
		// which may end any selection when switching devices.
		Set<String> selection = new LinkedHashSet<>(carried);
		away.clear();
		exitDest();
		if (home != null) restore(home);
		if (keepPicks && !selection.isEmpty()) {
			picked.addAll(selection);
			selecting = true;
			paintSelection();
		}
	}

	/** Returns to a saved place; another device is started afresh. */
	private void restore(Frame home) {
		if (!home.device.equals(device)) {
			endSelection();
			device = home.device;
			name = home.name;
			chip.setText(name + "  " + "▾");
			title.setText(name + "  " + "▾");
			drawDot();
			here = "";
			rows.set(new ArrayList<>());
			// For another device, startAt carries the saved folder, so start opens it once the top
			// level is known.
			startAt = home.here;
			start();
			if (onDevice != null) onDevice.accept(home.device, home.name);
		} else if (home.here.isEmpty()) {
			if (LOCAL.equals(device)) showRoots();
			else showDrives();
		} else read(home.here, "");
		// The saved Back stack replaces the current one in both branches.
		back.clear();
		back.addAll(home.back);
	}

	/** A granted folder's real path when it has one. */
	private String syncPath(Entry entry) {
		return entry.real != null ? entry.real : pathOf(entry);
	}

	// ---- Destination bar: new folder, go, cancel. ----

	private View destBar() {
		// New folder, Go and Cancel share the row equally. Go runs syncHere for a sync destination
		// and transferHere otherwise.
		LinearLayout bar = Ui.column(this);
		LinearLayout actions = Ui.row(this);
		int side = Ui.dp(this, 12);
		actions.setPadding(side, 0, side, Ui.dp(this, 12));
		int accent = Ui.color(this, R.color.pm_accent);
		cancelText = boxButton(Ui.text("phone.device.rename_cancel"), Ui.color(this, R.color.pm_line), 0);
		cancelText.setOnClickListener(v -> cancelDest());
		folderText = boxButton("＋ " + Ui.text("phone.files.new_folder"), Ui.color(this, R.color.pm_line), 0);
		folderText.setOnClickListener(v -> askNewFolder());
		LinearLayout.LayoutParams beside = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		beside.setMarginEnd(Ui.dp(this, 10));
		actions.addView(folderText, beside);
		// Go is outlined in the accent colour, with an accent fill at alpha 46 of 255.
		goText = boxButton("", accent, ColorUtils.setAlphaComponent(accent, 46));
		goText.setOnClickListener(v -> {if (syncDest) syncHere(); else transferHere();});
		goButton = goText;
		beside = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		beside.setMarginEnd(Ui.dp(this, 10));
		actions.addView(goText, beside);
		actions.addView(cancelText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(actions, Ui.fill());
		return bar;
	}

	/**
	 * The same view as goText; ableGo returns early while it is null.
	 */
	private View goButton;

	/** Go is off at a root, in the source's own folder, for a sync on this phone, or where a moved pair already lands. */
	private void ableGo() {
		if (goButton == null || from == null) return;
		// Example: copying /home/a/x.txt from this device, Go is off while /home/a is shown and on
		// in /home/b. Any top-level list, or a sync destination on this phone, also keeps it off.
		boolean ok = !here.isEmpty() && (!syncDest || !LOCAL.equals(device))
			&& !here.equals(sourceDir()) && !movingToSame();
		goButton.setEnabled(ok);
		goButton.setAlpha(ok ? 1f : 0.38f);
	}

	/** The sync pair being moved already lands here. */
	private boolean movingToSame() {
		Sync.Pair mine = moveId == null ? null : Sync.pair(moveId);
		return mine != null && mine.dev.equals(device) && mine.to.equals(here);
	}

	/** Showing the folder the carried items came from. */
	private boolean carrying() {
		return from != null && from.equals(device) && here.equals(carriedAt);
	}

	/** The folder of the first carried path, when browsing its device. */
	private String sourceDir() {
		if (from != null && from.equals(device)) {
			try {
				// An unreadable paths string yields null, which never equals here, so Go is not
				// blocked by it.
				return new File(new JSONArray(paths).getString(0)).getParent();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/** Starts a sync of the carried folder to here, or moves the pair's far end here. */
	private void syncHere() {
		String source;
		try {
			// Only the first carried path is the sync source; an unreadable paths string does
			// nothing.
			source = new JSONArray(paths).getString(0);
		} catch (Exception e) {
			return;
		}
		if (moveId != null) {
			Sync.askMove(host, moveId, device, name, here, leave);
			return;
		}
		// The runnable handed over closes the picker without re-selecting the carried items.
		Sync.askStart(host, source, device, name, here, () -> cancelDest(false));
	}

	/** The check column shows while selecting or in the carried items' folder. */
	private boolean checkCol() {
		return selecting || carrying();
	}

	/**
	 * Marks come from picked while selecting and from carried in the picker. Carried rows show
	 * only a filled box, other rows stay blank. Unpickable rows get an empty cell of the same
	 * width, so the columns still line up.
	 */
	private TextView checkCell(Context ctx, Entry entry) {
		boolean marked = (selecting ? picked : carried).contains(entry.name);
		String box = pickable(entry) ? (marked ? "☑" : selecting ? "☐" : "") : "";
		TextView cell = Ui.body(ctx, box);
		cell.setTextSize(18);
		cell.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		if (marked) cell.setTextColor(Ui.color(ctx, R.color.pm_accent));
		cell.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, CHECK_DP), LinearLayout.LayoutParams.WRAP_CONTENT));
		return cell;
	}

	/**
	 * An outlined Material button with the given stroke and fill colours; a fill of 0 gives a
	 * transparent background.
	 */
	private MaterialButton boxButton(String word, int edge, int fill) {
		MaterialButton button = new MaterialButton(this, null,
			com.google.android.material.R.attr.materialButtonOutlinedStyle);
		button.setText(word);
		button.setAllCaps(false);
		button.setMinHeight(Ui.dp(this, 48));
		button.setStrokeWidth(Ui.dp(this, 1));
		button.setStrokeColor(ColorStateList.valueOf(edge));
		button.setBackgroundTintList(ColorStateList.valueOf(fill));
		button.setTextColor(Ui.color(this, R.color.pm_fg));
		return button;
	}

	/** Makes a folder in the current one; nothing at a root. */
	private void askNewFolder() {
		if (here.isEmpty()) return;
		EditText field = new EditText(this);
		field.setSingleLine(true);
		int pad = Ui.dp(this, 24);
		field.setPadding(pad, pad, pad, pad);
		new MaterialAlertDialogBuilder(this)
			.setTitle(Ui.text("phone.files.new_folder"))
			.setView(field)
			.setPositiveButton(Ui.text("phone.device.rename_save"), (di, w) -> {
				String want = field.getText().toString().trim();
				// A blank name does nothing. The engine gets the current folder and the bare new
				// name.
				if (!want.isEmpty()) runFileOp("fs.mkdir", new JSONArray().put(here).put(want));
			})
			.setNegativeButton(Ui.text("phone.device.rename_cancel"), null)
			.show();
	}

	/** Copies or moves the carried paths into the current folder, with a progress dialog. */
	private void transferHere() {
		Engine engine = EngineService.engine();
		if (engine == null || here.isEmpty()) return;
		TextView status = Ui.muted(this, Ui.text("phone.files.counting"));
		int pad = Ui.dp(this, 24);
		status.setPadding(pad, Ui.dp(this, 8), pad, 0);
		// quit is a one-element array, so the dialog's cancel button and the worker's finishing
		// code share it.
		boolean[] quit = {false};
		AlertDialog dialog = new MaterialAlertDialogBuilder(this)
			.setTitle(Ui.text(move ? "phone.files.moving" : "phone.files.copying"))
			.setView(status)
			.setCancelable(false)
			.setNegativeButton(Ui.text("phone.device.rename_cancel"), (d, w) -> {
				quit[0] = true;
				engine.cancelTransfer();
			})
			.show();
		// Progress JSON from the engine is handled on the UI thread. An ask state opens the clash
		// dialog; anything else updates the status line.
		TransferProgress progress = json -> host.runOnUiThread(() -> {
			if (json.contains("\"state\":\"ask\"")) {
				askClash(engine, json, () -> quit[0] = true);
				return;
			}
			status.setText(progressLine(json));
		});
		// The relay folder in the cache is created and its path passed to the engine for this
		// transfer.
		File relay = new File(getCacheDir(), "relay");
		relay.mkdirs();
		// Device and folder are captured before the thread starts, so navigating during the
		// transfer does not change its target.
		String there = device, dir = here;
		new Thread(() -> {
			Exception failed = null;
			try {
				engine.transfer(from, paths, there, dir, move, relay.getAbsolutePath(), progress);
			} catch (Exception e) {
				failed = e;
			}
			Exception error = failed;
			host.runOnUiThread(() -> {
				// Nothing is touched once the host is finishing or destroyed.
				if (host.isFinishing() || host.isDestroyed()) return;
				dialog.dismiss();
				// A cancelled transfer only refreshes the folder; from stays set, so the picker
				// stays open.
				if (quit[0]) {
					read(here, "");
					return;
				}
				if (error != null) {
					Log.w(TAG, "ui| transfer failed: " + error);
					say(String.valueOf(error.getMessage()));
					read(here, "");
					return;
				}
				// Success leaves the picker through showDone; an error keeps the picker and
				// refreshes.
				showDone();
			});
		}, "explorer-transfer").start();
	}

	/** Reports a finished transfer on the path line. */
	private void showDone() {
		// Builds the label from paths before exitDest clears them, then re-reads so the new items
		// appear with the report on the path line.
		String what;
		// Paths still hold the original selection.
		try {
			JSONArray items = new JSONArray(paths);
			what = new File(items.getString(0)).getName();
			if (items.length() != 1)
				what = Ui.text("phone.files.and_more", "name", what, "n", String.valueOf(items.length() - 1));
		} catch (Exception e) {
			Log.w(TAG, "ui| done label: " + e);
			what = "";
		}
		String report = Ui.text(move ? "phone.files.moved" : "phone.files.copied", "what", what);
		exitDest();
		done = report;
		read(here, "");
	}

	/** Asks what to do when the target already has a file of that name. */
	private void askClash(Engine engine, String json, Runnable onQuit) {
		JSONObject clash = null;
		try {
			clash = new JSONObject(json).optJSONObject("ask");
		} catch (Exception ignored) {
		}
		// A reply without a readable ask object cancels the transfer and marks it quit.
		if (clash == null) {
			onQuit.run();
			engine.answerTransfer("cancel");
			return;
		}
		LinearLayout view = Ui.column(this);
		int gap = Ui.dp(this, 24);
		view.setPadding(gap, Ui.dp(this, 8), gap, 0);
		TextView question = Ui.body(this, Ui.text("phone.files.clash_there", "name", clash.optString("name")));
		view.addView(question);
		String[] sides = {"phone.files.clash_new", "phone.files.clash_old"};
		String[] facts = {
			clashFacts(clash.optLong("size"), clash.optLong("mtime")),
			clashFacts(clash.optLong("old_size"), clash.optLong("old_mtime")),
		};
		// Both labels take the widest label's width, so the facts line up.
		TextView[] heads = new TextView[2];
		float widest = 0;
		for (int i = 0; i < 2; i++) {
			// Each label is rendered with a private-use placeholder as its facts and cut at that
			// point, leaving only the label words to measure.
			String words = Ui.text(sides[i], "facts", "\ue000");
			int hole = words.indexOf('\ue000');
			if (hole >= 0) words = words.substring(0, hole);
			heads[i] = Ui.muted(this, words.trim());
			widest = Math.max(widest, heads[i].getPaint().measureText(heads[i].getText().toString()));
		}
		for (int i = 0; i < 2; i++) {
			// Both labels get the widest width plus 10dp, so the two fact columns start at the
			// same place.
			heads[i].setWidth((int) Math.ceil(widest) + Ui.dp(this, 10));
			LinearLayout line = Ui.row(this);
			line.addView(heads[i], Ui.wrap());
			TextView value = Ui.muted(this, facts[i]);
			value.setMaxLines(1);
			// Facts auto-shrink from 13 to 9 sp in 1 sp steps so they stay on one line.
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				value, 9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
			line.addView(value, Ui.grow());
			view.addView(line, Ui.fill());
		}
		boolean[] spoke = {false};
		AlertDialog[] shown = {null};
		LinearLayout row = null;
		// Answers 0 and 1 share the first row, 2 and 3 the second, and 4, cancel, takes a full row
		// of its own.
		for (int i = 0; i < CLASH_WORDS.length; i++) {
			MaterialButton answer = new MaterialButton(this, null,
				com.google.android.material.R.attr.borderlessButtonStyle);
			answer.setText(Ui.text(CLASH_KEYS[i]));
			String choice = CLASH_WORDS[i];
			answer.setOnClickListener(v -> {
				spoke[0] = true;
				// Only cancel marks the transfer as quit; overwrite and skip answers let it go on.
				if ("cancel".equals(choice)) onQuit.run();
				engine.answerTransfer(choice);
				shown[0].dismiss();
			});
			if (i == CLASH_WORDS.length - 1) view.addView(answer, Ui.fill());
			else {
				if (i % 2 == 0) {
					row = Ui.row(this);
					view.addView(row, Ui.fill());
				}
				row.addView(answer, Ui.grow());
			}
		}
		// The dialog is stored after show so the buttons can dismiss it. Dismissing it without an
		// answer counts as cancel.
		shown[0] = new MaterialAlertDialogBuilder(this)
			.setTitle(Ui.text("phone.files.clash_title"))
			.setView(view)
			.setOnCancelListener(d -> {
				if (!spoke[0]) {
					onQuit.run();
					engine.answerTransfer("cancel");
				}
			})
			.show();
	}

	/**
	 * Gives the byte count with thousands separators, plus the modified time when it is above
	 * zero. mtime is in seconds, hence the factor of 1000. Example: size 1234567 with mtime 0 puts
	 * 1,234,567 into the bytes text and adds no time.
	 */
	private static String clashFacts(long size, long modified) {
		String what = Ui.text("phone.files.bytes", "n", String.format(Locale.US, "%,d", size));
		if (modified > 0)
			what += " · " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
				.format(new Date(modified * 1000));
		return what;
	}

	/**
	 * Example: done 2, total 5, name a.jpg, bytes 300 of 1200 gives 2/5 · a.jpg · 25%. A walk
	 * state shows the counting text, a byte total of 0 omits the percent, and unreadable JSON
	 * gives an empty line.
	 */
	private String progressLine(String json) {
		try {
			JSONObject item = new JSONObject(json);
			if ("walk".equals(item.optString("state"))) return Ui.text("phone.files.counting");
			String shown = item.optString("name");
			String count = item.optInt("done") + "/" + item.optInt("total");
			long total = item.optLong("of");
			String percent = total > 0 ? " · " + item.optLong("bytes") * 100 / total + "%" : "";
			return count + (shown.isEmpty() ? "" : " · " + shown) + percent;
		} catch (Exception e) {
			return "";
		}
	}

	// ---- Open, preview, share. ----

	/** Where remote files are fetched to for opening or sharing. */
	private File fetched() {
		return new File(getCacheDir(), "fetched");
	}

	/**
	 * Images open in the photo viewer together with their siblings. Other local files go to
	 * ACTION_VIEW through a content URI with read permission. Remote files are fetched into the
	 * cache first and then opened the same way.
	 */
	private void open(Entry entry) {
		if (Thumbs.image(entry.name)) {
			openPhotos(entry);
			return;
		}
		if (LOCAL.equals(device)) {
			Uri uri = localUri(childPath(entry.name));
			if (uri == null) return;
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, Ui.mimeOf(new File(entry.name)))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(view);
			} catch (ActivityNotFoundException e) {
				// When no app can view the type, a message is shown.
				say(Ui.text("phone.files.no_viewer"));
			}
			return;
		}
		fetch(Collections.singletonList(entry), got -> {
			Uri uri = uriOf(got.get(0));
			if (uri == null) return;
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, Ui.mimeOf(got.get(0)))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(view);
			} catch (ActivityNotFoundException e) {
				say(Ui.text("phone.files.no_viewer"));
			}
		});
	}

	/** Opens the tapped image in the photo viewer, among the folder's other images. */
	private void openPhotos(Entry tapped) {
		List<String> names = new ArrayList<>();
		List<Uri> uris = new ArrayList<>();
		List<String> fars = new ArrayList<>();
		boolean local = LOCAL.equals(device);
		int at = 0;
		// Walks the rows in their shown order, so the viewer pages in the same sort. Local images
		// without a URI are skipped before indexing, so at stays aligned with the collected lists.
		for (Entry entry : rows.items) {
			if (entry.dir || entry.up || !Thumbs.image(entry.name)) continue;
			if (local) {
				Uri uri = localUri(childPath(entry.name));
				if (uri == null) continue;
				uris.add(uri);
			} else fars.add(childPath(entry.name));
			// An identity comparison: tapped is the very Entry taken from rows.items.
			if (entry == tapped) at = names.size();
			names.add(entry.name);
		}
		if (names.isEmpty()) return;
		if (local) PhotoActivity.openLocal(host, names, uris, at);
		else PhotoActivity.openRemote(host, device, names, fars, at);
	}

	/**
	 * Shares local picks by URI directly and remote picks after fetching them. The MIME type comes
	 * from the first item, and picks without a URI are dropped.
	 */
	private void share() {
		List<Entry> chosen = pickedEntries();
		if (chosen.isEmpty()) return;
		if (LOCAL.equals(device)) {
			ArrayList<Uri> uris = new ArrayList<>();
			for (Entry entry : chosen) {
				Uri uri = localUri(childPath(entry.name));
				if (uri != null) uris.add(uri);
			}
			sendAll(uris, Ui.mimeOf(new File(chosen.get(0).name)));
			return;
		}
		fetch(chosen, got -> {
			ArrayList<Uri> uris = new ArrayList<>();
			for (File file : got) {
				Uri uri = uriOf(file);
				if (uri != null) uris.add(uri);
			}
			sendAll(uris, Ui.mimeOf(got.get(0)));
		});
	}

	private void sendAll(ArrayList<Uri> uris, String mime) {
		if (uris.isEmpty()) return;
		Intent send = uris.size() == 1
			? new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uris.get(0))
			: new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(send, Ui.text("phone.files.share")));
		endSelection();
	}

	/** A content URI for a local path: SAF paths through PhoneStore, the rest through FileProvider. */
	private Uri localUri(String shown) {
		if (shown.startsWith("/saf/")) {
			try {
				return new PhoneStore(this).uriOf(shown);
			} catch (FileNotFoundException e) {
				Log.w(TAG, "ui| no uri for " + shown + ": " + e);
				return null;
			}
		}
		return uriOf(new File(shown));
	}

	private Uri uriOf(File file) {
		try {
			// The authority is the package name plus .files. A file outside the provider's
			// configured paths throws IllegalArgumentException, which becomes null here.
			return FileProvider.getUriForFile(this, getPackageName() + ".files", file);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "ui| no uri for " + file + ": " + e);
			return null;
		}
	}

	/**
	 * Receives the fetched files in the order they were requested.
	 */
	private interface Fetched {
		void got(List<File> files);
	}

	/** Fetches remote files into the cache with a progress dialog, then hands them over. */
	private void fetch(List<Entry> entries, Fetched onDone) {
		Engine engine = EngineService.engine();
		if (engine == null) return;
		File into = fetched();
		// Clear earlier fetches.
		File[] old = into.listFiles();
		if (old != null) for (File file : old) file.delete();

		TextView body = Ui.muted(this, "");
		int pad = Ui.dp(this, 24);
		body.setPadding(pad, Ui.dp(this, 8), pad, 0);
		boolean[] quit = {false};
		AlertDialog dialog = new MaterialAlertDialogBuilder(this)
			.setTitle(Ui.text("phone.files.fetching"))
			.setView(body)
			.setCancelable(false)
			.setNegativeButton(Ui.text("phone.device.rename_cancel"), (d, w) -> {
				quit[0] = true;
				engine.cancelFetch();
			})
			.show();
		// The worker sets prefix before each file, and the progress callback prepends it, e.g. 2/3
		// · name on one line and the engine's line below.
		String[] prefix = {""};
		Progress progress = (done, total, line) ->
			host.runOnUiThread(() -> body.setText(prefix[0] + line));
		new Thread(() -> {
			List<File> got = new ArrayList<>();
			Exception failed = null;
			try {
				// The loop checks quit between files. An exception stops it, and files already
				// fetched are not handed over.
				for (int i = 0; i < entries.size() && !quit[0]; i++) {
					Entry entry = entries.get(i);
					prefix[0] = (entries.size() > 1 ? (i + 1) + "/" + entries.size() + " · " : "") + entry.name + "\n";
					String local = engine.fetch(device, childPath(entry.name), into.getAbsolutePath(), entry.name, progress);
					got.add(new File(local));
				}
			} catch (Exception caught) {
				failed = caught;
			}
			Exception error = failed;
			host.runOnUiThread(() -> {
				if (host.isFinishing() || host.isDestroyed()) return;
				dialog.dismiss();
				// A cancelled fetch hands nothing over.
				if (quit[0]) return;
				if (error != null) {
					Log.w(TAG, "ui| fetch failed: " + error);
					say(String.valueOf(error.getMessage()));
					return;
				}
				onDone.got(got);
			});
		}, "explorer-fetch").start();
	}

	// ---- Multi-column rows: icon, name, size, date. ----

	private View colRow(Context ctx, Entry e) {
		LinearLayout row = Ui.row(ctx);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 12), 0);
		row.setMinimumHeight(Ui.dp(ctx, 48));
		if (checkCol()) row.addView(checkCell(ctx, e));
		int iconSize = Ui.dp(ctx, ICON_DP);
		// A glyph, covered by a thumbnail for local media and remote images.
		FrameLayout tile = new FrameLayout(ctx);
		TextView glyph = Ui.body(ctx, e.dir ? "📁" : "📄");
		glyph.setTextSize(18);
		glyph.setGravity(Gravity.CENTER);
		tile.addView(glyph, new FrameLayout.LayoutParams(iconSize, iconSize));
		// Local media load a thumbnail from the real path, so primary-storage grants use the file
		// path. Remote images pass size and mtime along with the path.
		if (!e.dir && LOCAL.equals(device) && Thumbs.media(e.name)) {
			ImageView still = new ImageView(ctx);
			still.setScaleType(ImageView.ScaleType.CENTER_CROP);
			tile.addView(still, new FrameLayout.LayoutParams(iconSize, iconSize));
			Thumbs.load(realPath(childPath(e.name)), still, iconSize);
		} else if (!e.dir && !e.up && !LOCAL.equals(device) && Thumbs.remoteImage(e.name)) {
			ImageView still = new ImageView(ctx);
			still.setScaleType(ImageView.ScaleType.CENTER_CROP);
			tile.addView(still, new FrameLayout.LayoutParams(iconSize, iconSize));
			Thumbs.loadRemote(device, childPath(e.name), e.size, e.mtime, still, iconSize);
		}
		LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(iconSize, iconSize);
		icon.setMarginEnd(Ui.dp(ctx, 10));
		row.addView(tile, icon);
		TextView title = Ui.body(ctx, e.up ? ".. " + Ui.text("phone.files.up") : e.name);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		if (e.up) title.setTextColor(Ui.color(ctx, R.color.pm_muted));
		row.addView(title, Ui.grow());
		// A file the sync has not sent yet shows "waiting" in the size column.
		boolean waits = !e.dir && !e.up && LOCAL.equals(device)
			&& !unsent.isEmpty() && unsent.contains(realPath(childPath(e.name)));
		Sync.Pair pair = LOCAL.equals(device) && e.dir && !e.up
			? Sync.pairFrom(syncPath(e)) : null;
		// The size column holds, in order of precedence, the pair mark for a sync source folder,
		// the waiting label, or the file size.
		if (pair != null) {
			// A sync source folder shows its pair mark in the size column.
			FrameLayout box = new FrameLayout(ctx);
			View spot = Sync.mark(host, pair);
			spot.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(ctx, 48), Ui.dp(ctx, 48),
				Gravity.END | Gravity.CENTER_VERTICAL));
			box.addView(spot);
			LinearLayout.LayoutParams boxAt = new LinearLayout.LayoutParams(Ui.dp(ctx, SIZE_DP), Ui.dp(ctx, 48));
			boxAt.setMarginStart(Ui.dp(ctx, 8));
			row.addView(box, boxAt);
		} else if (waits) {
			TextView wait = cell(ctx, Ui.text("phone.sync.waiting"), SIZE_DP);
			// Waiting uses the bad colour when the band's pair is halted or failed, and the warn
			// colour otherwise.
			wait.setTextColor(Ui.color(ctx, bandStuck() ? R.color.pm_bad : R.color.pm_warn));
			row.addView(wait);
		} else row.addView(cell(ctx, e.dir || e.up ? "" : bytes(e.size), SIZE_DP));
		// Dates at or below zero leave the cell blank.
		row.addView(cell(ctx, e.up || e.mtime <= 0 ? "" : shortDay(e.mtime), DATE_DP));
		return row;
	}

	/**
	 * A fixed-width, end-aligned cell with an 8dp start margin, matching the header columns.
	 */
	private TextView cell(Context ctx, String word, int width) {
		TextView cell = Ui.muted(ctx, word);
		cell.setSingleLine(true);
		cell.setGravity(Gravity.END);
		LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(Ui.dp(ctx, width), LinearLayout.LayoutParams.WRAP_CONTENT);
		at.setMarginStart(Ui.dp(ctx, 8));
		cell.setLayoutParams(at);
		return cell;
	}

	/** MM-dd within this year, yy-MM-dd before it. */
	private static String shortDay(long mtime) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(mtime * 1000);
		// Example: a file from 5 March of the current year shows 03-05; one from 5 March 2023
		// shows 23-03-05.
		String shape = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "MM-dd" : "yy-MM-dd";
		return new SimpleDateFormat(shape, Locale.ROOT).format(then.getTime());
	}

	/** The real file path of a SAF path on primary storage; other paths as they are. */
	private String realPath(String shown) {
		if (!shown.startsWith("/saf/")) return shown;
		for (PhoneStore.Place place : new PhoneStore(this).places()) {
			// Uses the same prefix match as shownPath, but only primary trees map to a file path;
			// others keep the /saf/ form.
			if ((shown.equals(place.path) || shown.startsWith(place.path + "/"))
				&& DocumentsContract.getTreeDocumentId(place.tree).startsWith("primary:")) {
				shown = Ui.storageRoot() + (place.sub.isEmpty() ? "" : "/" + place.sub)
					+ shown.substring(place.path.length());
				break;
			}
		}
		return shown;
	}

	/** A column header; a tap sorts by it, another tap flips the order. Size and date start descending. */
	private TextView colWord(String key, String label) {
		TextView word = Ui.muted(this, Ui.text(label));
		word.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
		word.setOnClickListener(v -> {
			if (key.equals(sortKey)) sortDesc = !sortDesc;
			else {
				sortKey = key;
				sortDesc = "date".equals(key) || "size".equals(key);
			}
			// The choice is saved at once, so panes built later open with it.
			Ui.prefs(this).edit().putString(KEY_SORT, sortKey).putBoolean(KEY_SORT_DESC, sortDesc).apply();
			// Same rows, new order.
			List<Entry> again = new ArrayList<>(rows.items);
			again.sort(order());
			rows.set(again);
		});
		return word;
	}

	/** Column headers; hidden at the roots. */
	private View colsHead() {
		cols = Ui.row(this);
		cols.setGravity(Gravity.CENTER_VERTICAL);
		cols.setPadding(Ui.dp(this, 62), 0, Ui.dp(this, 12), 0);
		cols.setMinimumHeight(Ui.dp(this, 40));
		colName = colWord("name", "phone.files.col_name");
		colExt = colWord("ext", "phone.files.col_ext");
		colSize = colWord("size", "phone.files.col_size");
		colDate = colWord("date", "phone.files.col_date");
		// Name and ext share one cell; ext sits at the end of a typical camera file name.
		FrameLayout nameCell = new FrameLayout(this);
		TextView sizing = Ui.body(this, CAMERA_NAME);
		// Ext is end-aligned within the width of the sample camera name, so its label sits roughly
		// where extensions end in typical rows. Name overlays it at the start of the same cell.
		colExt.setMinWidth((int) Math.ceil(sizing.getPaint().measureText(CAMERA_NAME)));
		colExt.setGravity(Gravity.END);
		nameCell.addView(colExt, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
		nameCell.addView(colName, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
		cols.addView(nameCell, Ui.grow());
		for (TextView word : new TextView[] {colSize, colDate}) {
			word.setGravity(Gravity.END);
			// Size and date headers both use DATE_DP. SIZE_DP and DATE_DP are both 58, which
			// matches the row cells.
			LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(Ui.dp(this, DATE_DP), LinearLayout.LayoutParams.WRAP_CONTENT);
			at.setMarginStart(Ui.dp(this, 8));
			cols.addView(word, at);
		}
		LinearLayout block = Ui.column(this);
		block.addView(cols, Ui.fill());
		block.addView(Ui.line(this));
		colsBox = block;
		paintCols();
		return block;
	}

	private void paintCols() {
		if (colsBox == null) return;
		colsBox.setVisibility(here.isEmpty() ? View.GONE : View.VISIBLE);
		// The start padding lines the headers up with the row text: 16dp of row padding, the check
		// column when shown, and 46dp for the 36dp icon plus its 10dp margin.
		cols.setPadding(Ui.dp(this, 16 + (checkCol() ? CHECK_DP : 0) + 46), 0, Ui.dp(this, 12), 0);
		TextView[] words = {colName, colExt, colSize, colDate};
		String[][] marks = {
			{"name", "phone.files.col_name"},
			{"ext", "phone.files.col_ext"},
			{"size", "phone.files.col_size"},
			{"date", "phone.files.col_date"},
		};
		for (int i = 0; i < 4; i++) {
			boolean on = marks[i][0].equals(sortKey);
			// The active column is accented and gets ▼ when descending or ▲ when ascending.
			words[i].setText(Ui.text(marks[i][1]) + (on ? sortDesc ? " ▼" : " ▲" : ""));
			words[i].setTextColor(Ui.color(this, on ? R.color.pm_accent : R.color.pm_muted));
		}
	}

	private Comparator<Entry> order() {
		// The case-insensitive name order is the base key and breaks ties for every other key.
		// Example: size descending puts a 5 MB file before a 1 MB one, and equal sizes fall back
		// to reversed name order, since the whole chain is reversed.
		Comparator<Entry> key = (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
		switch (sortKey) {
			case "ext" -> key = Comparator.comparing((Entry e) -> ext(e.name)).thenComparing(key);
			case "date" -> key = Comparator.<Entry>comparingLong(e -> e.mtime).thenComparing(key);
			case "size" -> key = Comparator.<Entry>comparingLong(e -> e.size).thenComparing(key);
		}
		if (sortDesc) key = key.reversed();
		Comparator<Entry> chain = key;
		// Up stays first and folders come before files, whatever the sort.
		return (a, b) -> a.up != b.up ? a.up ? -1 : 1
			: a.dir != b.dir ? a.dir ? -1 : 1 : chain.compare(a, b);
	}

	private static String ext(String name) {
		// Lower-cased text after the last dot. No dot, or a dot only at index 0, gives empty.
		// Examples: Photo.JPG gives jpg, .bashrc gives an empty string.
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
	}

	/** Sizes in 1024 steps: B, KB, MB, GB, TB. */
	static String bytes(long size) {
		// Example: 1536 gives 1.5 KB, and 10485760 gives 10 MB because values of 10 or more drop
		// the decimal. Values beyond TB stay in TB.
		if (size < 1024L) return size + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double shown = size;
		int step = -1;
		while (shown >= 1024 && step < units.length - 1) {
			shown /= 1024;
			step++;
		}
		return (shown >= 10 ? String.format(Locale.ROOT, "%.0f", shown) : String.format(Locale.ROOT, "%.1f", shown))
			+ " " + units[step];
	}

	/** Where the pane was: device, folder, and back stack. */
	private static final class Frame {
		final String device;
		final String name;
		final String here;
		final ArrayDeque<String> back;

		Frame(String device, String name, String here, ArrayDeque<String> back) {
			this.device = device;
			this.name = name;
			this.here = here;
			// The Back stack is copied, so later navigation does not change the saved frame.
			this.back = new ArrayDeque<>(back);
		}
	}

	/** place is a root row's path; up is the synthetic first row; add asks for a folder to grant. */
	static final class Entry {
		final String name;
		final boolean dir;
		final long size;
		final long mtime;
		final String place;
		final String sub;
		final boolean add;
		final boolean up;
		// The real file path of a primary-storage grant, when known.
		String real;

		/**
		 * A single shared instance prepended to every listing; code tests the up flag instead of
		 * comparing references.
		 */
		static final Entry UP = new Entry();

		private Entry() {
			name = "..";
			dir = true;
			size = 0;
			mtime = 0;
			place = null;
			sub = "";
			add = false;
			up = true;
		}

		/**
		 * A listing row built from the engine's JSON; missing fields become empty, false or 0.
		 */
		Entry(JSONObject item) {
			name = item.optString("name");
			dir = item.optBoolean("dir");
			size = item.optLong("size");
			mtime = item.optLong("mtime");
			place = null;
			sub = "";
			add = false;
			up = false;
		}

		/**
		 * A root row: always a folder, with no size or date.
		 */
		Entry(String name, String place, String sub, boolean add) {
			this.name = name;
			dir = true;
			size = 0;
			mtime = 0;
			this.place = place;
			this.sub = sub;
			this.add = add;
			up = false;
		}
	}

	/**
	 * The list adapter. items is also read directly by the click handlers and the selection code,
	 * so it must always match what is shown.
	 */
	private final class Rows extends BaseAdapter {
		final List<Entry> items = new ArrayList<>();
		private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

		/**
		 * Every replacement repaints the column head and repaints the band as navigation, which
		 * asks for the unsent files again.
		 */
		void set(List<Entry> next) {
			items.clear();
			items.addAll(next);
			notifyDataSetChanged();
			paintCols();
			paintBand(true);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int at) {
			return items.get(at);
		}

		@Override
		public long getItemId(int at) {
			return at;
		}

		@Override
		public View getView(int at, View reuse, ViewGroup parent) {
			// Views are not recycled; each call builds a fresh row.
			Entry e = items.get(at);
			Context ctx = ExplorerPane.this;
			if (e.place != null || e.add) {
				// Root rows: glyph, name, and what the place is underneath.
				LinearLayout r = Ui.row(ctx);
				int pad = Ui.dp(ctx, 16);
				r.setPadding(pad, Ui.dp(ctx, 10), pad, Ui.dp(ctx, 10));
				r.setMinimumHeight(Ui.dp(ctx, 52));
				if (checkCol()) r.addView(checkCell(ctx, e));
				TextView mark = Ui.body(ctx, e.add ? "＋" : e.dir ? "📁" : "📄");
				if (e.add) mark.setTextColor(Ui.color(ctx, R.color.pm_accent));
				mark.setTextSize(18);
				LinearLayout.LayoutParams markAt = Ui.wrap();
				markAt.setMarginEnd(Ui.dp(ctx, 14));
				r.addView(mark, markAt);
				LinearLayout col = Ui.column(ctx);
				TextView name = Ui.body(ctx, e.name);
				name.setSingleLine(true);
				name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				col.addView(name, Ui.fill());
				if (e.add) name.setTextColor(Ui.color(ctx, R.color.pm_accent));
				// For root and add rows the detail line is their sub text; the other branches
				// cover rows without a place.
				String date = e.mtime > 0 ? day.format(new Date(e.mtime * 1000)) : "";
				String detail = e.up ? Ui.text("phone.files.up")
					: e.place != null || e.add ? e.sub
					: e.dir ? date
					: bytes(e.size) + (date.isEmpty() ? "" : " · " + date);
				if (!detail.isEmpty()) col.addView(Ui.muted(ctx, detail), Ui.fill());
				r.addView(col, Ui.grow());
				// A local root that is a sync source shows its pair mark at the end of the row.
				Sync.Pair pair = LOCAL.equals(device) && e.dir && !e.up && !e.add
					? Sync.pairFrom(syncPath(e)) : null;
				if (pair != null) r.addView(Sync.mark(host, pair));
				return r;
			}
			return colRow(ctx, e);
		}
	}

	// ---- Sync band: shown inside a sync source folder. ----

	private FrameLayout bandIconBox;
	private ImageView bandIcon;
	private LinearLayout band;
	private TextView bandWord, bandRoom, bandTo, bandGo;
	private View bandRule;
	private MaterialButton bandNow;
	/**
	 * The pair the band currently shows; it is null outside a sync source.
	 */
	private Sync.Pair bandPair;

	/**
	 * Builds the band hidden. Tapping it opens the pair's summary in SyncActivity. Send now asks
	 * the engine to send at once and only logs errors.
	 */
	private View syncBand() {
		LinearLayout block = Ui.column(this);
		band = Ui.row(this);
		band.setGravity(Gravity.CENTER_VERTICAL);
		band.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
		band.setMinimumHeight(Ui.dp(this, 48));
		bandIconBox = new FrameLayout(this);
		LinearLayout.LayoutParams iconAt = new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24));
		iconAt.setMarginEnd(Ui.dp(this, 12));
		band.addView(bandIconBox, iconAt);
		LinearLayout col = Ui.column(this);
		LinearLayout word = Ui.row(this);
		word.setGravity(Gravity.CENTER_VERTICAL);
		bandWord = Ui.body(this, "");
		bandWord.setMaxLines(1);
		bandWord.setEllipsize(TextUtils.TruncateAt.END);
		word.addView(bandWord, Ui.grow());
		bandRoom = Ui.muted(this, "");
		bandRoom.setSingleLine(true);
		bandRoom.setTextSize(13);
		LinearLayout.LayoutParams roomAt = Ui.wrap();
		roomAt.setMarginStart(Ui.dp(this, 8));
		word.addView(bandRoom, roomAt);
		col.addView(word, Ui.fill());
		bandTo = Ui.muted(this, "");
		bandTo.setSingleLine(true);
		bandTo.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		col.addView(bandTo, Ui.fill());
		band.addView(col, Ui.grow());
		bandNow = boxButton(Ui.text("phone.sync.send_now"), Ui.color(this, R.color.pm_line), 0);
		bandNow.setOnClickListener(v -> {
			Engine engine = EngineService.engine();
			if (engine == null || bandPair == null) return;
			String id = bandPair.id;
			Work.run(host, () -> engine.syncSendNow(id), err -> {
				if (err != null) Log.w(TAG, "ui| sync send now failed: " + err);
			});
		});
		LinearLayout.LayoutParams nowAt = Ui.wrap();
		nowAt.setMarginStart(Ui.dp(this, 8));
		band.addView(bandNow, nowAt);
		bandGo = Ui.muted(this, "›");
		bandGo.setTextSize(20);
		LinearLayout.LayoutParams goAt = Ui.wrap();
		goAt.setMarginStart(Ui.dp(this, 8));
		band.addView(bandGo, goAt);
		band.setOnClickListener(v -> {
			if (bandPair != null) startActivity(new Intent(this, SyncActivity.class)
				.putExtra("sync_id", bandPair.id).putExtra("sync_summary", true));
		});
		TypedValue ripple = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
		band.setForeground(getDrawable(ripple.resourceId));
		block.addView(band, Ui.fill());
		block.addView(bandRule = Ui.line(this));
		block.setVisibility(View.GONE);
		return block;
	}

	/** The band's pair is halted or failed. */
	private boolean bandStuck() {
		return bandPair != null && (Sync.halted(bandPair) || "failed".equals(bandPair.state));
	}

	/** The sync band over a folder inside a sync source: state, target, room, and what waits. */
	private void paintBand(boolean navigated) {
		if (band == null) return;
		// Only a local folder inside a sync source shows the band. realPath lets a primary grant's
		// /saf/ path match its pair's real path.
		Sync.Pair mine = LOCAL.equals(device) && !here.isEmpty()
			? Sync.pairOver(realPath(here)) : null;
		bandPair = mine;
		View block = (View) band.getParent();
		block.setVisibility(mine == null ? View.GONE : View.VISIBLE);
		if (mine == null) {
			// Outside a sync source nothing is waiting.
			if (!unsent.isEmpty()) unsent = new HashSet<>();
			unsentKey = "";
			return;
		}
		bandIconBox.removeAllViews();
		bandIconBox.addView(Sync.icon(host, mine),
			new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
		// cramped means low on far room while otherwise running normally. It takes over the band
		// word and the warn colour.
		boolean cramped = mine.low && !mine.paused && "ok".equals(mine.state);
		bandWord.setText(mine.paused ? Ui.text("phone.sync.paused")
			: cramped ? Ui.text("phone.sync.low", "room", bytes(mine.room)) : Sync.word(mine));
		bandTo.setText("→ " + Sync.toLabel(EngineService.engine(), mine));
		// The room-left note shows only when the far total is known and the pair is neither
		// cramped nor halted.
		boolean room = mine.farTotal > 0 && !cramped && !Sync.halted(mine);
		bandRoom.setText(room ? Ui.text("phone.sync.room_left", "room", bytes(mine.room)) : "");
		bandRoom.setVisibility(room ? View.VISIBLE : View.GONE);
		boolean wedged = bandStuck();
		bandWord.setTextColor(Ui.color(this, wedged ? R.color.pm_bad : cramped ? R.color.pm_warn : R.color.pm_fg));
		bandWord.setMaxLines(Sync.halted(mine) ? 2 : 1);
		band.setBackgroundColor(wedged ? ColorUtils.setAlphaComponent(Ui.color(this, R.color.pm_bad), 34)
			: Ui.color(this, R.color.pm_sunken));
		bandNow.setText(Ui.text("phone.sync.send_now"));
		// A halted pair trades the › arrow for a Send now button, and its word may wrap to two
		// lines.
		bandNow.setVisibility(Sync.halted(mine) ? View.VISIBLE : View.GONE);
		bandGo.setVisibility(Sync.halted(mine) ? View.GONE : View.VISIBLE);
		// Ask for the unsent files only when the pair's progress changed, or on navigation.
		String key = mine.id + "|" + mine.state + "|" + mine.paused + "|"
			+ mine.left + "|" + mine.done + "|" + mine.lastOk;
		if (navigated || !key.equals(unsentKey)) {
			unsentKey = key;
			askUnsent(mine.id);
		}
	}

	private void askUnsent(String pair) {
		Engine engine = EngineService.engine();
		if (engine == null) return;
		// One ask at a time; another request waits for the first answer.
		if (unsentAsking) {
			unsentAgain = true;
			return;
		}
		unsentAsking = true;
		String[] reply = {"[]"};
		Work.run(
			host,
			() -> reply[0] = engine.syncUnsent(pair),
			err -> {
				unsentAsking = false;
				Sync.Pair now = bandPair;
				// The band moved on to another pair; drop the answer.
				if (now == null || !now.id.equals(pair)) {
					unsentAgain = false;
					return;
				}
				// When an ask was queued, this answer may be stale, so it is dropped and the same
				// pair is asked again.
				if (unsentAgain) {
					unsentAgain = false;
					askUnsent(pair);
					return;
				}
				if (err != null) {
					Log.w(TAG, "ui| sync unsent failed: " + err);
					return;
				}
				Set<String> next = new HashSet<>();
				try {
					JSONArray queue = new JSONArray(reply[0]);
					for (int i = 0; i < queue.length(); i++) next.add(queue.getString(i));
				} catch (Exception e) {
					Log.w(TAG, "ui| sync unsent unreadable: " + e);
					return;
				}
				// Rows redraw only when the set of waiting files actually changed.
				if (next.equals(unsent)) return;
				unsent = next;
				rows.notifyDataSetChanged();
			}
		);
	}
}
