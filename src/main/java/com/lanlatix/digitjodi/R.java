package com.lanlatix.digitjodi;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131689500;
        public static int check_network = 2131689518;
        public static int no_internet = 2131689628;
        public static int retry = 2131689635;
        public static int press_again_to_exit = 2131689634;

        private string() {}
    }

    public static final class color {
        public static int background = 2131034141;
        public static int text_primary = 2131034887;
        public static int text_secondary = 2131034888;
        public static int primary = 2131034864;
        public static int primary_dark = 2131034865;
        public static int surface = 2131034880;

        private color() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int webView = 2131231223;
        public static int errorLayout = 2131230903;
        public static int tvLogo = 2131231207;
        public static int tvErrorTitle = 2131231206;
        public static int tvErrorDesc = 2131231205;
        public static int btnRetry = 2131230821;
        public static int progressBar = 2131231080;
        public static int swipeRefresh = 2131231155;

        private id() {}
    }

    public static final class style {
        public static int Theme_PlayOn = 2131755636;
        public static int Theme_PlayOn_NoActionBar = 2131755637;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        public static int progress_bar_style = 2131165411;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }
}
