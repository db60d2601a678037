/*
 * Parses the engine's state JSON into a snapshot of devices, accounts, orgs, Google sign-in
 * progress and update status, and reads the exit settings on their own. read returns null when
 * there is no engine or the text cannot be parsed. Absent fields fall back to the org.json
 * defaults: "" for strings, false for booleans, 0 for numbers. Array entries that are not objects
 * are skipped. The lookups scan the device list in order and return the first match.
 */
package net.melladex.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.melladex.mobile.Engine;

import org.json.JSONArray;
import org.json.JSONObject;

/** The engine's state, parsed from its JSON; the raw text is kept alongside. */
final class Model {
	final String raw;
	final String email;
	final String auth;
	final String lang;
	final List<Device> devices = new ArrayList<>();
	final List<Account> accounts = new ArrayList<>();

	/**
	 * Stays null when the state has no "orgs" object; JoinActivity relies on that to tell whether
	 * the org state is ready.
	 */
	Orgs orgs;
	long googleFlow;

	/**
	 * These two stay null unless the state carries an update with a non-empty version, while the
	 * state and error texts default to "".
	 */
	String updateVersion;
	String updateCurrent;
	String updateState = "";
	String updateError = "";
	String googleResult = "";
	String googleEmail = "";

	private Model(String raw, String email, String auth, String lang) {
		this.raw = raw;
		this.email = email;
		this.auth = auth;
		this.lang = lang;
	}

	static Model read(Engine engine) {
		if (engine == null) return null;
		try {
			// Any exception, from the engine call or from parsing, is caught below and logged, and
			// the result is null.
			String raw = engine.state();
			JSONObject json = new JSONObject(raw);
			Model model = new Model(raw,
					json.optString("email"),
					json.optString("auth"),
					json.optString("lang"));
			JSONArray devices = json.optJSONArray("devices");
			if (devices != null) {
				for (int i = 0; i < devices.length(); i++) {
					JSONObject device = devices.optJSONObject(i);
					if (device != null) model.devices.add(new Device(device));
				}
			}
			JSONArray accounts = json.optJSONArray("accounts");
			for (int i = 0; accounts != null && i < accounts.length(); i++) {
				JSONObject account = accounts.optJSONObject(i);
				if (account != null) model.accounts.add(new Account(account));
			}
			JSONObject orgs = json.optJSONObject("orgs");
			if (orgs != null) model.orgs = new Orgs(orgs);
			JSONObject google = json.optJSONObject("google");
			if (google != null) {
				model.googleFlow = google.optLong("flow");
				model.googleResult = google.optString("result");
				model.googleEmail = google.optString("email");
			}
			JSONObject update = json.optJSONObject("update");
			// An update object without a version is ignored completely.
			if (update != null && !update.optString("version").isEmpty()) {
				model.updateVersion = update.optString("version");
				model.updateCurrent = update.optString("current");
				model.updateState = update.optString("state");
				model.updateError = update.optString("error");
			}
			return model;
		} catch (Exception e) {
			Log.w("MELLADEX", "state unreadable: " + e);
			return null;
		}
	}

	/** The exit device from the settings while the exit is on, or "" otherwise. */
	static String exitDevice(Engine engine) {
		if (engine == null) return "";
		try {
			// The settings are fetched and parsed again on every call; nothing is cached on the
			// Model.
			JSONObject settings = new JSONObject(engine.settings());
			return settings.optBoolean("exit_on") ? settings.optString("exit_device") : "";
		} catch (Exception e) {
			Log.w("MELLADEX", "settings unreadable: " + e);
			return "";
		}
	}

	/** Whether the exit is on and the settings mark it as lost. */
	static boolean exitLost(Engine engine) {
		if (engine == null) return false;
		try {
			JSONObject settings = new JSONObject(engine.settings());
			// A lost flag counts only while the exit is on; both false when the settings cannot be
			// read.
			return settings.optBoolean("exit_on") && settings.optBoolean("exit_lost");
		} catch (Exception e) {
			return false;
		}
	}

	Device find(String id) {
		// An empty id can match a device whose JSON had no device_id.
		for (Device device : devices) if (device.id.equals(id)) return device;
		return null;
	}

	Device findByName(String name) {
		// The empty guard keeps devices with no name from matching.
		if (name.isEmpty()) return null;
		for (Device device : devices) if (device.name.equals(name)) return device;
		return null;
	}

	Device self() {
		// The first device flagged self wins if more than one is.
		for (Device device : devices) if (device.self) return device;
		return null;
	}

