package com.galtebex.lectopa;

public final class R {
    private R() {}

    public static final class color {
        public static int background_dark = 0x7f05001d;
        public static int background_light = 0x7f050020;
        public static int black = 0x7f050023;
        public static int lectopa_error = 0x7f05006d;
        public static int lectopa_primary = 0x7f05006e;
        public static int lectopa_secondary = 0x7f05006f;
        public static int lectopa_success = 0x7f050070;
        public static int on_primary = 0x7f0502fe;
        public static int surface_dark = 0x7f05030d;
        public static int surface_light = 0x7f05030e;
        public static int white = 0x7f050319;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f0700a5;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int activate_buy_now = 0x7f0f001b;
        public static int activate_expired = 0x7f0f001c;
        public static int activate_help = 0x7f0f001d;
        public static int activate_invalid = 0x7f0f001e;
        public static int activate_limit_reached = 0x7f0f001f;
        public static int activate_offline_error = 0x7f0f0020;
        public static int activate_placeholder = 0x7f0f0021;
        public static int activate_success = 0x7f0f0022;
        public static int activate_title = 0x7f0f0023;
        public static int activate_try_free = 0x7f0f0024;
        public static int activate_unknown_error = 0x7f0f0025;
        public static int activate_validating = 0x7f0f0026;
        public static int app_by_brightech = 0x7f0f0028;
        public static int app_made_in = 0x7f0f0029;
        public static int app_name = 0x7f0f002a;
        public static int app_tagline = 0x7f0f002b;
        public static int btn_activate = 0x7f0f0033;
        public static int btn_back = 0x7f0f0034;
        public static int btn_cancel = 0x7f0f0035;
        public static int btn_continue = 0x7f0f0036;
        public static int btn_history = 0x7f0f0037;
        public static int btn_later = 0x7f0f0038;
        public static int btn_ok = 0x7f0f0039;
        public static int btn_pair = 0x7f0f003a;
        public static int btn_scan = 0x7f0f003b;
        public static int btn_settings = 0x7f0f003c;
        public static int btn_try_again = 0x7f0f003d;
        public static int btn_update_now = 0x7f0f003e;
        public static int diag_generic_body = 0x7f0f0060;
        public static int diag_isolation_body = 0x7f0f0061;
        public static int diag_nonet_body = 0x7f0f0062;
        public static int diag_panapos_cert_body = 0x7f0f0063;
        public static int diag_panapos_generic_body = 0x7f0f0064;
        public static int diag_panapos_token_body = 0x7f0f0065;
        public static int diag_title = 0x7f0f0066;
        public static int err_bluetooth_denied = 0x7f0f0068;
        public static int err_camera_denied = 0x7f0f0069;
        public static int err_clock_rollback = 0x7f0f006a;
        public static int err_license_revoked = 0x7f0f006b;
        public static int err_no_internet = 0x7f0f006c;
        public static int err_update_required = 0x7f0f006d;
        public static int history_clear = 0x7f0f0074;
        public static int history_clear_confirm = 0x7f0f0075;
        public static int history_empty = 0x7f0f0076;
        public static int history_title = 0x7f0f0077;
        public static int pair_connecting = 0x7f0f011c;
        public static int pair_failed = 0x7f0f011d;
        public static int pair_handshake_failed = 0x7f0f011e;
        public static int pair_instructions = 0x7f0f011f;
        public static int pair_qr_expired = 0x7f0f0120;
        public static int pair_qr_invalid = 0x7f0f0121;
        public static int pair_scanning = 0x7f0f0122;
        public static int pair_success = 0x7f0f0123;
        public static int pair_title = 0x7f0f0124;
        public static int pana_err_cert = 0x7f0f0125;
        public static int pana_err_module = 0x7f0f0126;
        public static int pana_err_network = 0x7f0f0127;
        public static int pana_err_not_ready = 0x7f0f0128;
        public static int pana_err_token = 0x7f0f0129;
        public static int perm_bluetooth_rationale = 0x7f0f012f;
        public static int perm_camera_rationale = 0x7f0f0130;
        public static int perm_notification_rationale = 0x7f0f0131;
        public static int scan_connected = 0x7f0f0134;
        public static int scan_count_today = 0x7f0f0135;
        public static int scan_disconnected = 0x7f0f0136;
        public static int scan_failed = 0x7f0f0137;
        public static int scan_not_paired = 0x7f0f0138;
        public static int scan_point_camera = 0x7f0f0139;
        public static int scan_searching_bridge = 0x7f0f013a;
        public static int scan_success = 0x7f0f013b;
        public static int service_channel_description = 0x7f0f0141;
        public static int service_channel_name = 0x7f0f0142;
        public static int service_notification_text = 0x7f0f0143;
        public static int service_notification_title = 0x7f0f0144;
        public static int settings_app_version = 0x7f0f0145;
        public static int settings_append_enter = 0x7f0f0146;
        public static int settings_append_tab = 0x7f0f0147;
        public static int settings_bridge_name = 0x7f0f0148;
        public static int settings_change_pc = 0x7f0f0167;
        public static int settings_check_update = 0x7f0f0149;
        public static int settings_language = 0x7f0f014a;
        public static int settings_license_status = 0x7f0f014b;
        public static int settings_licenses = 0x7f0f0168;
        public static int settings_panapos_disconnect = 0x7f0f0169;
        public static int settings_panapos_target = 0x7f0f014c;
        public static int settings_scan_sound = 0x7f0f014d;
        public static int settings_scan_vibration = 0x7f0f014e;
        public static int settings_section_about = 0x7f0f014f;
        public static int settings_section_connection = 0x7f0f0150;
        public static int settings_section_scanning = 0x7f0f0151;
        public static int settings_title = 0x7f0f0152;
        public static int settings_unpair = 0x7f0f0153;
        public static int settings_unpair_confirm = 0x7f0f0154;
        public static int update_available_body = 0x7f0f015d;
        public static int update_available_title = 0x7f0f015e;
        public static int update_required_body = 0x7f0f015f;
        public static int update_required_title = 0x7f0f0160;
        public static int welcome_get_started = 0x7f0f0161;
        public static int welcome_step1 = 0x7f0f0162;
        public static int welcome_step2 = 0x7f0f0163;
        public static int welcome_step3 = 0x7f0f0164;
        public static int welcome_subtitle = 0x7f0f0165;
        public static int welcome_title = 0x7f0f0166;
        private string() {}
    }

    public static final class style {
        public static int Theme_Lectopa = 0x7f10022a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        private xml() {}
    }
}
