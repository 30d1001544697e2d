package com.callalin.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int callalin_background = 2131099711;
        public static int callalin_orange = 2131099712;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131230843;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
        public static int close = 2131689510;
        public static int loading = 2131689542;
        public static int offline_message = 2131689543;
        public static int offline_title = 2131689544;
        public static int payment_in_progress = 2131689545;
        public static int refresh_blocked = 2131689546;
        public static int retry = 2131689547;
        public static int secure_payment = 2131689549;
        public static int upi_app_missing = 2131689551;
        public static int upi_chooser_title = 2131689552;
        public static int upi_no_app = 2131689553;
    }

    public static final class style {
        private style() {}

        public static int Theme_Callalin = 2131755274;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }
}
