package com.cyvirel.aipindou;

/* Generated resource identifiers */
public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {
        }
    }

    public static final class color {
        public static int bg_cream = 0x7f020002;
        public static int pink_soft = 0x7f020007;
        private color() {
        }
    }

    public static final class style {
        public static int Theme_AiPinDou = 0x7f0a0008;
        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() {
        }
    }
}
