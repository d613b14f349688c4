package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 2130968634;
        public static int font = 2130969233;
        public static int fontProviderAuthority = 2130969235;
        public static int fontProviderCerts = 2130969236;
        public static int fontProviderFetchStrategy = 2130969238;
        public static int fontProviderFetchTimeout = 2130969239;
        public static int fontProviderPackage = 2130969240;
        public static int fontProviderQuery = 2130969241;
        public static int fontStyle = 2130969243;
        public static int fontVariationSettings = 2130969244;
        public static int fontWeight = 2130969245;
        public static int ttcIndex = 2130970327;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100685;
        public static int notification_icon_bg_color = 2131100686;
        public static int ripple_material_light = 2131100703;
        public static int secondary_text_default_material_light = 2131100709;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165369;
        public static int compat_button_inset_vertical_material = 2131165370;
        public static int compat_button_padding_horizontal_material = 2131165371;
        public static int compat_button_padding_vertical_material = 2131165372;
        public static int compat_control_corner_material = 2131165373;
        public static int compat_notification_large_icon_max_height = 2131165374;
        public static int compat_notification_large_icon_max_width = 2131165375;
        public static int notification_action_icon_size = 2131166388;
        public static int notification_action_text_size = 2131166389;
        public static int notification_big_circle_margin = 2131166390;
        public static int notification_content_margin_start = 2131166391;
        public static int notification_large_icon_height = 2131166392;
        public static int notification_large_icon_width = 2131166393;
        public static int notification_main_column_padding_top = 2131166394;
        public static int notification_media_narrow_margin = 2131166395;
        public static int notification_right_icon_size = 2131166396;
        public static int notification_right_side_padding_top = 2131166397;
        public static int notification_small_icon_background_padding = 2131166398;
        public static int notification_small_icon_size_as_large = 2131166399;
        public static int notification_subtext_size = 2131166400;
        public static int notification_top_pad = 2131166401;
        public static int notification_top_pad_large_text = 2131166402;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 2131232056;
        public static int notification_bg = 2131232057;
        public static int notification_bg_low = 2131232058;
        public static int notification_bg_low_normal = 2131232059;
        public static int notification_bg_low_pressed = 2131232060;
        public static int notification_bg_normal = 2131232061;
        public static int notification_bg_normal_pressed = 2131232062;
        public static int notification_icon_background = 2131232064;
        public static int notification_template_icon_bg = 2131232068;
        public static int notification_template_icon_low_bg = 2131232069;
        public static int notification_tile_bg = 2131232070;
        public static int notify_panel_notification_icon_bg = 2131232075;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 2131361888;
        public static int action_divider = 2131361891;
        public static int action_image = 2131361894;
        public static int action_text = 2131361902;
        public static int actions = 2131361906;
        public static int async = 2131361972;
        public static int blocking = 2131362020;
        public static int chronometer = 2131362207;
        public static int forever = 2131362492;
        public static int icon = 2131362634;
        public static int icon_group = 2131362635;
        public static int info = 2131362806;
        public static int italic = 2131362817;
        public static int line1 = 2131363013;
        public static int line3 = 2131363014;
        public static int normal = 2131363297;
        public static int notification_background = 2131363301;
        public static int notification_main_column = 2131363302;
        public static int notification_main_column_container = 2131363303;
        public static int right_icon = 2131363660;
        public static int right_side = 2131363661;
        public static int tag_transition_group = 2131364000;
        public static int tag_unhandled_key_event_manager = 2131364001;
        public static int tag_unhandled_key_listeners = 2131364002;
        public static int text = 2131364004;
        public static int text2 = 2131364005;
        public static int time = 2131364035;
        public static int title = 2131364037;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427404;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 2131558804;
        public static int notification_action_tombstone = 2131558805;
        public static int notification_template_custom_big = 2131558814;
        public static int notification_template_icon_group = 2131558815;
        public static int notification_template_part_chronometer = 2131558819;
        public static int notification_template_part_time = 2131558820;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131887278;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131952246;
        public static int TextAppearance_Compat_Notification_Info = 2131952247;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952249;
        public static int TextAppearance_Compat_Notification_Time = 2131952252;
        public static int TextAppearance_Compat_Notification_Title = 2131952254;
        public static int Widget_Compat_NotificationActionContainer = 2131952659;
        public static int Widget_Compat_NotificationActionText = 2131952660;

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = {
            16843173, 16843551, 16844359, 2130968634,
            2130969386
        };
        public static int[] FontFamily = {
            2130969235, 2130969236, 2130969237, 2130969238,
            2130969239, 2130969240, 2130969241, 2130969242
        };
        public static int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130969233, 2130969243, 2130969244,
            2130969245, 2130970327
        };
        public static int[] GradientColor = {
            16843165, 16843166, 16843169, 16843170,
            16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051
        };
        public static int[] GradientColorItem = {
            16843173, 16844052
        };

        private styleable() {}
    }
}
