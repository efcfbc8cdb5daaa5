package com.eldenia.water;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034152;
        public static int bottom_nav_item_color = 2131034153;
        public static int purple_200 = 2131034890;
        public static int purple_500 = 2131034891;
        public static int purple_700 = 2131034892;
        public static int teal_200 = 2131034905;
        public static int teal_700 = 2131034906;
        public static int water_home_background = 2131034909;
        public static int water_nav_surface = 2131034910;
        public static int water_nav_unselected = 2131034911;
        public static int water_primary = 2131034912;
        public static int water_surface = 2131034913;
        public static int water_tab_unselected = 2131034914;
        public static int water_text_primary = 2131034915;
        public static int water_text_secondary = 2131034916;
        public static int welfare_task_button_tint = 2131034917;
        public static int white = 2131034918;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int bottom_nav_height = 2131099735;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int avatar_circle_background = 2131165304;
        public static int bg_bottom_navigation = 2131165406;
        public static int bg_loading_dialog = 2131165407;
        public static int bg_primary_button = 2131165408;
        public static int bg_privacy_dialog = 2131165409;
        public static int bg_welfare_gradient = 2131165410;
        public static int bg_welfare_icon = 2131165411;
        public static int bg_welfare_task = 2131165412;
        public static int card_background_white = 2131165421;
        public static int default_avatar = 2131165422;
        public static int dialog_bg_image = 2131165428;
        public static int hongbao_dialog = 2131165436;
        public static int ic_back = 2131165438;
        public static int ic_close_white = 2131165447;
        public static int ic_dashboard_black_24dp = 2131165448;
        public static int ic_home_black_24dp = 2131165450;
        public static int ic_launcher_background = 2131165452;
        public static int ic_launcher_foreground = 2131165453;
        public static int ic_notifications_black_24dp = 2131165461;
        public static int ic_tab_drink = 2131165464;
        public static int ic_tab_mine = 2131165465;
        public static int ic_tab_today = 2131165466;
        public static int ic_tab_trend = 2131165467;
        public static int ic_tab_welfare = 2131165468;
        public static int ic_warning = 2131165469;
        public static int ic_wechat_pay_check = 2131165470;
        public static int ic_welfare_calendar = 2131165471;
        public static int ic_welfare_chest = 2131165472;
        public static int ic_welfare_video = 2131165473;
        public static int ic_withdraw_lock = 2131165474;
        public static int rounded_button_background = 2131165806;
        public static int water_splash = 2131165867;
        public static int withdraw_amount_normal = 2131165868;
        public static int withdraw_amount_selected_wechat = 2131165869;
        public static int withdraw_button_background_wechat = 2131165870;
        public static int withdraw_button_background_welfare = 2131165871;

        private drawable() {
        }
    }

    public static final class id {
        public static int ad_info_container = 2131230794;
        public static int banner_ad_container = 2131230813;
        public static int btn_agree = 2131230829;
        public static int btn_back = 2131230830;
        public static int btn_contact_close = 2131230831;
        public static int btn_cta = 2131230832;
        public static int btn_disagree = 2131230833;
        public static int btn_immediate_withdraw = 2131230834;
        public static int btn_more_welfare = 2131230835;
        public static int btn_pause = 2131230837;
        public static int btn_play = 2131230838;
        public static int btn_stop = 2131230840;
        public static int btn_task_action = 2131230841;
        public static int btn_welfare_withdraw = 2131230842;
        public static int btn_withdraw_030 = 2131230843;
        public static int btn_withdraw_050 = 2131230844;
        public static int btn_withdraw_100 = 2131230845;
        public static int btn_withdraw_1000 = 2131230846;
        public static int btn_withdraw_200 = 2131230847;
        public static int btn_withdraw_500 = 2131230848;
        public static int channel_ad_choice = 2131230864;
        public static int channel_ad_logo = 2131230865;
        public static int container = 2131230880;
        public static int dia_loading_ring = 2131230909;
        public static int img_1 = 2131230992;
        public static int img_2 = 2131230993;
        public static int img_3 = 2131230994;
        public static int img_logo = 2131230995;
        public static int img_poster = 2131230996;
        public static int input_amount = 2131231001;
        public static int input_cup_amount = 2131231002;
        public static int input_cup_name = 2131231003;
        public static int input_daily_goal = 2131231004;
        public static int input_user_name = 2131231005;
        public static int iv_dialog_close = 2131231011;
        public static int iv_dislike = 2131231012;
        public static int iv_pay_icon = 2131231013;
        public static int iv_task_icon = 2131231014;
        public static int ll_cash_balance = 2131231730;
        public static int loading_container = 2131231731;
        public static int media_layout = 2131231761;
        public static int mobile_navigation = 2131231766;
        public static int native_3img_ad_container = 2131231799;
        public static int nav_host_fragment_activity_main = 2131231801;
        public static int nav_view = 2131231803;
        public static int navigation_dashboard = 2131231810;
        public static int navigation_home = 2131231812;
        public static int navigation_mine = 2131231813;
        public static int navigation_notifications = 2131231814;
        public static int navigation_welfare = 2131231815;
        public static int privacy_content_container = 2131231868;
        public static int rv_list = 2131231892;
        public static int settings_dashboard = 2131231918;
        public static int splash_container = 2131232007;
        public static int splash_holder = 2131232010;
        public static int task_checkin = 2131232051;
        public static int task_interstitial = 2131232052;
        public static int task_reward = 2131232053;
        public static int text_desc = 2131232061;
        public static int text_title = 2131232065;
        public static int today_dashboard = 2131232139;
        public static int trend_dashboard = 2131232151;
        public static int tv_amount = 2131232176;
        public static int tv_cash_balance = 2131232177;
        public static int tv_contact_qq = 2131232178;
        public static int tv_contact_wechat = 2131232179;
        public static int tv_count = 2131232180;
        public static int tv_dialog_title = 2131232181;
        public static int tv_empty = 2131232182;
        public static int tv_loading = 2131232183;
        public static int tv_pay_title = 2131232184;
        public static int tv_task_progress = 2131232185;
        public static int tv_task_title = 2131232186;
        public static int tv_today_estimate = 2131232187;
        public static int tv_welfare_balance = 2131232188;
        public static int tv_welfare_today = 2131232189;
        public static int tv_withdraw_tip = 2131232190;
        public static int video_btn_container = 2131232198;
        public static int water_dashboard = 2131232210;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int activity_withdraw = 2131427358;
        public static int activity_withdraw_detail = 2131427359;
        public static int dialog_amount = 2131427377;
        public static int dialog_contact_us = 2131427378;
        public static int dialog_create_cup = 2131427379;
        public static int dialog_income_tips = 2131427380;
        public static int dialog_loading = 2131427381;
        public static int dialog_privacy_policy = 2131427382;
        public static int dialog_profile = 2131427383;
        public static int fragment_dashboard = 2131427385;
        public static int fragment_home = 2131427386;
        public static int fragment_mine = 2131427387;
        public static int fragment_notifications = 2131427388;
        public static int fragment_welfare = 2131427389;
        public static int item_welfare_task = 2131427392;
        public static int item_withdraw_amount = 2131427393;
        public static int native_ad_item_small = 2131427647;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int dialog_btn = 2131623936;
        public static int ic_launcher = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int mobile_navigation = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int cancel = 2131886127;
        public static int create_cup = 2131886132;
        public static int cup_amount_hint = 2131886133;
        public static int cup_amount_invalid = 2131886134;
        public static int cup_name_hint = 2131886135;
        public static int cup_name_required = 2131886136;
        public static int drink_recorded = 2131886138;
        public static int edit_custom_cup = 2131886139;
        public static int privacy_agree = 2131886297;
        public static int privacy_disagree = 2131886298;
        public static int privacy_load_failed = 2131886299;
        public static int privacy_loading = 2131886300;
        public static int privacy_policy_title = 2131886301;
        public static int reminder_consent_accept = 2131886302;
        public static int reminder_consent_decline = 2131886303;
        public static int reminder_consent_message = 2131886304;
        public static int reminder_consent_title = 2131886305;
        public static int save = 2131886306;
        public static int title_drink = 2131886325;
        public static int title_mine = 2131886326;
        public static int title_today = 2131886327;
        public static int title_trend = 2131886328;
        public static int title_welfare = 2131886329;
        public static int undo = 2131886330;

        private string() {
        }
    }

    public static final class style {
        public static int BottomNavigationText = 2131951905;
        public static int CustomDialog = 2131951910;
        public static int Theme_Water_Splash = 2131952266;
        public static int Theme_超爱喝水 = 2131952267;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082690;
        public static int file_paths = 2132082691;
        public static int gdt_file_path = 2132082692;
        public static int network_security_config = 2132082694;
        public static int sigmob_provider_paths = 2132082695;

        private xml() {
        }
    }
}
