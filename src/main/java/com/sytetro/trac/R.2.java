package com.sytetro.trac;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int accent = 0x7f050019;
        public static final int accent_dim = 0x7f05001a;
        public static final int accent_light = 0x7f05001b;
        public static final int accent_pressed = 0x7f05001e;
        public static final int bg = 0x7f050025;
        public static final int black = 0x7f050026;
        public static final int border_gray = 0x7f050027;
        public static final int button_black = 0x7f05002e;
        public static final int card = 0x7f050033;
        public static final int card_border = 0x7f050034;
        public static final int card_line = 0x7f050035;
        public static final int check_ok = 0x7f050036;
        public static final int danger = 0x7f050037;
        public static final int danger_dim = 0x7f050038;
        public static final int danger_pressed = 0x7f050039;
        public static final int dark_card_bg = 0x7f05003a;
        public static final int green_dot = 0x7f050043;
        public static final int icon_bg = 0x7f050046;
        public static final int icon_tint = 0x7f050047;
        public static final int input_bg = 0x7f050048;
        public static final int input_pill_bg = 0x7f050049;
        public static final int monitor_bg = 0x7f050056;
        public static final int monitor_hint = 0x7f050057;
        public static final int monitor_line = 0x7f050058;
        public static final int monitor_orange = 0x7f050059;
        public static final int monitor_sub = 0x7f05005a;
        public static final int monitor_surface = 0x7f05005b;
        public static final int monitor_text = 0x7f05005c;
        public static final int switch_track_selector = 0x7f050073;
        public static final int terminal_bg = 0x7f050074;
        public static final int terminal_green = 0x7f050075;
        public static final int terminal_text = 0x7f050076;
        public static final int text = 0x7f050077;
        public static final int text_muted = 0x7f050078;
        public static final int text_sub = 0x7f050079;
        public static final int transparent = 0x7f05007c;
        public static final int warn = 0x7f05007d;
        public static final int warn_bg = 0x7f05007e;
        public static final int white = 0x7f05007f;
        public static final int white_90 = 0x7f050080;
        public static final int white_semi = 0x7f050081;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_card = 0x7f07004f;
        public static final int bg_card_black_rounded = 0x7f070050;
        public static final int bg_card_glass = 0x7f070051;
        public static final int bg_card_rounded = 0x7f070052;
        public static final int bg_card_white_rounded = 0x7f070053;
        public static final int bg_dialog_rounded = 0x7f070054;
        public static final int bg_event_card = 0x7f070055;
        public static final int bg_green_dot = 0x7f070056;
        public static final int bg_guide_button = 0x7f070057;
        public static final int bg_input = 0x7f070058;
        public static final int bg_input_pill = 0x7f070059;
        public static final int bg_input_rounded = 0x7f07005a;
        public static final int bg_item_gray_rounded = 0x7f07005b;
        public static final int bg_lang_capsule = 0x7f07005c;
        public static final int bg_live_badge = 0x7f07005d;
        public static final int bg_live_dot = 0x7f07005e;
        public static final int bg_main_card = 0x7f07005f;
        public static final int bg_monitor_data = 0x7f070060;
        public static final int bg_ocean_entry = 0x7f070061;
        public static final int bg_ocean_sailboat = 0x7f070062;
        public static final int bg_perm_item = 0x7f070063;
        public static final int bg_scan_frame = 0x7f070064;
        public static final int bg_shield_circle = 0x7f070065;
        public static final int bg_telemetry_card = 0x7f070066;
        public static final int bg_telemetry_panel = 0x7f070067;
        public static final int bg_terminal_box = 0x7f070068;
        public static final int btn_pill_outline = 0x7f07006d;
        public static final int btn_primary_black = 0x7f07006e;
        public static final int btn_secondary = 0x7f070073;
        public static final int btn_secondary_white = 0x7f070074;
        public static final int btn_start = 0x7f070075;
        public static final int btn_stop = 0x7f070076;
        public static final int btn_teal_pill = 0x7f070077;
        public static final int gradient_top_white_fade = 0x7f070078;
        public static final int gradient_white_to_transparent = 0x7f070079;
        public static final int ic_accuracy = 0x7f07007a;
        public static final int ic_arrow_right = 0x7f07007b;
        public static final int ic_arrow_right_accent = 0x7f07007c;
        public static final int ic_back = 0x7f07007d;
        public static final int ic_check_circle_outline = 0x7f070084;
        public static final int ic_chevron_down = 0x7f070085;
        public static final int ic_chevron_left = 0x7f070086;
        public static final int ic_chevron_right_black = 0x7f070087;
        public static final int ic_chevron_right_gray = 0x7f070088;
        public static final int ic_clear_gray = 0x7f070089;
        public static final int ic_compass = 0x7f07008a;
        public static final int ic_compass_outline = 0x7f07008b;
        public static final int ic_crosshair = 0x7f07008c;
        public static final int ic_globe = 0x7f07008d;
        public static final int ic_guide = 0x7f07008e;
        public static final int ic_launcher_foreground = 0x7f07008f;
        public static final int ic_location = 0x7f070090;
        public static final int ic_log = 0x7f070091;
        public static final int ic_logo = 0x7f070092;
        public static final int ic_monitor_back = 0x7f070093;
        public static final int ic_monitor_check = 0x7f070094;
        public static final int ic_monitor_location = 0x7f070095;
        public static final int ic_play = 0x7f070096;
        public static final int ic_qr_scan = 0x7f070097;
        public static final int ic_satellite = 0x7f070098;
        public static final int ic_shield_check = 0x7f070099;
        public static final int ic_signal_broadcast = 0x7f07009a;
        public static final int ic_speed = 0x7f07009b;
        public static final int ic_speedometer = 0x7f07009c;
        public static final int ic_stat_gps = 0x7f07009d;
        public static final int ic_stop_square = 0x7f07009e;
        public static final int ic_surge_white = 0x7f07009f;
        public static final int ic_viewfinder = 0x7f0700a0;
        public static final int ic_warning_triangle = 0x7f0700a1;
        public static final int ic_wifi_black = 0x7f0700a2;
        public static final int surgerace_logo = 0x7f0700b0;
        public static final int surgerace_logo_white = 0x7f0700b1;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btnBack = 0x7f080041;
        public static final int btnCancel = 0x7f080042;
        public static final int btnClear = 0x7f080043;
        public static final int btnClearCode = 0x7f080044;
        public static final int btnClearLog = 0x7f080045;
        public static final int btnClose = 0x7f080046;
        public static final int btnEnter = 0x7f080047;
        public static final int btnLanguage = 0x7f080048;
        public static final int btnLiveBadge = 0x7f080049;
        public static final int btnOk = 0x7f08004a;
        public static final int btnOpenSettings = 0x7f08004b;
        public static final int btnOrganizer = 0x7f08004c;
        public static final int btnScan = 0x7f08004d;
        public static final int btnToggleChecks = 0x7f08004e;
        public static final int etCode = 0x7f080060;
        public static final int iconBackground = 0x7f08006a;
        public static final int iconLocationSetup = 0x7f08006b;
        public static final int iconServerStatus = 0x7f08006c;
        public static final int ivChecksChevron = 0x7f080072;
        public static final int ivLogo = 0x7f080073;
        public static final int ivOceanBottom = 0x7f080074;
        public static final int ivSplashLogo = 0x7f080075;
        public static final int layoutChecksItems = 0x7f080076;
        public static final int monitorContent = 0x7f08007d;
        public static final int monitorRoot = 0x7f08007e;
        public static final int monitorScroll = 0x7f08007f;
        public static final int recentBoat = 0x7f08008d;
        public static final int recentCard = 0x7f08008e;
        public static final int recentSail = 0x7f08008f;
        public static final int recentSection = 0x7f080090;
        public static final int recordDot = 0x7f080091;
        public static final int rowAutoStart = 0x7f080095;
        public static final int rowBackground = 0x7f080096;
        public static final int rowBgRunning = 0x7f080097;
        public static final int rowGps = 0x7f080098;
        public static final int rowLocationSetup = 0x7f080099;
        public static final int rowServerStatus = 0x7f08009a;
        public static final int scrollLog = 0x7f08009e;
        public static final int splashRoot = 0x7f0800b1;
        public static final int surfaceView = 0x7f0800b8;
        public static final int tvAccuracy = 0x7f0800d1;
        public static final int tvAccuracyLabel = 0x7f0800d2;
        public static final int tvBgSubtitle = 0x7f0800d3;
        public static final int tvBgTitle = 0x7f0800d4;
        public static final int tvBoatName = 0x7f0800d5;
        public static final int tvBtnEnter = 0x7f0800d6;
        public static final int tvBtnScan = 0x7f0800d7;
        public static final int tvCog = 0x7f0800d8;
        public static final int tvCourseLabel = 0x7f0800d9;
        public static final int tvElapsed = 0x7f0800da;
        public static final int tvErrorCode = 0x7f0800db;
        public static final int tvHint = 0x7f0800dc;
        public static final int tvLanguageText = 0x7f0800dd;
        public static final int tvLocationSetupSubtitle = 0x7f0800de;
        public static final int tvLocationSetupTitle = 0x7f0800df;
        public static final int tvLog = 0x7f0800e0;
        public static final int tvLogConsole = 0x7f0800e1;
        public static final int tvRaceName = 0x7f0800e2;
        public static final int tvRecentHeader = 0x7f0800e3;
        public static final int tvRecordHint = 0x7f0800e4;
        public static final int tvSafeguardsTitle = 0x7f0800e5;
        public static final int tvSailNo = 0x7f0800e6;
        public static final int tvServerStatusSubtitle = 0x7f0800e7;
        public static final int tvServerTitle = 0x7f0800e8;
        public static final int tvSog = 0x7f0800e9;
        public static final int tvSpeedLabel = 0x7f0800ea;
        public static final int tvStats = 0x7f0800eb;
        public static final int tvStatus = 0x7f0800ec;
        public static final int tvStatusAutoStart = 0x7f0800ed;
        public static final int tvStatusBgRunning = 0x7f0800ee;
        public static final int tvStatusGps = 0x7f0800ef;
        public static final int tvSubtitle = 0x7f0800f0;
        public static final int tvTitle = 0x7f0800f1;
        public static final int tvVersion = 0x7f0800f2;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_entry = 0x7f0b001c;
        public static final int activity_monitor = 0x7f0b001d;
        public static final int activity_scan = 0x7f0b001e;
        public static final int activity_splash = 0x7f0b001f;
        public static final int dialog_autostart_failed = 0x7f0b0021;
        public static final int dialog_log = 0x7f0b0022;
        public static final int dialog_permissions = 0x7f0b0023;
        public static final int dialog_realtime_log = 0x7f0b0024;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0c0000;
        public static final int ic_launcher_foreground = 0x7f0c0001;
        public static final int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0d001c;
        public static final int autostart_failed_desc = 0x7f0d001d;
        public static final int autostart_failed_title = 0x7f0d001e;
        public static final int btn_continue = 0x7f0d001f;
        public static final int btn_debug = 0x7f0d0020;
        public static final int btn_grant_access = 0x7f0d0021;
        public static final int btn_guide = 0x7f0d0022;
        public static final int btn_lang_toggle = 0x7f0d0023;
        public static final int btn_pause = 0x7f0d0024;
        public static final int btn_watch_live = 0x7f0d0025;
        public static final int cancel = 0x7f0d002d;
        public static final int check_action_needed = 0x7f0d002e;
        public static final int check_autostart_manual = 0x7f0d002f;
        public static final int check_background_explained = 0x7f0d0030;
        public static final int check_background_hint = 0x7f0d0031;
        public static final int check_background_location = 0x7f0d0032;
        public static final int check_background_ready = 0x7f0d0033;
        public static final int check_background_review = 0x7f0d0034;
        public static final int check_background_settings = 0x7f0d0035;
        public static final int check_battery_explained = 0x7f0d0036;
        public static final int check_battery_hint = 0x7f0d0037;
        public static final int check_battery_title = 0x7f0d0038;
        public static final int check_bind_first = 0x7f0d0039;
        public static final int check_binding_expired = 0x7f0d003a;
        public static final int check_clock_hint = 0x7f0d003b;
        public static final int check_close_hint = 0x7f0d003c;
        public static final int check_delivery_offline = 0x7f0d003d;
        public static final int check_delivery_paused = 0x7f0d003e;
        public static final int check_details = 0x7f0d003f;
        public static final int check_gps = 0x7f0d0040;
        public static final int check_gps_fix = 0x7f0d0041;
        public static final int check_gps_searching = 0x7f0d0042;
        public static final int check_gps_standby = 0x7f0d0043;
        public static final int check_gps_unavailable = 0x7f0d0044;
        public static final int check_health_failed = 0x7f0d0045;
        public static final int check_health_unsupported = 0x7f0d0046;
        public static final int check_local_queue = 0x7f0d0047;
        public static final int check_local_ready = 0x7f0d0048;
        public static final int check_location_fix = 0x7f0d0049;
        public static final int check_location_hint = 0x7f0d004a;
        public static final int check_location_switch = 0x7f0d004b;
        public static final int check_manufacturer_hint = 0x7f0d004c;
        public static final int check_manufacturer_title = 0x7f0d004d;
        public static final int check_network = 0x7f0d004e;
        public static final int check_network_missing = 0x7f0d004f;
        public static final int check_network_ready = 0x7f0d0050;
        public static final int check_notifications = 0x7f0d0051;
        public static final int check_notifications_hint = 0x7f0d0052;
        public static final int check_persistence_unknown = 0x7f0d0053;
        public static final int check_precise_hint = 0x7f0d0054;
        public static final int check_precise_location = 0x7f0d0055;
        public static final int check_queue_hint = 0x7f0d0056;
        public static final int check_queue_unknown = 0x7f0d0057;
        public static final int check_receipt_backup = 0x7f0d0058;
        public static final int check_receipt_partial = 0x7f0d0059;
        public static final int check_receipt_received = 0x7f0d005a;
        public static final int check_receipt_rejected = 0x7f0d005b;
        public static final int check_receipt_unknown = 0x7f0d005c;
        public static final int check_refresh = 0x7f0d005d;
        public static final int check_required_permissions = 0x7f0d005e;
        public static final int check_section_background = 0x7f0d005f;
        public static final int check_section_delivery = 0x7f0d0060;
        public static final int check_section_location = 0x7f0d0061;
        public static final int check_server_checking = 0x7f0d0062;
        public static final int check_server_failed = 0x7f0d0063;
        public static final int check_server_ready = 0x7f0d0064;
        public static final int clear_log = 0x7f0d0065;
        public static final int close = 0x7f0d0066;
        public static final int code_invalid = 0x7f0d0067;
        public static final int confirm_back_msg = 0x7f0d0068;
        public static final int confirm_back_title = 0x7f0d0069;
        public static final int confirm_pause_msg = 0x7f0d006a;
        public static final int confirm_pause_title = 0x7f0d006b;
        public static final int confirm_yes = 0x7f0d006c;
        public static final int device_allowed = 0x7f0d006d;
        public static final int device_approximate = 0x7f0d006e;
        public static final int device_autostart = 0x7f0d006f;
        public static final int device_background = 0x7f0d0070;
        public static final int device_backup = 0x7f0d0071;
        public static final int device_bind = 0x7f0d0072;
        public static final int device_checking = 0x7f0d0073;
        public static final int device_clock = 0x7f0d0074;
        public static final int device_connection = 0x7f0d0075;
        public static final int device_enabled = 0x7f0d0076;
        public static final int device_expired = 0x7f0d0077;
        public static final int device_failed = 0x7f0d0078;
        public static final int device_gps = 0x7f0d0079;
        public static final int device_gps_accuracy = 0x7f0d007a;
        public static final int device_location_permission = 0x7f0d007b;
        public static final int device_location_service = 0x7f0d007c;
        public static final int device_manual = 0x7f0d007d;
        public static final int device_no_receipt = 0x7f0d007e;
        public static final int device_normal = 0x7f0d007f;
        public static final int device_not_allowed = 0x7f0d0080;
        public static final int device_offline = 0x7f0d0081;
        public static final int device_partial = 0x7f0d0082;
        public static final int device_precise_always = 0x7f0d0083;
        public static final int device_precise_foreground = 0x7f0d0084;
        public static final int device_ready = 0x7f0d0085;
        public static final int device_receipt = 0x7f0d0086;
        public static final int device_receipt_failed = 0x7f0d0087;
        public static final int device_received = 0x7f0d0088;
        public static final int device_received_ago = 0x7f0d0089;
        public static final int device_rejected = 0x7f0d008a;
        public static final int device_server = 0x7f0d008b;
        public static final int device_standby = 0x7f0d008c;
        public static final int device_unsupported = 0x7f0d008d;
        public static final int device_upload_disabled = 0x7f0d008e;
        public static final int device_upload_ready = 0x7f0d008f;
        public static final int entry_code_hint = 0x7f0d0090;
        public static final int entry_enter = 0x7f0d0091;
        public static final int entry_join_race = 0x7f0d0092;
        public static final int entry_recently_joined = 0x7f0d0093;
        public static final int entry_scan_join = 0x7f0d0094;
        public static final int entry_visit_website = 0x7f0d0095;
        public static final int entry_welcome_subtitle = 0x7f0d0096;
        public static final int error_code_hint = 0x7f0d0097;
        public static final int guide_url = 0x7f0d0098;
        public static final int join_event_subtitle = 0x7f0d0099;
        public static final int join_event_title = 0x7f0d009a;
        public static final int live_status_hint = 0x7f0d009b;
        public static final int location_data_counts = 0x7f0d009c;
        public static final int monitor_access_issue = 0x7f0d009d;
        public static final int monitor_accuracy = 0x7f0d009e;
        public static final int monitor_accuracy_label = 0x7f0d009f;
        public static final int monitor_back = 0x7f0d00a0;
        public static final int monitor_battery_action = 0x7f0d00a1;
        public static final int monitor_bg_running_subtitle = 0x7f0d00a2;
        public static final int monitor_bg_running_title = 0x7f0d00a3;
        public static final int monitor_check_action = 0x7f0d00a4;
        public static final int monitor_connecting = 0x7f0d00a5;
        public static final int monitor_connection_retry = 0x7f0d00a6;
        public static final int monitor_course = 0x7f0d00a7;
        public static final int monitor_enable_location = 0x7f0d00a8;
        public static final int monitor_enable_notifications = 0x7f0d00a9;
        public static final int monitor_ended_hint = 0x7f0d00aa;
        public static final int monitor_exit_action = 0x7f0d00ab;
        public static final int monitor_exit_message = 0x7f0d00ac;
        public static final int monitor_exit_pending = 0x7f0d00ad;
        public static final int monitor_exit_title = 0x7f0d00ae;
        public static final int monitor_keep_recording = 0x7f0d00af;
        public static final int monitor_live_link = 0x7f0d00b0;
        public static final int monitor_live_race = 0x7f0d00b1;
        public static final int monitor_located = 0x7f0d00b2;
        public static final int monitor_location_data_title = 0x7f0d00b3;
        public static final int monitor_location_perm_subtitle = 0x7f0d00b4;
        public static final int monitor_location_perm_title = 0x7f0d00b5;
        public static final int monitor_location_setup = 0x7f0d00b6;
        public static final int monitor_location_standby = 0x7f0d00b7;
        public static final int monitor_lock_hint = 0x7f0d00b8;
        public static final int monitor_normal = 0x7f0d00b9;
        public static final int monitor_offline_hint = 0x7f0d00ba;
        public static final int monitor_offline_short = 0x7f0d00bb;
        public static final int monitor_pending_points = 0x7f0d00bc;
        public static final int monitor_receipt_retry = 0x7f0d00bd;
        public static final int monitor_recording = 0x7f0d00be;
        public static final int monitor_recording_title = 0x7f0d00bf;
        public static final int monitor_retry = 0x7f0d00c0;
        public static final int monitor_safeguards_title = 0x7f0d00c1;
        public static final int monitor_saved_pending = 0x7f0d00c2;
        public static final int monitor_screen_off_hint = 0x7f0d00c3;
        public static final int monitor_searching = 0x7f0d00c4;
        public static final int monitor_server_received = 0x7f0d00c5;
        public static final int monitor_server_status_default = 0x7f0d00c6;
        public static final int monitor_server_status_title = 0x7f0d00c7;
        public static final int monitor_settings_location = 0x7f0d00c8;
        public static final int monitor_setup_action = 0x7f0d00c9;
        public static final int monitor_speed = 0x7f0d00ca;
        public static final int monitor_upload_state = 0x7f0d00cb;
        public static final int monitor_uploaded_points = 0x7f0d00cc;
        public static final int monitor_wait_hint = 0x7f0d00cd;
        public static final int monitor_waiting = 0x7f0d00ce;
        public static final int need_event_hint = 0x7f0d00cf;
        public static final int not_now = 0x7f0d00d0;
        public static final int notify_channel_desc = 0x7f0d00d1;
        public static final int notify_channel_name = 0x7f0d00d2;
        public static final int notify_status_paused = 0x7f0d00d3;
        public static final int notify_status_recording = 0x7f0d00d4;
        public static final int ok = 0x7f0d00d5;
        public static final int open_live_failed = 0x7f0d00d6;
        public static final int open_settings = 0x7f0d00d7;
        public static final int organizer_url = 0x7f0d00d8;
        public static final int perm_auto_start = 0x7f0d00d9;
        public static final int perm_auto_start_desc = 0x7f0d00da;
        public static final int perm_background_running = 0x7f0d00db;
        public static final int perm_background_running_desc = 0x7f0d00dc;
        public static final int perm_dialog_subtitle = 0x7f0d00dd;
        public static final int perm_enabled = 0x7f0d00de;
        public static final int perm_gps_permission = 0x7f0d00df;
        public static final int perm_gps_permission_desc = 0x7f0d00e0;
        public static final int perm_not_enabled = 0x7f0d00e1;
        public static final int realtime_collection_log = 0x7f0d00e2;
        public static final int recent_active = 0x7f0d00e3;
        public static final int recent_continue = 0x7f0d00e4;
        public static final int recent_interrupted = 0x7f0d00e5;
        public static final int recent_title = 0x7f0d00e6;
        public static final int recent_view = 0x7f0d00e7;
        public static final int record_active_switch_block = 0x7f0d00e8;
        public static final int record_auth_error = 0x7f0d00e9;
        public static final int record_backup_role = 0x7f0d00ea;
        public static final int record_boat_unknown = 0x7f0d00eb;
        public static final int record_check = 0x7f0d00ec;
        public static final int record_ended = 0x7f0d00ed;
        public static final int record_go_home = 0x7f0d00ee;
        public static final int record_name_unknown = 0x7f0d00ef;
        public static final int record_not_started = 0x7f0d00f0;
        public static final int record_paused = 0x7f0d00f1;
        public static final int record_pending = 0x7f0d00f2;
        public static final int record_pending_block = 0x7f0d00f3;
        public static final int record_pending_switch_confirm = 0x7f0d00f4;
        public static final int record_pending_switch_msg = 0x7f0d00f5;
        public static final int record_pending_switch_title = 0x7f0d00f6;
        public static final int record_permission_button = 0x7f0d00f7;
        public static final int record_permissions_hint = 0x7f0d00f8;
        public static final int record_prepare = 0x7f0d00f9;
        public static final int record_prepare_hint = 0x7f0d00fa;
        public static final int record_prepare_title = 0x7f0d00fb;
        public static final int record_recording = 0x7f0d00fc;
        public static final int record_searching = 0x7f0d00fd;
        public static final int record_sent_recent = 0x7f0d00fe;
        public static final int record_start_failed = 0x7f0d00ff;
        public static final int record_start_time = 0x7f0d0100;
        public static final int record_stopped_pending = 0x7f0d0101;
        public static final int record_switch = 0x7f0d0102;
        public static final int record_switch_hint = 0x7f0d0103;
        public static final int record_syncing = 0x7f0d0104;
        public static final int record_time_unknown = 0x7f0d0105;
        public static final int record_view_close = 0x7f0d0106;
        public static final int record_view_close_hint = 0x7f0d0107;
        public static final int record_wait_hint = 0x7f0d0108;
        public static final int record_wait_network = 0x7f0d0109;
        public static final int record_waiting = 0x7f0d010a;
        public static final int register_organizer = 0x7f0d010b;
        public static final int scan_bad_code = 0x7f0d010c;
        public static final int scan_hint = 0x7f0d010d;
        public static final int scan_need_permission = 0x7f0d010e;
        public static final int scan_no_camera = 0x7f0d010f;
        public static final int start_tracking = 0x7f0d0111;
        public static final int stop_tracking = 0x7f0d0113;
        public static final int telemetry_heading = 0x7f0d0114;
        public static final int telemetry_latitude = 0x7f0d0115;
        public static final int telemetry_longitude = 0x7f0d0116;
        public static final int telemetry_speed = 0x7f0d0117;
        public static final int telemetry_wind_direction = 0x7f0d0118;
        public static final int telemetry_wind_speed = 0x7f0d0119;
        public static final int view_full_log = 0x7f0d011a;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_SyteTro = 0x7f0e010a;
        public static final int Theme_SyteTro_Monitor = 0x7f0e010b;
        public static final int Theme_SyteTro_Splash = 0x7f0e010c;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f100000;

        private xml() {
        }
    }
}
