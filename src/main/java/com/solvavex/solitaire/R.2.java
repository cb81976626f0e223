package com.solvavex.solitaire;

public final class R {

    public static final class string {
        public static int app_name = 2131886164;
        public static int btn_send_feedback_text = 2131886176;
        public static int button_forfeit = 2131886178;
        public static int button_free_magic = 2131886179;
        public static int button_help = 2131886180;
        public static int button_magnet = 2131886181;
        public static int button_mega_sale = 2131886182;
        public static int button_new_game = 2131886183;
        public static int button_play = 2131886184;
        public static int button_settings = 2131886185;
        public static int button_share = 2131886186;
        public static int button_sound = 2131886187;
        public static int button_use_magic = 2131886188;
        public static int buy_now = 2131886189;
        public static int com_facebook_loading = 2131886204;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886197;
        public static int coming_soon_text = 2131886221;
        public static int consent_settings_title = 2131886240;
        public static int contact_email = 2131886241;
        public static int contact_email_amazon = 2131886242;
        public static int cooldown_offline = 2131886243;
        public static int cooldown_share = 2131886244;
        public static int cooldown_start = 2131886245;
        public static int cooldown_start_free = 2131886246;
        public static int cooldown_start_next = 2131886247;
        public static int cooldown_use_magic = 2131886248;
        public static int cooldown_wait_time = 2131886249;
        public static int cooldown_watch_video = 2131886250;
        public static int deck_got_new_deck = 2131886252;
        public static int deck_info_error = 2131886253;
        public static int deck_not_available = 2131886254;
        public static int deck_pending_purchase_error = 2131886255;
        public static int deck_promo_buy = 2131886256;
        public static int deck_promo_popup_go_to_store = 2131886257;
        public static int deck_tutorial_detail_1 = 2131886258;
        public static int deck_tutorial_detail_2 = 2131886259;
        public static int deck_tutorial_detail_3 = 2131886260;
        public static int deck_tutorial_header = 2131886261;
        public static int empty = 2131886263;
        public static int endgame_header_calculating = 2131886264;
        public static int endgame_header_draw = 2131886265;
        public static int endgame_header_lost = 2131886266;
        public static int endgame_header_won = 2131886267;
        public static int endgame_label_bonus = 2131886268;
        public static int endgame_label_calculating = 2131886269;
        public static int endgame_label_countdown = 2131886270;
        public static int endgame_label_draw = 2131886271;
        public static int endgame_label_lastking = 2131886272;
        public static int endgame_label_lost = 2131886273;
        public static int endgame_label_points = 2131886274;
        public static int endgame_label_total = 2131886275;
        public static int endgame_label_won = 2131886276;
        public static int endgame_message_lost = 2131886277;
        public static int facebook_app_id = 2131886278;
        public static int facebook_client_token = 2131886279;
        public static int faq_answer_ldb = 2131886283;
        public static int faq_button_contact = 2131886284;
        public static int faq_question_ldb = 2131886285;
        public static int fb_app_client_token = 2131886286;
        public static int fb_app_client_token_qa = 2131886287;
        public static int fb_app_id = 2131886288;
        public static int fb_app_id_test = 2131886289;
        public static int fb_app_id_test_lucian = 2131886290;
        public static int fb_app_id_test_rtr = 2131886291;
        public static int fb_app_login_protocol_scheme = 2131886292;
        public static int fb_connect_connecting_title = 2131886293;
        public static int fb_connect_description = 2131886294;
        public static int fb_connect_error = 2131886295;
        public static int fb_connect_error_title = 2131886296;
        public static int fb_connect_success = 2131886297;
        public static int fb_connect_success_title = 2131886298;
        public static int fb_connect_wt_disconnect = 2131886299;
        public static int fb_connect_wt_stay_connected = 2131886300;
        public static int fb_login_protocol_scheme = 2131886301;
        public static int feedback_content_hint = 2131886302;
        public static int feedback_email_text = 2131886303;
        public static int feedback_error_message = 2131886304;
        public static int feedback_invalid_content = 2131886305;
        public static int feedback_invalid_email = 2131886306;
        public static int feedback_loading = 2131886307;
        public static int feedback_message_sent = 2131886308;
        public static int free_magic_dialog_body = 2131886309;
        public static int free_magic_dialog_button_claim = 2131886310;
        public static int free_magic_dialog_button_connect = 2131886311;
        public static int free_magic_dialog_header = 2131886312;
        public static int ftue_message_any_card_touch = 2131886313;
        public static int ftue_message_button_exit = 2131886314;
        public static int ftue_message_button_free_magic = 2131886315;
        public static int ftue_message_button_help = 2131886316;
        public static int ftue_message_button_hint = 2131886317;
        public static int ftue_message_button_magic = 2131886318;
        public static int ftue_message_button_magnet = 2131886319;
        public static int ftue_message_button_megasale = 2131886320;
        public static int ftue_message_button_new_game = 2131886321;
        public static int ftue_message_button_open_menu = 2131886322;
        public static int ftue_message_button_plus = 2131886323;
        public static int ftue_message_button_settings = 2131886324;
        public static int ftue_message_button_share = 2131886325;
        public static int ftue_message_button_undo = 2131886326;
        public static int ftue_message_deck = 2131886327;
        public static int ftue_message_double_score = 2131886328;
        public static int ftue_message_single_score = 2131886329;
        public static int ftue_volume = 2131886330;
        public static int game_opponent_stuck = 2131886331;
        public static int game_tied = 2131886332;
        public static int game_wait_opponent = 2131886333;
        public static int game_wait_opponent_on_draw = 2131886334;
        public static int gamehelper_app_misconfigured = 2131886335;
        public static int gamehelper_license_failed = 2131886336;
        public static int gamehelper_sign_in_failed = 2131886337;
        public static int gamehelper_unknown_error = 2131886338;
        public static int gcm_defaultSenderId = 2131886339;
        public static int go_start = 2131886341;
        public static int google_api_key = 2131886342;
        public static int google_app_id = 2131886343;
        public static int google_crash_reporting_api_key = 2131886344;
        public static int google_storage_bucket = 2131886345;
        public static int header_faq = 2131886346;
        public static int header_settings = 2131886347;
        public static int header_statistics = 2131886348;
        public static int header_tournament = 2131886349;
        public static int header_tutorial = 2131886350;
        public static int invite_claim_now = 2131886357;
        public static int invite_disconnected_2 = 2131886358;
        public static int invite_friends_continue = 2131886359;
        public static int invite_friends_get = 2131886360;
        public static int invite_friends_message = 2131886361;
        public static int invite_friends_not_available = 2131886362;
        public static int invite_friends_reward = 2131886363;
        public static int invite_friends_select_all = 2131886364;
        public static int invite_friends_title = 2131886365;
        public static int label_opponent = 2131886366;
        public static int ldb_reset_btn_winner = 2131886367;
        public static int ldb_reset_message_last_position = 2131886368;
        public static int ldb_reset_message_winner = 2131886369;
        public static int ldb_reset_title_winner = 2131886370;
        public static int ldb_share_message_winner = 2131886371;
        public static int ldb_tourney_wins = 2131886372;
        public static int ldb_weekly_reward = 2131886373;
        public static int leaderboard_button_continue = 2131886374;
        public static int leaderboard_not_available = 2131886375;
        public static int leaderboard_notification_remaining_day = 2131886376;
        public static int leaderboard_notification_remaining_hour = 2131886377;
        public static int leaderboard_notification_remaining_hours = 2131886378;
        public static int leaderboard_notification_reset_generic = 2131886379;
        public static int leaderboard_notification_reset_generic_simple = 2131886380;
        public static int leaderboard_notification_reset_winner = 2131886381;
        public static int leaderboard_tab_weekly = 2131886382;
        public static int nagging_button_later = 2131886393;
        public static int nagging_button_update = 2131886394;
        public static int nagging_confirmation_message = 2131886395;
        public static int nagging_confirmation_title = 2131886396;
        public static int nagging_mandatory = 2131886397;
        public static int nagging_message = 2131886398;
        public static int nagging_message_block = 2131886399;
        public static int nagging_use_existing_wifi = 2131886400;
        public static int new_tourney_button = 2131886404;
        public static int new_tourney_cost_label = 2131886405;
        public static int new_tourney_cost_label2 = 2131886406;
        public static int new_tourney_timer_label = 2131886407;
        public static int no = 2131886408;
        public static int notification_free_magic = 2131886409;
        public static int notification_inactive_user = 2131886410;
        public static int notification_invite_friend = 2131886411;
        public static int notification_passed_by_friend = 2131886412;
        public static int notification_passed_by_someone = 2131886413;
        public static int notification_sale_end = 2131886414;
        public static int notification_sale_mega_start = 2131886415;
        public static int notification_sale_start = 2131886416;
        public static int notification_seven_days = 2131886417;
        public static int notification_tourney_ready = 2131886418;
        public static int notifier_text_magic_store_loading = 2131886422;
        public static int notifier_text_magic_store_unavailable = 2131886423;
        public static int notifier_text_no_internet = 2131886424;
        public static int one_hundred_per_cent_extra_free = 2131886433;
        public static int play_achievement_50_tournaments_won = 2131886434;
        public static int play_achievement_5_tournaments_won = 2131886435;
        public static int play_achievement_first_game_won = 2131886436;
        public static int play_achievement_first_game_won_4kings = 2131886437;
        public static int play_achievement_first_tournament_won = 2131886438;
        public static int play_app_id = 2131886439;
        public static int play_leaderboard_id = 2131886441;
        public static int player_name = 2131886442;
        public static int player_name_anonymous = 2131886443;
        public static int privacy_policy_url = 2131886444;
        public static int privacy_settings_title = 2131886445;
        public static int privacypolicy_string_forlink = 2131886446;
        public static int project_id = 2131886447;
        public static int prompt_back = 2131886449;
        public static int prompt_continue_playing = 2131886450;
        public static int prompt_continue_playing_magic = 2131886451;
        public static int prompt_description_quit = 2131886452;
        public static int prompt_end_game = 2131886453;
        public static int prompt_give_up = 2131886454;
        public static int prompt_hilight_magic_wand = 2131886455;
        public static int prompt_not_finished = 2131886456;
        public static int prompt_ok = 2131886457;
        public static int prompt_quit = 2131886458;
        public static int prompt_return = 2131886459;
        public static int prompt_suggest_use_magic_to_win = 2131886461;
        public static int prompt_suggest_use_magic_to_win_draw = 2131886462;
        public static int prompt_title_draw = 2131886463;
        public static int prompt_title_new_game = 2131886465;
        public static int prompt_title_quit = 2131886466;
        public static int purchase_error = 2131886467;
        public static int rate_dialog_question_feedback = 2131886468;
        public static int rate_dialog_question_like = 2131886469;
        public static int rate_dialog_question_rate = 2131886470;
        public static int settings_button_faq = 2131886479;
        public static int settings_button_fb_connect = 2131886480;
        public static int settings_button_fb_disconnect = 2131886481;
        public static int settings_button_google_play_games = 2131886482;
        public static int settings_button_leaderboards = 2131886483;
        public static int settings_button_magic_store = 2131886484;
        public static int settings_button_play_games = 2131886485;
        public static int settings_button_statistics = 2131886486;
        public static int settings_title_privacy_policy = 2131886487;
        public static int settings_title_terms = 2131886488;
        public static int settings_title_tos = 2131886489;
        public static int share_caption = 2131886490;
        public static int share_caption_amazon = 2131886491;
        public static int share_description = 2131886492;
        public static int share_link_amazon = 2131886493;
        public static int share_link_universal = 2131886494;
        public static int share_message_content = 2131886495;
        public static int sharing_button_facebook = 2131886496;
        public static int sharing_message_error = 2131886497;
        public static int sharing_message_get_comfort = 2131886498;
        public static int sharing_message_let_everybody_know = 2131886499;
        public static int sharing_message_let_people_know = 2131886500;
        public static int sharing_message_lost = 2131886501;
        public static int sharing_message_won = 2131886502;
        public static int sharing_message_won_tournament = 2131886503;
        public static int sharing_text_lost = 2131886504;
        public static int sharing_text_won = 2131886505;
        public static int sharing_text_won_tourney = 2131886506;
        public static int stats_not_available = 2131886511;
        public static int stats_played_tourneys_last_month = 2131886512;
        public static int stats_played_tourneys_last_week = 2131886513;
        public static int stats_played_tourneys_this_month = 2131886514;
        public static int stats_played_tourneys_this_week = 2131886515;
        public static int stats_total_games_played = 2131886516;
        public static int stats_total_games_won = 2131886517;
        public static int stats_total_games_won_4k = 2131886518;
        public static int stats_total_tourneys_played = 2131886519;
        public static int stats_total_tourneys_won = 2131886520;
        public static int stats_won_tourneys_last_month = 2131886521;
        public static int stats_won_tourneys_last_week = 2131886522;
        public static int stats_won_tourneys_this_month = 2131886523;
        public static int stats_won_tourneys_this_week = 2131886524;
        public static int store_free_button = 2131886526;
        public static int store_magic_upsell_buy = 2131886527;
        public static int store_magic_upsell_extra = 2131886528;
        public static int store_magic_zero_popular = 2131886529;
        public static int store_magic_zero_title = 2131886530;
        public static int success_claim_free_magic = 2131886531;
        public static int success_fb_connected = 2131886532;
        public static int success_title = 2131886533;
        public static int terms_of_service_url = 2131886534;
        public static int text_magic_inventory = 2131886535;
        public static int text_menu = 2131886536;
        public static int text_rank = 2131886537;
        public static int text_sale_ends = 2131886538;
        public static int time_day = 2131886539;
        public static int time_days = 2131886540;
        public static int time_hour = 2131886541;
        public static int time_hours = 2131886542;
        public static int time_minute = 2131886543;
        public static int time_minutes = 2131886544;
        public static int time_second = 2131886545;
        public static int time_seconds = 2131886546;
        public static int title_achievements = 2131886547;
        public static int title_feedback_modal = 2131886548;
        public static int title_leaderboard = 2131886549;
        public static int title_statistics = 2131886550;
        public static int tos_changed_action_text = 2131886551;
        public static int tos_changed_message = 2131886552;
        public static int tos_changed_title = 2131886553;
        public static int tos_changed_title_new_player = 2131886554;
        public static int tos_string_forlink = 2131886555;
        public static int tournament_ends = 2131886556;
        public static int tourney_connect_facebook = 2131886557;
        public static int tourney_wait = 2131886558;
        public static int tutorial_next_button = 2131886559;
        public static int tutorial_step1_text = 2131886560;
        public static int tutorial_step2_text = 2131886561;
        public static int tutorial_step3_text1 = 2131886562;
        public static int tutorial_step3_text2 = 2131886563;
        public static int tutorial_step4_text1 = 2131886564;
        public static int tutorial_step4_text2 = 2131886565;
        public static int tutorial_step4_text3 = 2131886566;
        public static int tutorial_world_tour_slide_1 = 2131886567;
        public static int tutorial_world_tour_slide_2 = 2131886568;
        public static int twitter_hashtag = 2131886569;
        public static int txt_churning_magic_remaining_part1 = 2131886570;
        public static int txt_churning_magic_remaining_part2 = 2131886571;
        public static int txt_churning_special_offer = 2131886572;
        public static int txt_churning_welcome = 2131886573;
        public static int txt_churning_zero_magic = 2131886574;
        public static int volume_title = 2131886575;
        public static int win_bottom_label = 2131886577;
        public static int win_button = 2131886578;
        public static int win_congrats_label = 2131886579;
        public static int win_label = 2131886580;
        public static int world_tour_text = 2131886581;
        public static int wt_back_to_map = 2131886582;
        public static int wt_cannot_disconnect_fb = 2131886583;
        public static int wt_cloud_coming_soon = 2131886584;
        public static int wt_cloud_to_enter = 2131886585;
        public static int wt_cloud_you_need = 2131886586;
        public static int wt_error_try_again = 2131886587;
        public static int wt_play_next_city = 2131886588;
        public static int wt_score_screen_send_cards_to_foundations = 2131886589;
        public static int wt_tourney_win_congrats = 2131886590;
        public static int wt_tourney_win_you_won = 2131886591;
        public static int xpromo_callbingo_if_you_like = 2131886592;
        public static int xpromo_callbingo_inter_get = 2131886593;
        public static int xpromo_callbingo_inter_get_it = 2131886594;
        public static int xpromo_callbingo_inter_play = 2131886595;
        public static int xpromo_callbingo_you_will_love = 2131886596;
        public static int xpromo_s3_inter_get = 2131886597;
        public static int xpromo_s3_inter_play = 2131886598;
        public static int xpromo_s3_interstitial_waiting = 2131886599;
        public static int yes = 2131886600;

