package com.lorvanor.posprint;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f050021;
        public static int brand = 0x7f050022;
        public static int brand_dark = 0x7f050023;
        public static int white = 0x7f05005c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f07005d;
        public static int ic_settings = 0x7f07005e;
        public static int settings_fab_bg = 0x7f07006c;

        private drawable() {}
    }

    public static final class id {
        public static int addBluetoothBtn = 0x7f08003b;
        public static int addNetworkBtn = 0x7f08003c;
        public static int doneBtn = 0x7f080051;
        public static int exitBtn = 0x7f080055;
        public static int firstRunBanner = 0x7f080058;
        public static int kioskCheck = 0x7f080065;
        public static int managePrintersBtn = 0x7f08006a;
        public static int popupContainer = 0x7f080077;
        public static int printerHint = 0x7f080078;
        public static int printerList = 0x7f080079;
        public static int printerSpinner = 0x7f08007a;
        public static int refreshBtn = 0x7f08007e;
        public static int saveBtn = 0x7f080082;
        public static int settingsButton = 0x7f080092;
        public static int settingsHeader = 0x7f080093;
        public static int settingsHotspot = 0x7f080094;
        public static int setupMessage = 0x7f080095;
        public static int setupPanel = 0x7f080096;
        public static int setupRetryBtn = 0x7f080097;
        public static int setupSettingsBtn = 0x7f080098;
        public static int setupTitle = 0x7f080099;
        public static int testBtn = 0x7f0800b4;
        public static int urlInput = 0x7f0800c2;
        public static int webview = 0x7f0800c9;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_printers = 0x7f0b001d;
        public static int activity_settings = 0x7f0b001e;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int first_run_banner = 0x7f0d0024;
        public static int kiosk_hint = 0x7f0d0025;
        public static int kiosk_label = 0x7f0d0026;
        public static int no_printers = 0x7f0d0027;
        public static int pms_url_hint = 0x7f0d0028;
        public static int pms_url_label = 0x7f0d0029;
        public static int printer_label = 0x7f0d002a;
        public static int printer_none = 0x7f0d002b;
        public static int printer_optional_hint = 0x7f0d002c;
        public static int refresh_printers = 0x7f0d002d;
        public static int save_launch = 0x7f0d002e;
        public static int settings_title = 0x7f0d0030;
        public static int setup_enter_url = 0x7f0d0031;
        public static int setup_message = 0x7f0d0032;
        public static int setup_open_settings = 0x7f0d0033;
        public static int setup_retry = 0x7f0d0034;
        public static int setup_title = 0x7f0d0035;
        public static int setup_unreachable_title = 0x7f0d0036;
        public static int test_print = 0x7f0d0038;

        private string() {}
    }

    public static final class style {
        public static int Theme_LorvanorPos = 0x7f0e010a;

        private style() {}
    }
}
