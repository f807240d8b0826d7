package com.lanvinix.marketpulse;

public final class R {

    public static final class bool {
        public static int light_bars = 2130837504;

        private bool() {}
    }

    public static final class color {
        public static int accent = 2130903040;
        public static int app_bg = 2130903043;
        public static int app_bg_day = 2130903044;
        public static int app_bg_night = 2130903045;
        public static int header_bg = 2130903059;
        public static int header_bg_night = 2130903060;
        public static int ic_launcher_background = 2130903061;

        private color() {}
    }

    public static final class drawable {
        public static int ic_add = 2131034133;
        public static int ic_bell = 2131034134;
        public static int ic_bell_off = 2131034135;
        public static int ic_check = 2131034142;
        public static int ic_chevron = 2131034143;
        public static int ic_close = 2131034144;
        public static int ic_dashboard = 2131034145;
        public static int ic_delete = 2131034146;
        public static int ic_fullscreen = 2131034147;
        public static int ic_fullscreen_exit = 2131034148;
        public static int ic_image = 2131034149;
        public static int ic_inbox = 2131034150;
        public static int ic_lock = 2131034151;
        public static int ic_logo = 2131034152;
        public static int ic_logout = 2131034153;
        public static int ic_market = 2131034154;
        public static int ic_mic = 2131034155;
        public static int ic_more = 2131034156;
        public static int ic_my_portfolio = 2131034157;
        public static int ic_notification = 2131034158;
        public static int ic_np_forward10 = 2131034159;
        public static int ic_np_pause = 2131034160;
        public static int ic_np_play = 2131034161;
        public static int ic_np_replay10 = 2131034162;
        public static int ic_pause = 2131034163;
        public static int ic_pip_forward10 = 2131034164;
        public static int ic_pip_pause = 2131034165;
        public static int ic_pip_play = 2131034166;
        public static int ic_pip_replay10 = 2131034167;
        public static int ic_play = 2131034168;
        public static int ic_portfolio = 2131034169;
        public static int ic_profile = 2131034170;
        public static int ic_refresh = 2131034171;
        public static int ic_signals = 2131034172;
        public static int ic_video = 2131034173;
        public static int ic_wallet_empty = 2131034174;
        public static int ic_watch = 2131034175;

        private drawable() {}
    }

    public static final class font {
        public static int estedad_bold = 2131099648;
        public static int estedad_medium = 2131099649;
        public static int estedad_regular = 2131099650;
        public static int estedad_semibold = 2131099651;
        public static int gandom_regular = 2131099652;
        public static int mikhak_bold = 2131099653;
        public static int mikhak_medium = 2131099654;
        public static int mikhak_regular = 2131099655;
        public static int mikhak_semibold = 2131099656;
        public static int nahid_regular = 2131099657;
        public static int parastoo_bold = 2131099658;
        public static int parastoo_regular = 2131099659;
        public static int parastoo_x133 = 2131099660;
        public static int parastoo_x25 = 2131099661;
        public static int parastoo_x50 = 2131099662;
        public static int parastoo_x75 = 2131099663;
        public static int sahel_black = 2131099664;
        public static int sahel_bold = 2131099665;
        public static int sahel_light = 2131099666;
        public static int sahel_regular = 2131099667;
        public static int sahel_semibold = 2131099668;
        public static int samim_bold = 2131099669;
        public static int samim_medium = 2131099670;
        public static int samim_regular = 2131099671;
        public static int shabnam_bold = 2131099672;
        public static int shabnam_light = 2131099673;
        public static int shabnam_medium = 2131099674;
        public static int shabnam_regular = 2131099675;
        public static int tanha_regular = 2131099676;
        public static int vazirmatn_black = 2131099677;
        public static int vazirmatn_bold = 2131099678;
        public static int vazirmatn_extrabold = 2131099679;
        public static int vazirmatn_light = 2131099680;
        public static int vazirmatn_medium = 2131099681;
        public static int vazirmatn_regular = 2131099682;
        public static int vazirmatn_semibold = 2131099683;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;

        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131427329;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131492865;
        public static int gcm_defaultSenderId = 2131492898;
        public static int google_api_key = 2131492899;
        public static int google_app_id = 2131492900;
        public static int google_crash_reporting_api_key = 2131492901;
        public static int google_storage_bucket = 2131492902;
        public static int project_id = 2131492964;

        private string() {}
    }

    public static final class style {
        public static int Theme_LanviNix = 2131558410;
        public static int Theme_LanviNix_Day = 2131558411;
        public static int Theme_LanviNix_Night = 2131558412;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
        public static int file_paths = 2131689474;
        public static int network_security_config = 2131689475;

        private xml() {}
    }

    private R() {}
}
