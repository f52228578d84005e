package com.velverel.lib;

public final class R {
    public static final class color {
        public static final int transparent_background = 0x7f080017;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020049;
    }
    public static final class id {
        public static final int apclose = 0x7f07003c;
        public static final int back = 0x7f07003e;
        public static final int close = 0x7f07003f;
        public static final int relayout = 0x7f07003d;
        public static final int title = 0x7f070040;
        public static final int webview = 0x7f070041;
    }
    public static final class layout {
        public static final int progress = 0x7f03000f;
        public static final int webview_fullscreen = 0x7f030010;
    }
    public static final class string {
        public static final int app_name = 0x7f060023;
        public static final int fb_btn_share = 0x7f060025;
        public static final int input_content = 0x7f060024;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f050005;
        public static final int AppTheme = 0x7f050006;
        public static final int Dialog_Fullscreen = 0x7f050007;
    }
}
