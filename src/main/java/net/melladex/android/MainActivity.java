package net.melladex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Watcher;

/**
 * The start: this phone's files and the sessions of the device they show, behind two tabs, with
 * the power switch, the settings and the device and organisation screens in the bar.
 */
public final class MainActivity extends Activity implements Watcher {
	/** Request code of the tunnel's consent screen. */
	private static final int ASK_TUNNEL = 7;
	/** Request code of the notification permission. */
	private static final int ASK_NOTIFY = 8;

	private static boolean proxySet;

	private final Handler ui = new Handler(Looper.getMainLooper());
	private ExplorerPane files;
	private SessionsPane sessions;
	private FrameLayout body;
	private int tab;
	private boolean resumed;
	/** The power switch turned the engine on, and the tunnel waits for it. */
	private boolean poweredOn;
	private String joinLink;
	private String device = ExplorerPane.LOCAL;
	private String deviceName = "";

	/** The WebView proxy is set once per process. */
	static boolean proxyWasSet() {
		return proxySet;
	}

	static void markProxySet() {
		proxySet = true;
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		if (Ui.powerWanted(this)) startService(new Intent(this, EngineService.class));
		deviceName = Ui.text("phone.list.this_phone");
		files = new ExplorerPane(this, new Intent()
				.putExtra(ExplorerPane.EXTRA_DEVICE, ExplorerPane.LOCAL)
				.putExtra(ExplorerPane.EXTRA_NAME, deviceName), this::finish, false);
		files.setOnDevice((id, label) -> {
			device = id;
			deviceName = label;
			sessions.goTo(id, label);
		});
		sessions = new SessionsPane(this, () -> show(0));
		sessions.goTo(device, deviceName);
		body = new FrameLayout(this);
		setContentView(body);
		show(Ui.START_SESS.equals(Ui.startMode(this)) ? 1 : 0);
		joinLink = getIntent().getStringExtra(JoinActivity.EXTRA_JOIN);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String link = intent.getStringExtra(JoinActivity.EXTRA_JOIN);
		if (link != null) {
			joinLink = link;
			handJoin();
		}
	}

	/** Shows the files (0) or the sessions (1) pane, with the tabs and the bar in its head. */
	private void show(int which) {
		if (tab == 1 && which != 1 && resumed) sessions.hidden();
		tab = which;
		files.setTabs(null);
		sessions.setTabs(null);
		body.removeAllViews();
		LinearLayout bar = Ui.row(this);
		bar.addView(Ui.tabs(this, new String[] {
				Ui.text("phone.settings.start_files"), Ui.text("phone.settings.start_sessions")},
				which, this::show));
		bar.addView(button(R.drawable.ic_power, Ui.powerWanted(this) ? R.color.pm_ok : R.color.pm_muted,
				"phone.power", v -> power()));
		bar.addView(button(R.drawable.ic_settings, R.color.pm_fg, "phone.settings",
				v -> startActivity(new Intent(this, SettingsActivity.class))));
		bar.addView(button(R.drawable.ic_more, R.color.pm_fg, "phone.menu", this::more));
		if (which == 0) {
			files.setTabs(bar);
			body.addView(files.root());
		} else {
			sessions.setTabs(bar);
			body.addView(sessions.root());
			if (resumed) sessions.shown();
		}
	}

	private ImageButton button(int icon, int tint, String desc, View.OnClickListener onClick) {
		ImageButton b = new ImageButton(this);
		b.setImageResource(icon);
		b.setBackground(null);
		b.setColorFilter(Ui.color(this, tint));
		b.setContentDescription(Ui.text(desc));
		int tap = Ui.dp(this, Ui.TOUCH_DP);
		b.setLayoutParams(new LinearLayout.LayoutParams(tap, tap));
		b.setOnClickListener(onClick);
		return b;
	}

