package com.belnezo.flurry;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int flurry_settings_color_modes=0x7f070000;
        public static final int flurry_settings_distance_modes=0x7f070002;
        public static final int flurry_settings_velocity_modes=0x7f070001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int license_view=0x7f080000;
    }
    public static final class integer {
        public static final int flurry_default_seraph_distance=0x7f050006;
        public static final int flurry_default_stream_count=0x7f050000;
        public static final int flurry_default_thread_count=0x7f050004;
        public static final int flurry_default_velocity_count=0x7f050002;
        public static final int flurry_maximum_seraph_distance=0x7f050007;
        public static final int flurry_maximum_stream_count=0x7f050001;
        public static final int flurry_maximum_thread_count=0x7f050005;
        public static final int flurry_maximum_velocity_count=0x7f050003;
    }
    public static final class layout {
        public static final int license=0x7f030000;
    }
    public static final class string {
        public static final int flurry_description=0x7f060017;
        public static final int flurry_settings_category_display=0x7f060010;
        public static final int flurry_settings_category_other=0x7f060012;
        public static final int flurry_settings_category_performance=0x7f060011;
        public static final int flurry_settings_color_mode_default=0x7f060018;
        public static final int flurry_settings_color_mode_key=0x7f06000b;
        public static final int flurry_settings_color_mode_summary=0x7f06000a;
        public static final int flurry_settings_color_mode_title=0x7f060009;
        public static final int flurry_settings_credits_title=0x7f060002;
        public static final int flurry_settings_distance_mode_default=0x7f06001a;
        public static final int flurry_settings_key=0x7f060004;
        public static final int flurry_settings_license=0x7f06001b;
        public static final int flurry_settings_restore_defaults_title=0x7f060013;
        public static final int flurry_settings_seraph_distance_key=0x7f060014;
        public static final int flurry_settings_seraph_distance_summary=0x7f060016;
        public static final int flurry_settings_seraph_distance_title=0x7f060015;
        public static final int flurry_settings_streams_dialog=0x7f060006;
        public static final int flurry_settings_streams_key=0x7f060005;
        public static final int flurry_settings_streams_summary=0x7f060008;
        public static final int flurry_settings_streams_title=0x7f060007;
        public static final int flurry_settings_threads_key=0x7f06000c;
        public static final int flurry_settings_title=0x7f060003;
        public static final int flurry_settings_velocity_key=0x7f06000d;
        public static final int flurry_settings_velocity_mode_default=0x7f060019;
        public static final int flurry_settings_velocity_summary=0x7f06000f;
        public static final int flurry_settings_velocity_title=0x7f06000e;
        public static final int flurry_shared_preferences=0x7f060001;
        public static final int wallpaper_flurry=0x7f060000;
    }
    public static final class xml {
        public static final int flurry=0x7f040000;
        public static final int flurry_settings=0x7f040001;
    }
}
