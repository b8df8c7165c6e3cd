package com.tortevik.kineflixplayer;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int background           = 2131099677;
        public static int black                = 2131099682;
        public static int brand_on_primary     = 2131099683;
        public static int brand_primary        = 2131099684;
        public static int brand_primary_dark   = 2131099685;
        public static int brand_secondary      = 2131099686;
        public static int brand_secondary_dark = 2131099687;
        public static int dark_bg              = 2131099717;
        public static int divider              = 2131099760;
        public static int gray_1               = 2131099773;
        public static int gray_2               = 2131099774;
        public static int nav_selector         = 2131100602;
        public static int overlay_scrim        = 2131100606;
        public static int status_error         = 2131100621;
        public static int status_success       = 2131100622;
        public static int status_warning       = 2131100623;
        public static int surface_bg           = 2131100624;
        public static int surface_card         = 2131100625;
        public static int surface_card_border  = 2131100626;
        public static int text_primary         = 2131100633;
        public static int text_secondary       = 2131100634;
        public static int text_tertiary        = 2131100635;
        public static int white                = 2131100638;
    }

    public static final class dimen {
        private dimen() {}
        public static int card_corner_radius   = 2131165268;
        public static int nav_corner_radius    = 2131166230;
        public static int screen_padding       = 2131166246;
        public static int section_spacing      = 2131166247;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_best_value_bg  = 2131230844;
        public static int badge_premium_bg     = 2131230845;
        public static int bottom_nav_bg        = 2131230846;
        public static int button_background    = 2131230855;
        public static int button_bg            = 2131230856;
        public static int ch                   = 2131230857;
        public static int control_button_bg    = 2131230877;
        public static int empty_state_icon_bg  = 2131230883;
        public static int exo_progress_bar     = 2131230940;
        public static int gradient_bottom      = 2131230966;
        public static int gradient_top         = 2131230967;
        public static int gradient_top_scrim   = 2131230968;
        public static int ic_arrow_back        = 2131230969;
        public static int ic_crop              = 2131230979;
        public static int ic_download          = 2131230980;
        public static int ic_download_box      = 2131230981;
        public static int ic_fit_screen        = 2131230984;
        public static int ic_forward           = 2131230985;
        public static int ic_fullscreen        = 2131230986;
        public static int ic_fullscreen_exit   = 2131230987;
        public static int ic_gallery           = 2131230988;
        public static int ic_hd                = 2131230989;
        public static int ic_home              = 2131230990;
        public static int ic_launcher_background = 2131230992;
        public static int ic_launcher_foreground = 2131230993;
        public static int ic_lock              = 2131230994;
        public static int ic_lock_open         = 2131230995;
        public static int ic_menu              = 2131230999;
        public static int ic_pause             = 2131231005;
        public static int ic_pip               = 2131231006;
        public static int ic_play              = 2131231007;
        public static int ic_premium           = 2131231008;
        public static int ic_rewind            = 2131231009;
        public static int ic_rotate            = 2131231010;
        public static int ic_settings          = 2131231012;
        public static int ic_speed             = 2131231013;
        public static int ic_subtitle          = 2131231014;
        public static int ic_volume_high       = 2131231015;
        public static int ic_volume_mute       = 2131231016;
        public static int ic_volume_off        = 2131231017;
        public static int ic_volume_up         = 2131231018;
        public static int ic_watch             = 2131231019;
        public static int netflix_play         = 2131231080;
        public static int netflix_skip_back    = 2131231081;
        public static int netflix_skip_forward = 2131231082;
        public static int overlay_pill_bg      = 2131231098;
        public static int pause                = 2131231099;
        public static int plan_card_bg         = 2131231100;
        public static int plan_card_premium_bg = 2131231101;
        public static int premium_banner_bg    = 2131231102;
        public static int recent_item_bg       = 2131231103;
        public static int scrubber_circle      = 2131231104;
        public static int search_bg            = 2131231105;
        public static int speed_badge_bg       = 2131231106;
        public static int state_button_bg      = 2131231107;
        public static int surface_panel_bg     = 2131231108;
        public static int tab_active_bg        = 2131231109;
        public static int tab_inactive_bg      = 2131231110;
        public static int thumb_bg             = 2131231112;
        public static int top_chip_bg          = 2131231115;
    }

    public static final class id {
        private id() {}
        public static int Premium                    = 2131361799;
        public static int ad_loading_text            = 2131361864;
        public static int ad_progress_text           = 2131361865;
        public static int app_name                   = 2131361879;
        public static int app_sub                    = 2131361880;
        public static int audio_subtitle_control     = 2131361884;
        public static int banner_ad                  = 2131361892;
        public static int bottom_controls            = 2131361900;
        public static int bottom_nav                 = 2131361901;
        public static int btn_forward_center         = 2131361911;
        public static int btn_fullscreen_portrait    = 2131361912;
        public static int btn_orientation            = 2131361913;
        public static int btn_orientation_bottom     = 2131361914;
        public static int btn_pip                    = 2131361915;
        public static int btn_plan_monthly           = 2131361916;
        public static int btn_plan_yearly            = 2131361917;
        public static int btn_play_pause_center      = 2131361918;
        public static int btn_play_pause_state       = 2131361919;
        public static int btn_quality_container      = 2131361920;
        public static int btn_resize                 = 2131361921;
        public static int btn_rewind_center          = 2131361922;
        public static int btn_settings               = 2131361923;
        public static int btn_subtitle               = 2131361924;
        public static int btn_unlock_1day            = 2131361925;
        public static int btn_unlock_2hrs            = 2131361926;
        public static int btn_unlock_30min           = 2131361927;
        public static int btn_volume                 = 2131361928;
        public static int buffered_bar               = 2131361929;
        public static int center_controls            = 2131361938;
        public static int center_play_pause_icon     = 2131361940;
        public static int current_speed_text         = 2131361967;
        public static int dl_active_count            = 2131361992;
        public static int dl_back_btn                = 2131361993;
        public static int dl_cancel_btn              = 2131361994;
        public static int dl_clear_btn               = 2131361995;
        public static int dl_empty_state             = 2131361996;
        public static int dl_info_row                = 2131361997;
        public static int dl_progress                = 2131361998;
        public static int dl_recycler                = 2131361999;
        public static int dl_size                    = 2131362000;
        public static int dl_speed                   = 2131362001;
        public static int dl_status_icon             = 2131362002;
        public static int dl_tabs                    = 2131362003;
        public static int dl_title                   = 2131362004;
        public static int dl_top_bar                 = 2131362005;
        public static int double_tap_left_overlay    = 2131362006;
        public static int double_tap_right_overlay   = 2131362007;
        public static int download_btn               = 2131362008;
        public static int downloads                  = 2131362009;
        public static int empty_state                = 2131362028;
        public static int home                       = 2131362121;
        public static int info_panel                 = 2131362136;
        public static int item_delete                = 2131362141;
        public static int item_thumbnail             = 2131362142;
        public static int item_title                 = 2131362143;
        public static int item_url                   = 2131362145;
        public static int loading_progress           = 2131362159;
        public static int loading_spinner            = 2131362160;
        public static int lock_control               = 2131362161;
        public static int lock_icon                  = 2131362162;
        public static int lock_overlay_btn           = 2131362163;
        public static int player_container           = 2131362284;
        public static int player_view                = 2131362285;
        public static int premium_active_banner      = 2131362289;
        public static int premium_back_btn           = 2131362290;
        public static int premium_status_badge       = 2131362291;
        public static int premium_status_subtitle    = 2131362292;
        public static int premium_status_title       = 2131362293;
        public static int premium_time_remaining     = 2131362294;
        public static int progress_bar               = 2131362296;
        public static int progress_container         = 2131362298;
        public static int quality_label              = 2131362300;
        public static int recent_header              = 2131362303;
        public static int recent_list                = 2131362304;
        public static int recent_title               = 2131362305;
        public static int root_layout                = 2131362314;
        public static int save_btn                   = 2131362317;
        public static int save_btn_container         = 2131362318;
        public static int save_btn_label             = 2131362319;
        public static int scrubber                   = 2131362330;
        public static int search_button              = 2131362333;
        public static int search_input               = 2131362337;
        public static int search_layout              = 2131362338;
        public static int share_btn                  = 2131362346;
        public static int speed_boost_overlay        = 2131362364;
        public static int speed_control              = 2131362365;
        public static int state_play_pause_icon      = 2131362382;
        public static int status_text                = 2131362386;
        public static int tab_active                 = 2131362394;
        public static int tab_completed              = 2131362395;
        public static int time_current               = 2131362429;
        public static int time_total                 = 2131362430;
        public static int top_bar                    = 2131362437;
        public static int top_controls_landscape     = 2131362439;
        public static int top_controls_portrait      = 2131362440;
        public static int video_stats                = 2131362460;
        public static int video_title                = 2131362461;
        public static int view_all                   = 2131362462;
        public static int volume_icon                = 2131362472;
        public static int watchlist                  = 2131362473;
        public static int watchlist_item_delete      = 2131362474;
        public static int watchlist_item_subtitle    = 2131362475;
        public static int watchlist_item_thumbnail   = 2131362476;
        public static int watchlist_item_timestamp   = 2131362477;
        public static int watchlist_item_title       = 2131362478;
        public static int wl_back_btn                = 2131362485;
        public static int wl_clear_all               = 2131362486;
        public static int wl_count                   = 2131362487;
        public static int wl_empty_state             = 2131362488;
        public static int wl_recycler                = 2131362489;
        public static int wl_top_bar                 = 2131362490;
    }

    public static final class layout {
        private layout() {}
        public static int activity_download        = 2131558428;
        public static int activity_lu_extractor    = 2131558429;
        public static int activity_main            = 2131558430;
        public static int activity_premium         = 2131558431;
        public static int activity_video_player    = 2131558432;
        public static int activity_watchlist       = 2131558433;
        public static int exo_player_layout_custom = 2131558458;
        public static int item_download            = 2131558466;
        public static int item_recent_search       = 2131558467;
        public static int item_watchlist           = 2131558468;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_menu = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round      = 2131755010;
    }

    public static final class string {
        private string() {}
        public static int app_name                      = 2131886108;
        public static int app_subtitle                  = 2131886109;
        public static int app_title                     = 2131886110;
        public static int back                          = 2131886112;
        public static int cancel                        = 2131886125;
        public static int clear_all                     = 2131886129;
        public static int clear_done                    = 2131886130;
        public static int clear_watchlist_message       = 2131886132;
        public static int clear_watchlist_title         = 2131886133;
        public static int clipboard_desc                = 2131886134;
        public static int download_button               = 2131886154;
        public static int download_desc                 = 2131886155;
        public static int download_failed               = 2131886156;
        public static int download_started              = 2131886157;
        public static int downloads                     = 2131886158;
        public static int downloads_cancelled           = 2131886159;
        public static int downloads_cleared             = 2131886160;
        public static int downloads_desc                = 2131886161;
        public static int downloads_empty_subtitle      = 2131886162;
        public static int downloads_empty_title         = 2131886163;
        public static int downloads_many_active         = 2131886164;
        public static int downloads_none_active         = 2131886165;
        public static int downloads_one_active          = 2131886166;
        public static int downloads_retrying            = 2131886167;
        public static int empty_text                    = 2131886168;
        public static int example_file_name             = 2131886171;
        public static int example_file_size             = 2131886172;
        public static int fullscreen                    = 2131886232;
        public static int home                          = 2131886234;
        public static int home_desc                     = 2131886235;
        public static int menu_desc                     = 2131886277;
        public static int more_desc                     = 2131886278;
        public static int playback_error                = 2131886365;
        public static int player_meta_template          = 2131886366;
        public static int premium                       = 2131886367;
        public static int quality                       = 2131886368;
        public static int recent_search                 = 2131886369;
        public static int recents_empty_subtitle        = 2131886370;
        public static int recents_empty_title           = 2131886371;
        public static int remove                        = 2131886372;
        public static int resize_mode                   = 2131886373;
        public static int retry                         = 2131886374;
        public static int rotate                        = 2131886375;
        public static int sad_face                      = 2131886383;
        public static int save_to_watchlist             = 2131886384;
        public static int saved_count_many              = 2131886385;
        public static int saved_count_one               = 2131886386;
        public static int search_button                 = 2131886387;
        public static int search_helper_text            = 2131886388;
        public static int search_hint                   = 2131886389;
        public static int share_button                  = 2131886394;
        public static int share_chooser_title           = 2131886395;
        public static int share_video                   = 2131886396;
        public static int streaming_from_kineflix       = 2131886400;
        public static int subtitles                     = 2131886401;
        public static int tab_active                    = 2131886402;
        public static int tab_active_count              = 2131886403;
        public static int tab_completed                 = 2131886404;
        public static int tab_completed_count           = 2131886405;
        public static int thumbnail_desc                = 2131886406;
        public static int update_available_title        = 2131886407;
        public static int update_later                  = 2131886408;
        public static int update_message                = 2131886409;
        public static int update_now                    = 2131886410;
        public static int update_required_title         = 2131886411;
        public static int video_description_placeholder = 2131886412;
        public static int video_title_placeholder       = 2131886413;
        public static int view_all                      = 2131886414;
        public static int watch_list                    = 2131886415;
        public static int watchlist_cleared             = 2131886416;
        public static int watchlist_desc                = 2131886417;
        public static int watchlist_empty_subtitle      = 2131886418;
        public static int watchlist_empty_title         = 2131886419;
        public static int watchlist_removed             = 2131886420;
    }

    public static final class style {
        private style() {}
        public static int Theme_AppCompat_NoActionBar_FullScreen = 2131952266;
        public static int Theme_KineflixPlayer = 2131952274;
        public static int Widget_Kineflix_BottomNavigation = 2131952558;
        public static int Widget_Kineflix_PrimaryButton = 2131952559;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082696;
    }
}
