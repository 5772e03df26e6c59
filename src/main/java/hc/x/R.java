package hc.x;

public final class R {
	private R() {
	}
	public static final class drawable {
		private drawable() {
		}

		public static final int loading = 0x7f010001;
		public static final int loading_bg = 0x7f010002;
		public static final int loading_bg_old = 0x7f010003;
		public static final int loading_bg_old2 = 0x7f010004;
		public static final int notification_icon = 0x7f010006;
	}
	public static final class layout {
		private layout() {
		}

		public static final int activity_init = 0x7f030000;
	}
	public static final class id {
		private id() {
		}

		public static final int imageView1 = 0x7f020000;
		public static final int loading = 0x7f020002;
		public static final int percentage = 0x7f020003;
		public static final int textView2 = 0x7f020005;
	}
	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f050000;
		public static final int copy_error_comfig_msg = 0x7f050001;
		public static final int download_dialog_title = 0x7f050002;
		public static final int download_wait_msg = 0x7f050003;
		public static final int endgame_btn_str = 0x7f050004;
		public static final int error_msg_install_fail = 0x7f050005;
		public static final int error_msg_tittle = 0x7f050006;
		public static final int ignore_btn_str = 0x7f050007;
		public static final int mk_res_dir_error_msg = 0x7f050008;
		public static final int no_net_msg = 0x7f050009;
		public static final int no_sdcard_msg = 0x7f05000a;
		public static final int pay_error_msg = 0x7f05000b;
		public static final int read_only_sdcard_msg = 0x7f05000c;
		public static final int retry_btn_str = 0x7f05000d;
		public static final int set_btn_str = 0x7f05000e;
		public static final int unzipRes = 0x7f05000f;
		public static final int update_comfig_msg = 0x7f050010;
		public static final int update_comfig_title = 0x7f050011;
		public static final int update_error_msg = 0x7f050012;
		public static final int update_no_btn = 0x7f050013;
		public static final int update_yes_btn = 0x7f050014;
	}
}