        private string() {}
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131951654;
        public static int BtnActionOrange = 2131951812;
        public static int BtnActionOrange_Landscape = 2131951813;
        public static int ButtonCloseSquare = 2131951814;
        public static int ButtonDialogNegative = 2131951815;
        public static int ButtonDialogPositive = 2131951816;
        public static int ButtonModal = 2131951817;
        public static int ButtonModalLeft = 2131951818;
        public static int ButtonModalRight = 2131951819;
        public static int ButtonSimple = 2131951820;
        public static int CustomButton = 2131951824;
        public static int ImageOrDivider = 2131951825;
        public static int ImgButtonCooldown = 2131951826;
        public static int PaddedViewModal = 2131951829;
        public static int ShareWithFriendsContainer = 2131951857;
        public static int SpillLayoutFixed = 2131951859;
        public static int SplashTheme = 2131951860;
        public static int StoreButton = 2131951861;
        public static int TextCooldownShare = 2131951923;
        public static int TextCooldownWhite = 2131951924;
        public static int TextCooldownWhiteSmall = 2131951925;
        public static int TextMessage = 2131951926;
        public static int TextMessageBottom = 2131951927;
        public static int TextSimple = 2131951928;
        public static int TextTitle = 2131951929;
        public static int TextTitleCooldown = 2131951930;
        public static int TextWaitTime = 2131951931;
        public static int TxtExtra = 2131951965;
        public static int TxtMagic = 2131951966;
        public static int TxtMagicQuantity = 2131951967;
        public static int TxtPlus100 = 2131951968;

