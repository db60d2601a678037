/*
 * Shows the device's organisation seats, pending joins and, for admins, join requests, join links
 * and the organisation's name and tag, and runs the matching engine calls. onCreate builds a fixed
 * bar and a scrolling column; onResume calls load, which fetches the admin lists off the main
 * thread and then has draw rebuild the column from the engine's Model. Every action opens a dialog
 * and goes through call (or makeLink), which runs the engine call on the worker, reads the JSON
 * reply's refusal or data, and reloads the screen. Links arriving by intent either open the join
 * dialog here or go to MainActivity when no engine or organisations exist yet.
 */
package net.melladex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.melladex.android.Model.Device;
import net.melladex.android.Model.Orgs;
import net.melladex.android.Model.Seat;
import net.melladex.mobile.Engine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Organisations: the seats this device holds, pending joins, and for admins the join requests,
 * join links, and the organisation's name and tag.
 */
public final class OrgsActivity extends Activity {

	/**
	 * Key under which openedWith hands the link string to MainActivity when this screen cannot
	 * handle it yet.
	 */
	static final String EXTRA_JOIN = "net.melladex.android.JOIN_LINK";
	private static final String TAG = "MELLADEX";

	/** One engine call, on the worker thread. */
	interface Reply {
		String get() throws Exception;
	}

	/** A successful call's data, on the main thread. */
	interface Then {
		void done(Object data) throws Exception;
	}

	/**
	 * The scrolling column that draw empties and refills; it is set in onCreate, so load and draw
	 * rely on onCreate having run first.
	 */
	private LinearLayout content;
	/**
	 * Join requests and join links from the last admin fetch; load replaces both lists whole, and
	 * clears them for non-admins so draw never shows another seat's items.
	 */
	private List<JSONObject> reqs = new ArrayList<>();
	private List<JSONObject> links = new ArrayList<>();
	/** The last reply of a join link request, written by the worker. */
	private String lastReply = "";

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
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
		int side = Ui.dp(this, 48);
		back.setLayoutParams(new LinearLayout.LayoutParams(side, side));
		back.setOnClickListener(v -> finish());
		bar.addView(back);
		TextView head = Ui.body(this, Ui.text("org.section"));
		head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		head.setPadding(Ui.dp(this, 8), 0, 0, 0);
		bar.addView(head, Ui.grow());
		root.addView(bar, Ui.fill());
		root.addView(Ui.line(this));

