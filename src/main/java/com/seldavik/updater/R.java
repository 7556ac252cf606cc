package com.seldavik.updater;

/**
 * Resource identifiers for the app.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int black=0x7f040002;
        public static int purple_200=0x7f040007;
        public static int purple_500=0x7f040008;
        public static int purple_700=0x7f040009;
        public static int teal_200=0x7f04000a;
        public static int teal_700=0x7f04000b;
        public static int white=0x7f04000e;

        private color() {}
    };
    public static final class drawable {
        public static int appstore=0x7f060001;
        public static int ic_launcher_background=0x7f060008;
        public static int ic_launcher_foreground=0x7f060009;
        public static int midnite_solar=0x7f06000a;

        private drawable() {}
    };
    public static final class layout {
        public static int fragment_bluetooth_device=0x7f090001;
        public static int fragment_c_a_n_device=0x7f090002;

        private layout() {}
    };
    public static final class mipmap {
        public static int ic_launcher=0x7f0a0000;
        public static int ic_launcher_round=0x7f0a0001;

        private mipmap() {}
    };
    public static final class string {
        public static int app_name=0x7f0b0001;
        public static int app_settings=0x7f0b0002;
        public static int app_settings_rationale=0x7f0b0003;
        public static int bluetooth_permission_rationale=0x7f0b0004;
        public static int bluetooth_permission_required=0x7f0b0005;
        public static int cannot_launch_app_settings=0x7f0b000d;
        public static int disconnected=0x7f0b0012;
        public static int disconnected_or_unable_to_connect_to_device=0x7f0b0013;
        public static int hello_blank_fragment=0x7f0b0015;
        public static int location_permission_rationale=0x7f0b0018;
        public static int location_permission_required=0x7f0b0019;
        public static int ok=0x7f0b005e;
        public static int please_grant_relevant_permissions=0x7f0b005f;
        public static int quit=0x7f0b0060;
        public static int title_activity_bluetooth_device_fragment=0x7f0b006b;
        public static int title_activity_bluetooth_devices_list=0x7f0b006c;
        public static int title_activity_candevice_fragment=0x7f0b006d;
        public static int title_activity_candevices_list=0x7f0b006e;
        public static int title_activity_settings=0x7f0b006f;
        public static int title_activity_settings_downloaded_software=0x7f0b0070;

        private string() {}
    };
    public static final class style {
        public static int Theme_SeldaVik=0x7f0c000a;

        private style() {}
    };
    public static final class xml {
        public static int backup_rules=0x7f0e0000;
        public static int data_extraction_rules=0x7f0e0001;

        private xml() {}
    };

};
