package com.mopub.unity.plugin;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static final int ic_launcher_background=0x7f05006d;
    }
    public static final class drawable {
        private drawable() {}

        public static final int app_icon=0x7f070060;

        public static final int ic_launcher_foreground=0x7f0700f3;
    }
}