		// Everything below the bar goes in this scroll view, so long lists of seats, requests and
		// links stay reachable.
		ScrollView scroll = new ScrollView(this);
		content = Ui.column(this);
		int m = Ui.dp(this, 16);
		content.setPadding(m, m, m, m);
		scroll.addView(content);
		// Height 0 with weight 1 lets the scroll view take all the height left under the bar and
		// its divider line.
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		// Only the link in the launching intent is handled here; the first load comes from
		// onResume, which follows onCreate.
		openedWith(getIntent());
	}

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// A link delivered to an instance that is already open goes through the same path as one
		// in the launching intent.
		openedWith(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes seats and admin lists after returning from other
		// screens or dialogs.
		load();
	}

	/**
	 * A join link opened with this app: with the engine up the join dialog opens here; otherwise
	 * the link is handed to the main screen.
	 */
	private void openedWith(Intent i) {
		Uri at = i == null ? null : i.getData();
		// With no data URI this is a plain open of the screen, and there is no link to act on.
		if (at == null) return;
		Engine engine = EngineService.engine();
		Model m = Model.read(engine);
		// The join dialog needs a running engine with organisation data; without them the link is
		// forwarded and this screen closes so it does not stay under the main screen.
		if (engine == null || m == null || m.orgs == null) {
			Log.i(TAG, "ui| join link before the engine — handing it to the main screen");
			startActivity(new Intent(this, MainActivity.class)
					.putExtra(EXTRA_JOIN, at.toString())
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return;
		}
		// The link is first checked with the engine, and the user is asked before any join is
		// sent.
		peekThenAsk(engine, at.toString());
	}

	private void load() {
		Engine engine = EngineService.engine();
		Model m = Model.read(engine);
		if (engine == null || m == null || m.orgs == null) {
			// Without an engine or organisation data there is nothing to show, so the screen
			// closes.
			finish();
			return;
		}
		Seat seat = m.orgs.currentSeat();
		boolean admin = seat != null && seat.admin();
		// Non-admins never fetch requests or links, so they draw at once with empty lists.
		if (!admin) {
			reqs = new ArrayList<>();
			links = new ArrayList<>();
			draw();
			return;
		}
		// Results are gathered in fresh lists that only the worker fills; the fields are swapped
		// in the callback, so draw never reads a list that is still being filled.
		List<JSONObject> gotReqs = new ArrayList<>();
		List<JSONObject> gotLinks = new ArrayList<>();
		Work.run(this, () -> {
			gotReqs.addAll(list(engine.joinRequests()));
			gotLinks.addAll(list(engine.joinLinks()));
		}, e -> {
			// A failure is only logged; whatever was gathered before it is still shown, for
			// example requests without links when joinLinks failed.
			if (e != null) Log.w(TAG, "ui| org lists failed: " + e);
			reqs = gotReqs;
			links = gotLinks;
			draw();
		});
	}

	/** The objects of a reply's {@code data} array; empty when it has none. */
	private static List<JSONObject> list(String reply) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = new JSONObject(reply).optJSONArray("data");
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	/**
	 * Rebuilds the whole column in a fixed order: seats, pending seats, the paste row, requests,
	 * links, then names and tags. It leaves the column empty when the engine is gone.
	 */
	private void draw() {
		content.removeAllViews();
		Engine engine = EngineService.engine();
		Model m = Model.read(engine);
		if (engine == null || m == null || m.orgs == null) return;
		Orgs orgs = m.orgs;
		Seat seat = orgs.currentSeat();
		boolean admin = seat != null && seat.admin();

		for (Seat s : orgs.seats) {
			// The current seat gets a ✓ and no tap action, and only it shows the pending request
			// count; each other seat opens the move dialog.
			boolean here = s.accountId.equals(orgs.current);
			String sub = role(s.role) + (here && orgs.requests > 0
					? " · " + Ui.text("org.requests", "n", String.valueOf(orgs.requests)) : "");
			content.addView(row(here ? "✓" : "", orgs.label(s), sub,
					here ? null : v -> askMove(engine, m, s)), Ui.fill());
		}
		for (Seat s : orgs.pending) {
			// Pending seats are dimmed and have no tap action; an unnamed one shows the default
			// organisation text.
			View r = row("", s.name.isEmpty() ? Ui.text("org.mine") : s.name,
					Ui.text("org.waiting"), null);
			r.setAlpha(0.6f);
			content.addView(r, Ui.fill());
		}
		content.addView(row("＋", Ui.text("org.paste"), "",
				v -> askPaste(engine)), Ui.fill());

		String who = seat == null ? "" : orgs.label(seat);

		// The requests heading appears only for admins when at least one request exists, and is
		// prefixed with the current seat's label.
		if (admin && !reqs.isEmpty()) {
			content.addView(Ui.heading(this, who + " — "
					+ Ui.text("org.h_requests", "n", String.valueOf(reqs.size()))), Ui.fill());
			for (JSONObject r : reqs) {
				content.addView(row("", r.optString("email"),
						role(r.optString("role")) + " · " + ago(r.optString("requested_at")),
						null), Ui.fill());
				// Each request row is followed by a right-aligned pair of Deny and Approve
				// buttons, each carrying that request's id.
				LinearLayout act = Ui.row(this);
				act.setGravity(Gravity.END);
				act.addView(button(Ui.text("org.deny"),
						v -> answer(engine, r.optString("request_id"), false)));
				act.addView(button(Ui.text("org.approve"),
						v -> answer(engine, r.optString("request_id"), true)));
				content.addView(act, Ui.fill());
			}
		}

		if (admin) {
			content.addView(Ui.heading(this, who + " — " + Ui.text("org.h_links")), Ui.fill());
			for (JSONObject l : links) {
				// The link_row text takes the role by key and the expiry by a literal {when}
				// replacement; an unparsable expiry leaves it blank.
				content.addView(row("", Ui.text("org.link_row",
						"role", role(l.optString("role")))
								.replace("{when}", when(l.optString("expires_at"))),
						Ui.text("org.revoke"),
						v -> askRevoke(engine, l.optString("link_id"))), Ui.fill());
			}
			// The ＋ already sits in the mark column, so the same mark is stripped from the label
			// text.
			content.addView(row("＋", Ui.text("org.new_link").replace("＋ ", ""), "",
					v -> askNewLink(engine)), Ui.fill());
		}

		if (seat != null) {
			content.addView(Ui.heading(this, Ui.text("org.h_names")), Ui.fill());
			String name = seat.name.isEmpty() ? Ui.text("org.mine") : seat.name;
			content.addView(pair(Ui.text("org.name"), name,
					admin ? v -> askEdit(engine, "name", seat.name) : null), Ui.fill());
			// The tag hint defaults to "host.<tag>" and is replaced by the first device whose tag
			// matches; with tag "acme" and no such device it reads host.acme.
			String example = "host." + seat.tag;
			for (Device d : m.devices) {
				if (!d.tag.isEmpty() && d.tag.equals(seat.tag)) { example = d.name; break; }
			}
			content.addView(pair(Ui.text("org.tag"),
					seat.tag + "\n" + Ui.text("org.tag_hint", "example", example),
					admin ? v -> askEdit(engine, "tag", seat.tag) : null), Ui.fill());
			Device self = m.self();
			content.addView(pair(Ui.text("org.my_tag"),
					orgs.tag + "\n" + Ui.text("org.my_tag_hint", "example",
							(self == null ? "" : self.name) + "." + orgs.tag),
					v -> askEdit(engine, "mytag", orgs.tag)), Ui.fill());
		}
	}

	private String role(String r) {
		// Any role other than "admin", including an empty one, is shown as member.
		return Ui.text("admin".equals(r) ? "org.admin" : "org.member");
	}

	/** One tappable line: a mark, a title, and an optional muted note. */
	private View row(String mark, String name, String sub, View.OnClickListener tap) {
		LinearLayout r = Ui.row(this);
		r.setMinimumHeight(Ui.dp(this, 48));
		TextView m = Ui.body(this, mark);
		m.setTextColor(Ui.color(this, R.color.pm_accent));
		m.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 28),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		r.addView(m);
		TextView n = Ui.body(this, name);
		n.setSingleLine(true);
		n.setEllipsize(TextUtils.TruncateAt.END);
		// Only tappable ＋ rows get the accent colour on their title, marking them as actions.
		if (tap != null && mark.equals("＋")) n.setTextColor(Ui.color(this, R.color.pm_accent));
		r.addView(n, Ui.grow());
		if (!sub.isEmpty()) {
			TextView s = Ui.muted(this, sub);
			s.setSingleLine(true);
			s.setPadding(Ui.dp(this, 12), 0, 0, 0);
			r.addView(s, Ui.wrap());
		}
		if (tap != null) r.setOnClickListener(tap);
		return r;
	}

	/**
	 * A label over a muted value; the › hint and tap action appear only when a listener is given.
	 */
	private View pair(String name, String value, View.OnClickListener tap) {
		LinearLayout r = Ui.row(this);
		r.setMinimumHeight(Ui.dp(this, 48));
		LinearLayout col = Ui.column(this);
		col.addView(Ui.body(this, name));
		col.addView(Ui.muted(this, value));
		r.addView(col, Ui.grow());
		if (tap != null) {
			r.addView(Ui.muted(this, "›"), Ui.wrap());
			r.setOnClickListener(tap);
		}
		return r;
	}

	private TextView button(String label, View.OnClickListener tap) {
		TextView t = Ui.body(this, label);
		t.setTextColor(Ui.color(this, R.color.pm_accent));
		int pad = Ui.dp(this, 14);
		t.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 8));
		t.setMinHeight(Ui.dp(this, 48));
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setOnClickListener(tap);
		return t;
	}

	// ---- moves ----

	private void askMove(Engine engine, Model m, Seat seat) {
		Device self = m.self();
		List<String> cut = new ArrayList<>();
		// Devices marked self and untagged devices are left out of the affected list.
		for (Device d : m.devices) if (!d.self && !d.tag.isEmpty()) cut.add(d.name);
		String who = m.orgs.label(seat);
		StringBuilder msg = new StringBuilder(Ui.text("org.move_note", "name", who)
				.replace("{device}", self == null ? "" : self.name));
		msg.append("\n").append(Ui.text("org.move_keep"));
		if (!cut.isEmpty()) {
			String names = String.join(", ", cut.subList(0, Math.min(3, cut.size())));
			if (cut.size() > 3) {
				names += " " + Ui.text("org.more", "n", String.valueOf(cut.size() - 3));
			}
			msg.append("\n").append(Ui.text("org.move_cut", "names", names));
		}
		new MaterialAlertDialogBuilder(this)
				.setTitle(Ui.text("org.move_q", "name", who))
				.setMessage(msg.toString())
				.setPositiveButton(Ui.text("org.move"),
						(d, w) -> call("move", () -> engine.useOrg(seat.accountId), null))
				.setNegativeButton(Ui.text("vpn.cancel"), null)
				.show();
	}

	// ---- joins ----

	private void askPaste(Engine engine) {
		// A blank or whitespace-only paste does nothing.
		EditText input = field("");
		input.setHint(Ui.text("org.paste_hint"));
		new MaterialAlertDialogBuilder(this)
				.setTitle(Ui.text("org.paste"))
				.setView(input)
				.setPositiveButton(Ui.text("org.next"), (d, w) -> {
					String link = input.getText().toString().trim();
					if (!link.isEmpty()) peekThenAsk(engine, link);
				})
				.setNegativeButton(Ui.text("vpn.cancel"), null)
				.show();
	}

	/**
	 * Both steps run under "join", so a 404 from the engine reads as a dead link and a 409 reads
	 * as already joined. The peek data must be a JSON object; anything else fails the cast inside
	 * call and is shown as an error.
	 */
	private void peekThenAsk(Engine engine, String link) {
		call("join", () -> engine.peekJoin(link), d -> {
			JSONObject info = (JSONObject) d;
			String name = info.optString("name").isEmpty()
					? Ui.text("org.mine") : info.optString("name");
			Model m = Model.read(engine);
			Seat current = m == null || m.orgs == null ? null : m.orgs.currentSeat();
			// When the device already holds a current seat, the note adds which organisation it
			// stays in.
			String msg = Ui.text("org.join_note", "name", name)
					+ (current == null ? "" : "\n" + Ui.text("org.join_stay",
							"name", m.orgs.label(current)));
			new MaterialAlertDialogBuilder(this)
					.setTitle(Ui.text("org.join_q", "name", name))
					.setMessage(msg)
					.setPositiveButton(Ui.text("org.join_send"),
							(dd, w) -> call("join", () -> engine.joinOrg(link), null))
					.setNegativeButton(Ui.text("vpn.cancel"), null)
					.show();
		});
	}

	private void answer(Engine engine, String id, boolean approve) {
		// Approving or denying happens on one tap with no confirmation dialog.
		call("admin", () -> engine.answerJoin(id, approve), null);
	}

	private void askRevoke(Engine engine, String id) {
		new MaterialAlertDialogBuilder(this)
				.setTitle(Ui.text("org.revoke_q"))
				.setMessage(Ui.text("org.revoke_note"))
				.setPositiveButton(Ui.text("org.revoke"),
						(d, w) -> call("admin", () -> engine.revokeJoinLink(id), null))
				.setNegativeButton(Ui.text("vpn.cancel"), null)
				.show();
	}

	/**
	 * Member is the positive button and admin the neutral one; the link starts without a name.
	 */
	private void askNewLink(Engine engine) {
		new MaterialAlertDialogBuilder(this)
				.setTitle(Ui.text("org.newlink_q"))
				.setMessage(Ui.text("org.newlink_note"))
				.setPositiveButton(Ui.text("org.as_member"),
						(d, w) -> makeLink(engine, "", "member"))
				.setNeutralButton(Ui.text("org.as_admin"),
						(d, w) -> makeLink(engine, "", "admin"))
				.setNegativeButton(Ui.text("vpn.cancel"), null)
				.show();
	}

	/**
	 * Unlike call, this catches one 409 refusal, "name the organisation first", asks for a name
	 * and retries with the same role. Other refusals read as admin ones, and success shows the
	 * link.
	 */
	private void makeLink(Engine engine, String name, String role) {
		Work.run(this, () -> lastReply = engine.createJoinLink(name, role), e -> {
			// A worker failure only shows its message and skips the reload.
			if (e != null) {
				say(String.valueOf(e.getMessage()));
				return;
			}
			try {
				JSONObject r = new JSONObject(lastReply);
				JSONObject fail = r.optJSONObject("refusal");
				if (fail != null && fail.optInt("status") == 409
						&& "name the organisation first".equals(fail.optString("error"))) {
					// Choosing the positive button with an empty name does nothing, and this path
					// returns before load.
					EditText input = field("");
					new MaterialAlertDialogBuilder(this)
							.setTitle(Ui.text("org.name_first"))
							.setMessage(Ui.text("org.name_first_note"))
							.setView(input)
							.setPositiveButton(Ui.text("org.new_link").replace("＋ ", ""),
									(d, w) -> {
										String n = input.getText().toString().trim();
										if (!n.isEmpty()) makeLink(engine, n, role);
									})
							.setNegativeButton(Ui.text("vpn.cancel"), null)
							.show();
					return;
				}
				if (fail != null) {
					say(refusalText("admin", fail));
					return;
				}
				showLink(engine, r.optJSONObject("data"));
			} catch (Exception ex) {
				say(String.valueOf(ex.getMessage()));
			}
			// Reached after a shown link, a refusal other than the naming one, or a parse error,
			// so the list of links is refreshed.
			load();
		});
	}

	/** The new link, its QR code, and buttons to share or copy it. */
	private void showLink(Engine engine, JSONObject data) {
		// A reply without data shows nothing.
		if (data == null) return;
		String link = data.optString("link");
		LinearLayout col = Ui.column(this);
		col.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = Ui.dp(this, 20);
		col.setPadding(pad, pad, pad, 0);
		byte[] png = engine.joinLinkQR(link);
		// The QR image is added only when the engine returns bytes; the white background keeps the
		// code readable on dark themes.
		if (png != null && png.length > 0) {
			ImageView qr = new ImageView(this);
			qr.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
			qr.setBackgroundColor(Color.WHITE);
			int side = Ui.dp(this, 220);
			col.addView(qr, new LinearLayout.LayoutParams(side, side));
		}
		TextView note = Ui.muted(this, Ui.text("org.link_until",
				"role", role(data.optString("role")))
						.replace("{when}", when(data.optString("expires_at"))));
		note.setGravity(Gravity.CENTER);
		note.setPadding(0, Ui.dp(this, 12), 0, 0);
		col.addView(note, Ui.fill());

		new MaterialAlertDialogBuilder(this)
				.setTitle(Ui.text("org.link_made"))
				.setMessage(Ui.text("org.link_send"))
				.setView(col)
				.setPositiveButton(Ui.text("org.link_share"), (d, w) ->
						startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
								.setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null)))
				.setNeutralButton(Ui.text("org.link_copy"), (d, w) -> {
					ClipboardManager cb = getSystemService(ClipboardManager.class);
					if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("melladex", link));
				})
				.setNegativeButton(Ui.text("org.close"), null)
				.show();
	}

	// ---- edits ----

	private void askEdit(Engine engine, String field, String current) {
		// The field picks the dialog title and the engine call; name and tag both use updateOrg
		// with the other argument empty.
		EditText input = field(current);
		String title = Ui.text("name".equals(field) ? "org.name"
				: "tag".equals(field) ? "org.tag" : "org.my_tag");
		new MaterialAlertDialogBuilder(this)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(Ui.text("org.change"), (d, w) -> {
					String v = input.getText().toString().trim();
					// An empty or unchanged value closes the dialog without calling the engine.
					if (v.isEmpty() || v.equals(current)) return;
					if ("mytag".equals(field)) {
						call("mytag", () -> engine.setMyTag(v), null);
					} else if ("name".equals(field)) {
						call("name", () -> engine.updateOrg(v, ""), null);
					} else {
						call("tag", () -> engine.updateOrg("", v), null);
					}
				})
				.setNegativeButton(Ui.text("vpn.cancel"), null)
				.show();
	}

	private EditText field(String value) {
		EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setText(value);
		// The cursor starts at the end of the prefilled text.
		input.setSelection(value.length());
		int pad = Ui.dp(this, 24);
		input.setPadding(pad, pad, pad, pad);
		return input;
	}

	/** Runs the call off-thread, then on the main thread shows a refusal in words or hands on the data. */
	private void call(String what, Reply reply, Then then) {
		// A one-element array carries the reply from the worker lambda, which cannot assign a
		// local, to the callback.
		String[] out = new String[1];
		Work.run(this, () -> out[0] = reply.get(), e -> {
			// A worker exception is logged and shown, and the screen is not reloaded.
			if (e != null) {
				Log.w(TAG, "ui| org " + what + " failed: " + e);
				say(String.valueOf(e.getMessage()));
				return;
			}
			try {
				JSONObject r = new JSONObject(out[0]);
				JSONObject fail = r.optJSONObject("refusal");
				// A refusal is shown in words and returns before load, so the screen keeps its
				// current state.
				if (fail != null) {
					say(refusalText(what, fail));
					return;
				}
				// The then step runs inside the try, so its own exceptions are shown like parse
				// errors and still lead to the reload.
				if (then != null) then.done(r.opt("data"));
			} catch (Exception ex) {
				say(String.valueOf(ex.getMessage()));
			}
			load();
		});
	}

	/** A readable message for a refusal, by what was asked and the status that came back. */
	static String refusalText(String what, JSONObject fail) {
		// A missing status reads as 0, and a missing error as empty.
		int status = fail.optInt("status");
		String error = fail.optString("error");
		boolean tag = "tag".equals(what) || "mytag".equals(what);
		// The checks run in order, so a 403 is reported as admin-only whatever was asked.
		if (status == 403) return Ui.text("org.err_admin_only");
		if ("join".equals(what) && status == 404) return Ui.text("org.err_dead_link");
		if ("join".equals(what) && status == 409) return Ui.text("org.err_already");
		if ("move".equals(what) && status == 409) return Ui.text("org.err_shared");
		if (tag && status == 400) return Ui.text("org.err_tag_shape");
		// The exact "that tag is taken" text is matched only for the device's own tag; a tag 409
		// with the same text falls through to the general clash message.
		if ("mytag".equals(what) && status == 409 && "that tag is taken".equals(error)) {
			return Ui.text("org.err_tag_taken");
		}
		if (tag && status == 409) return Ui.text("org.err_tag_clash");
		if ("name".equals(what) && status == 400) return Ui.text("org.err_name_shape");
		// Unmatched refusals show the engine's error text, or the bare status number when there is
		// none.
		return error.isEmpty() ? String.valueOf(status) : error;
	}

	private static String ago(String at) {
		long t = parse(at);
		if (t == 0) return "";
		// Whole minutes by integer division: 150 gives hours n=2 and 3000 gives days n=2. A time
		// in the future gives a negative count and reads as now.
		long min = (System.currentTimeMillis() - t) / DateUtils.MINUTE_IN_MILLIS;
		if (min < 1) return Ui.text("org.ago_now");
		if (min < 60) return Ui.text("org.ago_m", "n", String.valueOf(min));
		if (min < 24 * 60) return Ui.text("org.ago_h", "n", String.valueOf(min / 60));
		return Ui.text("org.ago_d", "n", String.valueOf(min / (24 * 60)));
	}

	private static String when(String at) {
		long t = parse(at);
		// Locale.ROOT fixes the digits and separators; the time is shown in the device's default
		// time zone.
		return t == 0 ? "" : new SimpleDateFormat("MM/dd HH:mm", Locale.ROOT).format(new Date(t));
	}

	private static long parse(String at) {
		try {
			// Expects ISO-8601 with an offset; null, empty or badly formed input gives 0, which
			// ago and when turn into empty text.
			return OffsetDateTime.parse(at).toInstant().toEpochMilli();
		} catch (Exception e) {
			return 0;
		}
	}

	private void say(String text) {
		// Used for errors and refusals; the dialog has a single close button and no follow-up
		// action.
		new MaterialAlertDialogBuilder(this)
				.setMessage(text)
				.setPositiveButton(Ui.text("phone.close"), null)
				.show();
	}
}
