package com.welnerio.androidplugin;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int bitly_service_pref = 2131820597;

        public static int qr_permission_rejected = 2131820791;
    }

    public static final class style {
        private style() {
        }

        public static int QrTheme = 2131886421;

        public static int Theme_AppCompat_Translucent = 2131886642;

        public static int VideoTheme = 2131886827;
    }
}