        public static int animation = 2131952045;
        public static int blue_btn_buydeck = 2131952046;
        public static int blue_btn_text = 2131952047;
        public static int dialog_text_description = 2131952081;
        public static int dialog_text_header = 2131952082;
        public static int dialog_text_header_with_description = 2131952083;
        public static int info_text_description = 2131952100;
        public static int info_text_header = 2131952101;
        public static int magic_deal_text = 2131952102;
        public static int panel_text_header = 2131952103;
    }

    public static final class styleable {
        private styleable() {}
        public static int CardPileLayout_childrenOffset = 0;
        public static int[] CardPileLayout = {
            2130968704
        };

        public static int FlowLayout_horizontalSpacing = 0;
        public static int FlowLayout_verticalSpacing = 1;
        public static int[] FlowLayout = {
            2130968801,
            2130968980
        };

        public static int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        public static int FlowLayout_LayoutParams_layout_breakLine = 0;
        public static int[] FlowLayout_LayoutParams = {
            2130968833,
            2130968835
        };

        public static int MainMenuIconsImageView_animationLayerColor = 0;
        public static int MainMenuIconsImageView_dotBackgroundColor = 1;
        public static int MainMenuIconsImageView_iconBackgroundColor = 2;
        public static int MainMenuIconsImageView_iconFinalBackgroundResource = 3;
        public static int MainMenuIconsImageView_iconInitBackgroundResource = 4;
        public static int MainMenuIconsImageView_iconMultiplyColor = 5;
        public static int[] MainMenuIconsImageView = {
            2130968661,
            2130968762,
            2130968803,
            2130968804,
            2130968805,
            2130968806
        };

