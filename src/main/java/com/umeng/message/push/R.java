package com.umeng.message.push;

public final class R {

	private R() {
	}

	public static final class drawable {
		public static int umeng_p_btn_blue = 0x7f040019;
		public static int umeng_p_fb_close = 0x7f04001a;
		public static int umeng_p_fb_mark = 0x7f04001b;
		public static int umeng_p_fi_close = 0x7f04001c;
		public static int umeng_p_fi_mark = 0x7f04001d;
		public static int umeng_p_interstitial_mark = 0x7f04001e;
		public static int umeng_p_sound_off = 0x7f04001f;
		public static int umeng_p_sound_on = 0x7f040020;

		private drawable() {
		}
	}

	public static final class id {
		public static int um_interstitial_bottom = 0x7f050076;
		public static int um_interstitial_btn_detail = 0x7f050077;
		public static int um_interstitial_content = 0x7f050078;
		public static int um_interstitial_frame = 0x7f050079;
		public static int um_interstitial_iv_close = 0x7f05007a;
		public static int um_interstitial_iv_logo = 0x7f05007b;
		public static int um_interstitial_mark = 0x7f05007c;
		public static int um_interstitial_tv_content = 0x7f05007d;
		public static int um_interstitial_tv_title = 0x7f05007e;
		public static int umeng_fi_close = 0x7f05007f;
		public static int umeng_fi_img = 0x7f050080;
		public static int umeng_fi_mark = 0x7f050081;
		
		public static int upush_notification_app_name = 0x7f050082;
		public static int upush_notification_banner = 0x7f050083;
		public static int upush_notification_content = 0x7f050084;
		public static int upush_notification_content_layout = 0x7f050085;
		public static int upush_notification_date = 0x7f050086;
		public static int upush_notification_large_iv = 0x7f050087;
		public static int upush_notification_shade_iv = 0x7f050088;
		public static int upush_notification_small_icon = 0x7f050089;
		public static int upush_notification_title = 0x7f05008a;
		public static int upush_notification_top_layout = 0x7f05008b;

		private id() {
		}
	}

	public static final class layout {
		public static int umeng_p_fi_layout = 0x7f070009;
		public static int umeng_p_interstitial_btm_layout = 0x7f07000a;
		public static int umeng_p_interstitial_layout = 0x7f07000b;
		
		public static int upush_notification_banner_layout = 0x7f07000c;
		public static int upush_notification_shade_layout = 0x7f07000d;

		private layout() {
		}
	}

	public static final class color {
		public static int upush_notification_content_color = 0x7f02000f;
		public static int upush_notification_title_color = 0x7f020010;

		private color() {
		}
	}

	public static final class string {
		public static int umeng_p_btn_detail = 0x7f09006c;

		private string() {
		}
	}
}
