package net.melladex.android;

public final class R {
	private R() {}

	public static final class color {
		public static int ic_launcher_background = 2131034207;
		public static int pm_accent = 2131034864;
		public static int pm_bad = 2131034865;
		public static int pm_bar = 2131034866;
		public static int pm_bg = 2131034867;
		public static int pm_card = 2131034868;
		public static int pm_fg = 2131034869;
		public static int pm_line = 2131034870;
		public static int pm_muted = 2131034871;
		public static int pm_ok = 2131034872;
		public static int pm_relay = 2131034873;
		public static int pm_sunken = 2131034874;
		public static int pm_warn = 2131034875;

		private color() {}
	}

	public static final class drawable {
		public static int bg_address = 2131165305;
		public static int ic_act_copy = 2131165319;
		public static int ic_act_delete = 2131165320;
		public static int ic_act_folder = 2131165321;
		public static int ic_act_move = 2131165322;
		public static int ic_act_off = 2131165323;
		public static int ic_act_pause = 2131165324;
		public static int ic_act_play = 2131165325;
		public static int ic_act_rename = 2131165326;
		public static int ic_act_send = 2131165327;
		public static int ic_act_share = 2131165328;
		public static int ic_act_sync = 2131165329;
		public static int ic_back = 2131165331;
		public static int ic_close = 2131165340;
		public static int ic_diag = 2131165341;
		public static int ic_forward = 2131165342;
		public static int ic_grab = 2131165343;
		public static int ic_keyboard = 2131165344;
		public static int ic_launcher_foreground = 2131165346;
		public static int ic_more = 2131165350;
		public static int ic_power = 2131165355;
		public static int ic_reload = 2131165356;
		public static int ic_send = 2131165358;
		public static int ic_settings = 2131165359;
		public static int ic_snippet = 2131165360;
		public static int ic_sound_off = 2131165361;
		public static int ic_sound_on = 2131165362;
		public static int ic_sync_wifi = 2131165363;

		private drawable() {}
	}

	public static final class id {
		public static int pm_row = 2131231036;

		private id() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_round = 2131558401;

		private mipmap() {}
	}

	public static final class style {
		public static int ShapeAppearance_MellaDex_Button = 2131755392;
		public static int ThemeOverlay_MellaDex_Switch = 2131755753;
		public static int Theme_MellaDex = 2131755637;
		public static int Theme_MellaDex_Translucent = 2131755638;
		public static int Widget_MellaDex_Button = 2131756137;
		public static int Widget_MellaDex_Button_Outlined = 2131756138;
		public static int Widget_MellaDex_Button_Text = 2131756139;
		public static int Widget_MellaDex_Switch = 2131756140;

		private style() {}
	}

	public static final class xml {
		public static int shared_paths = 2131886080;

		private xml() {}
	}
}