	static final class Device {
		final String id;
		final String name;
		final String tag;
		final String deviceType;
		final boolean self;
		final boolean online;
		final String statusLabel;
		final String shortLabel;
		final String status;
		final boolean canOpen;
		final boolean canClose;
		final String localAddr;
		final String remoteAddr;
		final String filesURL;
		final boolean canExit;
		final boolean canSess;
		final boolean canRD;
		final boolean pathQuiet;
		final boolean pathDead;

		Device(JSONObject json) {
			id = json.optString("device_id");
			name = json.optString("name");
			tag = json.optString("tag");
			deviceType = json.optString("device_type");
			self = json.optBoolean("self");
			online = json.optBoolean("online");
			statusLabel = json.optString("status_label");
			shortLabel = json.optString("short_label");
			status = json.optString("status");
			canOpen = json.optBoolean("can_open");
			canClose = json.optBoolean("can_close");
			localAddr = json.optString("local_addr");
			remoteAddr = json.optString("remote_addr");
			filesURL = json.optString("files_url");
			boolean exit = false;
			boolean sess = false;
			boolean rd = false;
			JSONArray capabilities = json.optJSONArray("capabilities");
			// Capability names are matched exactly; unknown and repeated entries change nothing.
			for (int i = 0; capabilities != null && i < capabilities.length(); i++) {
				if ("SESS".equals(capabilities.optString(i))) sess = true;
				if ("EXIT".equals(capabilities.optString(i))) exit = true;
				if ("RD".equals(capabilities.optString(i))) rd = true;
			}
			canExit = exit;
			canSess = sess;
			canRD = rd;
			pathQuiet = json.optBoolean("path_quiet");
			pathDead = json.optBoolean("path_dead");
		}

		/** Local and remote address joined by an arrow, or "" when either is missing. */
		String route() {
			// Both addresses must be present, so a half-known path shows nothing instead of a
			// dangling arrow.
			return (localAddr.isEmpty() || remoteAddr.isEmpty())
					? "" : localAddr + " → " + remoteAddr;
		}
	}

	static final class Account {
		final String email;
		final String deviceName;

		Account(JSONObject json) {
			email = json.optString("email");
			deviceName = json.optString("device_name");
		}
	}

	static final class Orgs {
		final List<Seat> seats = new ArrayList<>();
		final List<Seat> pending = new ArrayList<>();
		final String current;
		final String tag;
		final int requests;

		Orgs(JSONObject json) {
			current = json.optString("current");
			tag = json.optString("tag");
			// A missing count reads as 0.
			requests = json.optInt("requests");
			JSONArray list = json.optJSONArray("seats");
			for (int i = 0; list != null && i < list.length(); i++) {
				if (list.optJSONObject(i) != null) seats.add(new Seat(list.optJSONObject(i)));
			}
			list = json.optJSONArray("pending");
			for (int i = 0; list != null && i < list.length(); i++) {
				if (list.optJSONObject(i) != null) pending.add(new Seat(list.optJSONObject(i)));
			}
		}

		Seat currentSeat() {
			// Only active seats are searched; a pending seat is never current.
			for (Seat seat : seats) if (seat.accountId.equals(current)) return seat;
			return null;
		}

		boolean listed() {
			// True when at least two seats exist counting pending ones, e.g. one active and one
			// pending gives 2.
			return seats.size() + pending.size() > 1;
		}

		/**
		 * The seat's name, or the default org name, with the seat's tag appended when another
		 * seat shows the same name.
		 */
		String label(Seat seat) {
			// Example: two seats both without names both show the default name; the one with tag
			// "x" gets " x" appended, and a seat without a tag stays ambiguous.
			String name = seat.name.isEmpty() ? Ui.text("org.mine") : seat.name;
			for (Seat other : seats) {
				String otherName = other.name.isEmpty() ? Ui.text("org.mine") : other.name;
				if (!other.accountId.equals(seat.accountId) && otherName.equals(name) && !seat.tag.isEmpty()) {
					return name + " " + seat.tag;
				}
			}
			return name;
		}
	}

	static final class Seat {
		final String accountId;
		final String name;
		final String role;
		final String tag;

		Seat(JSONObject json) {
			accountId = json.optString("account_id");
			name = json.optString("name");
			role = json.optString("role");
			tag = json.optString("tag");
		}

		boolean admin() {
			// Any role other than exactly "admin" counts as member.
			return "admin".equals(role);
		}
	}
}
