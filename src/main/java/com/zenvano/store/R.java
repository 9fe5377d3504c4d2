package com.zenvano.store;

public final class R {
    public static final class color {
        public static int ic_launcher_background = 0x7f06004e;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f08007e;
        public static int launch_background = 0x7f080085;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alert_sound = 0x7f0f0000;
        public static int critical_alert = 0x7f0f0001;
        public static int notification_sound = 0x7f0f0004;

        private raw() {
        }
    }

    public static final class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f100025;
        public static int gcm_defaultSenderId = 0x7f100049;
        public static int google_api_key = 0x7f10004d;
        public static int google_app_id = 0x7f10004e;
        public static int google_crash_reporting_api_key = 0x7f10004f;
        public static int google_storage_bucket = 0x7f100050;
        public static int project_id = 0x7f100054;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1100a5;
        public static int NormalTheme = 0x7f1100a6;

        private style() {
        }
    }

    public static final class xml {
        public static int shortcuts = 0x7f130005;

        private xml() {
        }
    }

    private R() {
    }
}
