package com.norretec.prayertimes.wallpaper;

public final class R {
    public static final class array {
        public static final int calculation_method_entries=0x7f060008;
        public static final int calculation_method_values=0x7f060009;
        public static final int calculation_school_entries=0x7f06000a;
        public static final int calculation_school_values=0x7f06000b;
        public static final int color_scheme_entries=0x7f060012;
        public static final int color_scheme_values=0x7f060013;
        public static final int label_language_entries=0x7f060010;
        public static final int label_language_values=0x7f060011;
        public static final int location_tracking_entries=0x7f060002;
        public static final int location_tracking_values=0x7f060003;
        public static final int location_type_entries=0x7f060000;
        public static final int location_type_values=0x7f060001;
        public static final int notification_sound_entries=0x7f060006;
        public static final int notification_sound_values=0x7f060007;
        public static final int number_style_entries=0x7f06000c;
        public static final int number_style_values=0x7f06000d;
        public static final int time_format_entries=0x7f06000e;
        public static final int time_format_values=0x7f06000f;
        public static final int timezone_type_entries=0x7f060004;
        public static final int timezone_type_values=0x7f060005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bkg_01=0x7f020000;
        public static final int bkg_02=0x7f020001;
        public static final int bkg_03=0x7f020002;
        public static final int bkg_04=0x7f020003;
        public static final int bkg_05=0x7f020004;
        public static final int bkg_06=0x7f020005;
        public static final int bkg_07=0x7f020006;
        public static final int bkg_08=0x7f020007;
        public static final int bkg_09=0x7f020008;
        public static final int bkg_10=0x7f020009;
        public static final int bkg_11=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
    }
    public static final class raw {
        public static final int adhan=0x7f040000;
        public static final int adhan_fajr=0x7f040001;
    }
    public static final class string {
        public static final int app_desc=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int appearance_title=0x7f050011;
        public static final int asr=0x7f05001c;
        public static final int asr_arab=0x7f050022;
        public static final int calculation_method_title=0x7f05000f;
        public static final int calculation_school_title=0x7f050010;
        public static final int calculation_title=0x7f05000e;
        public static final int color_scheme_title=0x7f050015;
        public static final int daylight_title=0x7f05000d;
        public static final int dhuhr=0x7f05001b;
        public static final int dhuhr_arab=0x7f050021;
        public static final int fajr=0x7f050019;
        public static final int fajr_arab=0x7f05001f;
        public static final int general_title=0x7f050003;
        public static final int isha=0x7f05001e;
        public static final int isha_arab=0x7f050024;
        public static final int label_language_title=0x7f050014;
        public static final int latitude_title=0x7f050009;
        public static final int location_title=0x7f050008;
        public static final int location_tracking_title=0x7f050005;
        public static final int location_type_title=0x7f050004;
        public static final int location_unknown=0x7f050017;
        public static final int longitude_title=0x7f05000a;
        public static final int maghrib=0x7f05001d;
        public static final int maghrib_arab=0x7f050023;
        public static final int main_title=0x7f050002;
        public static final int notification_sound_title=0x7f050007;
        public static final int notification_text=0x7f050018;
        public static final int number_style_title=0x7f050012;
        public static final int show_info_title=0x7f050016;
        public static final int shurooq=0x7f05001a;
        public static final int shurooq_arab=0x7f050020;
        public static final int time_format_title=0x7f050013;
        public static final int timezone_title=0x7f05000c;
        public static final int timezone_type_title=0x7f050006;
        public static final int values_title=0x7f05000b;
    }
    public static final class xml {
        public static final int main_settings=0x7f030000;
        public static final int main_wallpaper=0x7f030001;
    }
}