	/** The power switch: the engine runs only while it is wanted. */
	private void power() {
		boolean on = !Ui.powerWanted(this);
		Ui.setPowerWanted(this, on);
		poweredOn = on;
		Intent service = new Intent(this, EngineService.class);
		if (on) startService(service);
		else {
			DeviceNetwork.stop(this);
			stopService(service);
		}
		show(tab);
		ui.postDelayed(this::attach, 250);
	}

	/** The current device's screen and menu, and the organisations. */
	private void more(View anchor) {
		Model model = Model.read(EngineService.engine());
		Model.Device d = model == null ? null
				: ExplorerPane.LOCAL.equals(device) ? model.self() : model.find(device);
		PopupMenu menu = new PopupMenu(this, anchor);
		if (d != null) {
			menu.getMenu().add(d.name).setOnMenuItemClickListener(i -> {
				startActivity(new Intent(this, DeviceActivity.class)
						.putExtra(DeviceActivity.EXTRA_DEVICE, d.id));
				return true;
			});
			menu.getMenu().add(d.name + " ⋯").setOnMenuItemClickListener(i -> {
				DeviceMenu.show(this, d, true, this::changed);
				return true;
			});
		}
		menu.getMenu().add(Ui.text("org.section")).setOnMenuItemClickListener(i -> {
			startActivity(new Intent(this, OrgsActivity.class));
			return true;
		});
		menu.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		files.resume();
		files.tintDiag();
		sessions.tintDiag();
		if (tab == 1) sessions.shown();
		attach();
		askOnce();
	}

	@Override
	protected void onPause() {
		resumed = false;
		ui.removeCallbacksAndMessages(null);
		files.pause();
		if (tab == 1) sessions.hidden();
		Engine engine = EngineService.engine();
		if (engine != null) engine.watch(null);
		super.onPause();
	}

	/** Takes the engine's watch once the service has started the engine; until then, looks again. */
	private void attach() {
		if (!resumed) return;
		Engine engine = EngineService.engine();
		if (engine == null) {
			if (Ui.powerWanted(this)) ui.postDelayed(this::attach, 250);
			return;
		}
		engine.watch(this);
		changed();
		// After power on, the panes read again and take their listeners and watches, and the tunnel
		// comes back where consent stands, as on resume.
		if (poweredOn) {
			poweredOn = false;
			files.pause();
			files.resume();
			if (tab == 1) sessions.shown();
			askOnce();
		}
	}

	/** Asks once for notifications, and for the tunnel; after that the tunnel starts where consent stands. */
	private void askOnce() {
		if (!Ui.askedNotify(this)) {
			Ui.markAskedNotify(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFY);
				return;
			}
		}
		if (!Ui.powerWanted(this) || !DeviceNetwork.available()) return;
		boolean ask = !Ui.askedTunnel(this);
		if (ask) Ui.markAskedTunnel(this);
		DeviceNetwork.ensure(this, ASK_TUNNEL, ask);
	}

	@Override
	public void changed() {
		files.changed();
		sessions.changed();
		ui.post(this::handJoin);
	}

	/** A join link that came before the engine goes on to JoinActivity once the state has orgs. */
	private void handJoin() {
		if (joinLink == null) return;
		Model model = Model.read(EngineService.engine());
		if (model == null || model.orgs == null) return;
		String link = joinLink;
		joinLink = null;
		startActivity(new Intent(this, JoinActivity.class).setData(Uri.parse(link)));
	}

	@Override
	public void onBackPressed() {
		if (tab == 1) show(0);
		else if (!files.back()) super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == ASK_TUNNEL) DeviceNetwork.onConsentResult(this, result == RESULT_OK);
		else files.activityResult(request, result, data);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
		super.onRequestPermissionsResult(request, perms, results);
		if (request == Sync.REQUEST_MEDIA) Sync.mediaAnswered(this, perms, results);
		else if (request == ASK_NOTIFY) askOnce();
	}
}
