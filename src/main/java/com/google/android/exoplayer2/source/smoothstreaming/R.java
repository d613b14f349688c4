package com.google.android.exoplayer2.source.smoothstreaming;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968634, 2130969386};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = {2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969233, 2130969243, 2130969244, 2130969245, 2130970327};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] Capability = {2130969779, 2130969942};
        public static int Capability_queryPatterns = 0;
        public static int Capability_shortcutMatchRequired = 1;

        private styleable() {
        }
    }

    public static final class style {
        public static int Widget_Compat_NotificationActionContainer = 2131952659;
        public static int Widget_Compat_NotificationActionText = 2131952660;
        public static int TextAppearance_Compat_Notification = 2131952246;
        public static int TextAppearance_Compat_Notification_Title = 2131952254;
        public static int TextAppearance_Compat_Notification_Info = 2131952247;
        public static int TextAppearance_Compat_Notification_Time = 2131952252;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952249;

        private style() {
        }
    }

    public static final class string {
        public static int exo_download_completed = 2131886516;
        public static int exo_download_description = 2131886517;
        public static int exo_download_downloading = 2131886518;
        public static int exo_download_failed = 2131886519;
        public static int exo_download_notification_channel_name = 2131886520;
        public static int exo_download_paused = 2131886521;
        public static int exo_download_paused_for_network = 2131886522;
        public static int exo_download_paused_for_wifi = 2131886523;
        public static int exo_download_removing = 2131886524;
        public static int status_bar_notification_info_overflow = 2131887278;

        private string() {
        }
    }

    public static final class layout {
        public static int notification_action_tombstone = 2131558805;
        public static int notification_template_custom_big = 2131558814;
        public static int notification_action = 2131558804;
        public static int custom_dialog = 2131558509;
        public static int notification_template_icon_group = 2131558815;
        public static int notification_template_part_chronometer = 2131558819;
        public static int notification_template_part_time = 2131558820;

        private layout() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427404;

        private integer() {
        }
    }

    public static final class id {
        public static int async = 2131361972;
        public static int blocking = 2131362020;
        public static int forever = 2131362492;
        public static int italic = 2131362817;
        public static int normal = 2131363297;
        public static int accessibility_action_clickable_span = 2131361842;
        public static int accessibility_custom_action_0 = 2131361843;
        public static int accessibility_custom_action_1 = 2131361844;
        public static int accessibility_custom_action_10 = 2131361845;
        public static int accessibility_custom_action_11 = 2131361846;
        public static int accessibility_custom_action_12 = 2131361847;
        public static int accessibility_custom_action_13 = 2131361848;
        public static int accessibility_custom_action_14 = 2131361849;
        public static int accessibility_custom_action_15 = 2131361850;
        public static int accessibility_custom_action_16 = 2131361851;
        public static int accessibility_custom_action_17 = 2131361852;
        public static int accessibility_custom_action_18 = 2131361853;
        public static int accessibility_custom_action_19 = 2131361854;
        public static int accessibility_custom_action_2 = 2131361855;
        public static int accessibility_custom_action_20 = 2131361856;
        public static int accessibility_custom_action_21 = 2131361857;
        public static int accessibility_custom_action_22 = 2131361858;
        public static int accessibility_custom_action_23 = 2131361859;
        public static int accessibility_custom_action_24 = 2131361860;
        public static int accessibility_custom_action_25 = 2131361861;
        public static int accessibility_custom_action_26 = 2131361862;
        public static int accessibility_custom_action_27 = 2131361863;
        public static int accessibility_custom_action_28 = 2131361864;
        public static int accessibility_custom_action_29 = 2131361865;
        public static int accessibility_custom_action_3 = 2131361866;
        public static int accessibility_custom_action_30 = 2131361867;
        public static int accessibility_custom_action_31 = 2131361868;
        public static int accessibility_custom_action_4 = 2131361869;
        public static int accessibility_custom_action_5 = 2131361870;
        public static int accessibility_custom_action_6 = 2131361871;
        public static int accessibility_custom_action_7 = 2131361872;
        public static int accessibility_custom_action_8 = 2131361873;
        public static int accessibility_custom_action_9 = 2131361874;
        public static int action_container = 2131361888;
        public static int action_divider = 2131361891;
        public static int action_image = 2131361894;
        public static int action_text = 2131361902;
        public static int actions = 2131361906;
        public static int chronometer = 2131362207;
        public static int dialog_button = 2131362320;
        public static int icon = 2131362634;
        public static int icon_group = 2131362635;
        public static int info = 2131362806;
        public static int line1 = 2131363013;
        public static int line3 = 2131363014;
        public static int notification_background = 2131363301;
        public static int notification_main_column = 2131363302;
        public static int notification_main_column_container = 2131363303;
        public static int right_icon = 2131363660;
        public static int right_side = 2131363661;
        public static int tag_accessibility_actions = 2131363989;
        public static int tag_accessibility_clickable_spans = 2131363990;
        public static int tag_accessibility_heading = 2131363991;
        public static int tag_accessibility_pane_title = 2131363992;
        public static int tag_on_apply_window_listener = 2131363994;
        public static int tag_on_receive_content_listener = 2131363995;
        public static int tag_on_receive_content_mime_types = 2131363996;
        public static int tag_screen_reader_focusable = 2131363997;
        public static int tag_state_description = 2131363998;
        public static int tag_transition_group = 2131364000;
        public static int tag_unhandled_key_event_manager = 2131364001;
        public static int tag_unhandled_key_listeners = 2131364002;
        public static int tag_window_insets_animation_callback = 2131364003;
        public static int text = 2131364004;
        public static int text2 = 2131364005;
        public static int time = 2131364035;
        public static int title = 2131364037;
        public static int view_tree_lifecycle_owner = 2131364348;

        private id() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131232056;
        public static int notification_template_icon_low_bg = 2131232069;
        public static int notification_bg_low_normal = 2131232059;
        public static int notification_icon_background = 2131232064;
        public static int notification_bg = 2131232057;
        public static int notification_tile_bg = 2131232070;
        public static int notification_bg_low = 2131232058;
        public static int notification_template_icon_bg = 2131232068;
        public static int notification_bg_low_pressed = 2131232060;
        public static int notify_panel_notification_icon_bg = 2131232075;
        public static int notification_bg_normal = 2131232061;
        public static int notification_bg_normal_pressed = 2131232062;

        private drawable() {
        }
    }

    public static final class dimen {
        public static int notification_big_circle_margin = 2131166390;
        public static int notification_content_margin_start = 2131166391;
        public static int compat_control_corner_material = 2131165373;
        public static int notification_large_icon_height = 2131166392;
        public static int compat_notification_large_icon_max_width = 2131165375;
        public static int compat_button_inset_horizontal_material = 2131165369;
        public static int compat_button_inset_vertical_material = 2131165370;
        public static int notification_right_icon_size = 2131166396;
        public static int notification_large_icon_width = 2131166393;
        public static int notification_subtext_size = 2131166400;
        public static int notification_small_icon_background_padding = 2131166398;
        public static int notification_media_narrow_margin = 2131166395;
        public static int compat_button_padding_horizontal_material = 2131165371;
        public static int notification_action_icon_size = 2131166388;
        public static int notification_small_icon_size_as_large = 2131166399;
        public static int compat_notification_large_icon_max_height = 2131165374;
        public static int compat_button_padding_vertical_material = 2131165372;
        public static int notification_main_column_padding_top = 2131166394;
        public static int notification_top_pad = 2131166401;
        public static int notification_right_side_padding_top = 2131166397;
        public static int notification_top_pad_large_text = 2131166402;
        public static int notification_action_text_size = 2131166389;

        private dimen() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100685;
        public static int notification_icon_bg_color = 2131100686;
        public static int androidx_core_ripple_material_light = 2131099683;
        public static int androidx_core_secondary_text_default_material_light = 2131099684;

        private color() {
        }
    }

    public static final class attr {
        public static int fontVariationSettings = 2130969244;
        public static int fontProviderCerts = 2130969236;
        public static int fontProviderPackage = 2130969240;
        public static int fontProviderFetchStrategy = 2130969238;
        public static int fontProviderAuthority = 2130969235;
        public static int font = 2130969233;
        public static int alpha = 2130968634;
        public static int queryPatterns = 2130969779;
        public static int fontProviderFetchTimeout = 2130969239;
        public static int fontProviderQuery = 2130969241;
        public static int fontProviderSystemFontFamily = 2130969242;
        public static int shortcutMatchRequired = 2130969942;
        public static int fontWeight = 2130969245;
        public static int lStar = 2130969386;
        public static int fontStyle = 2130969243;
        public static int ttcIndex = 2130970327;
        public static int nestedScrollViewStyle = 2130969689;

        private attr() {
        }
    }
}
