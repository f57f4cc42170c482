package com.zenvinex.dcode;

public final class R {
    private R() {}
    public static final class drawable {
        public static int dcode_icon = 0x7f010000;
        public static int ic_mic = 0x7f010001;
        private drawable() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f020000;
        private style() {}
    }
    public static final class xml {
        public static int dcode_accessibility_service = 0x7f030000;
        private xml() {}
    }
}
