package com.rentalin.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int phantom_black = 0x7f05001d;
        private color() {}
    }

    public static final class drawable {
        public static int app_bg = 0x7f070001;
        public static int ic_launcher_background = 0x7f07006e;
        public static int ic_launcher_foreground = 0x7f07006f;
        public static int ic_logo = 0x7f070070;
        public static int ic_logo_circle = 0x7f070071;
        public static int ic_logo_small = 0x7f070072;
        public static int phantom_avatar_atlas = 0x7f070083;
        public static int phantom_loader = 0x7f070084;
        public static int phantom_supporter_avatar_atlas = 0x7f070085;
        public static int phone_ic_back = 0x7f070086;
        public static int phone_ic_playlist = 0x7f070087;
        public static int phone_ic_settings_outline = 0x7f070088;
        public static int phone_phantom_player_top_gradient = 0x7f070089;
        public static int splash_window = 0x7f07008a;
        public static int tv_banner = 0x7f07008b;
        public static int tv_control_focus = 0x7f07008c;
        public static int tv_controls_scrim = 0x7f07008d;
        public static int tv_ic_audio = 0x7f07008e;
        public static int tv_ic_subtitles = 0x7f07008f;
        private drawable() {}
    }

    public static final class id {
        public static int phantom_sources = 0x7f090092;
        private id() {}
    }

    public static final class layout {
        public static int phantom_tv_player = 0x7f0b001e;
        public static int phantom_tv_player_controls = 0x7f0b001f;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f0003;
        public static int default_web_client_id = 0x7f0f0022;
        public static int gcm_defaultSenderId = 0x7f0f005b;
        public static int google_api_key = 0x7f0f005c;
        public static int google_app_id = 0x7f0f005d;
        public static int google_crash_reporting_api_key = 0x7f0f005e;
        public static int google_storage_bucket = 0x7f0f005f;
        public static int project_id = 0x7f0f009d;
        public static int source_audio = 0x7f0f00a1;
        public static int source_audio_unknown = 0x7f0f00a2;
        public static int source_backup = 0x7f0f00a3;
        public static int source_buffering = 0x7f0f00a4;
        public static int source_checking = 0x7f0f00a5;
        public static int source_details_pending = 0x7f0f00a6;
        public static int source_failed = 0x7f0f00a7;
        public static int source_finished = 0x7f0f00a8;
        public static int source_loading = 0x7f0f00a9;
        public static int source_paused = 0x7f0f00aa;
        public static int source_playing = 0x7f0f00ab;
        public static int source_quality = 0x7f0f00ac;
        public static int source_selector_hint = 0x7f0f00ad;
        public static int source_selector_title = 0x7f0f00ae;
        public static int source_subtitles = 0x7f0f00af;
        public static int source_subtitles_available = 0x7f0f00b0;
        public static int source_tried = 0x7f0f00b1;
        public static int source_untried = 0x7f0f00b2;
        private string() {}
    }

    public static final class style {
        public static int Theme_RentaLinTv = 0x7f100030;
        private style() {}
    }
}