        public static int SpecialFontButton_buttonStyle = 0;
        public static int[] SpecialFontButton = {
            2130968688
        };

        public static int SpecialFontTextView_backgroundColor = 0;
        public static int SpecialFontTextView_defaultFillColor = 1;
        public static int SpecialFontTextView_foregroundColor = 2;
        public static int SpecialFontTextView_innerShadowColor = 3;
        public static int SpecialFontTextView_innerShadowDx = 4;
        public static int SpecialFontTextView_innerShadowDy = 5;
        public static int SpecialFontTextView_innerShadowRadius = 6;
        public static int SpecialFontTextView_outerShadowColor = 7;
        public static int SpecialFontTextView_outerShadowDx = 8;
        public static int SpecialFontTextView_outerShadowDy = 9;
        public static int SpecialFontTextView_outerShadowRadius = 10;
        public static int SpecialFontTextView_strokeColor = 11;
        public static int SpecialFontTextView_strokeJoinStyle = 12;
        public static int SpecialFontTextView_strokeMiter = 13;
        public static int SpecialFontTextView_strokeWidth = 14;
        public static int SpecialFontTextView_typeface = 15;
        public static int[] SpecialFontTextView = {
            2130968671,
            2130968752,
            2130968794,
            2130968819,
            2130968820,
            2130968821,
            2130968822,
            2130968865,
            2130968866,
            2130968867,
            2130968868,
            2130968923,
            2130968924,
            2130968925,
            2130968926,
            2130968979
        };

        public static int SpillLayout_imgInsideLeft = 0;
        public static int SpillLayout_imgInsideRight = 1;
        public static int SpillLayout_imgSpillLeft = 2;
        public static int SpillLayout_imgSpillRight = 3;
        public static int SpillLayout_layoutInside = 4;
        public static int SpillLayout_spillBackground = 5;
        public static int[] SpillLayout = {
            2130968813,
            2130968814,
            2130968815,
            2130968816,
            2130968829,
            2130968915
        };

        public static int SplitLayout_android_orientation = 0;
        public static int[] SplitLayout = {
            16842948
        };

        public static int SplitLayout_Layout_android_layout_weight = 0;
        public static int[] SplitLayout_Layout = {
            16843137
        };
    }

    public static final class xml {
        private xml() {}
        public static int ecomerce_tracker = 2132082690;
        public static int global_tracker = 2132082692;
    }
}
