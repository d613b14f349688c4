package com.htc.viveglasses.sdk;

public final class R {
    private R() {}

    public static final class string {
        public static int alert_grantpermission_description = 2131886154;
        public static int alert_grantpermission_title = 2131886155;
        public static int btn_grant = 2131886268;
        public static int btn_reject = 2131886269;
        public static int permission_camera = 2131886947;
        public static int permission_microphone = 2131886948;

        private string() {}
    }
}
