package com.solvavex.solitaire;

public final class R {

    public static final class integer {
        public static int deck_collection_dialog_deck_image_rotation = 2131427334;
        public static int deck_collection_dialog_magic_deal_text_rotation = 2131427335;
        public static int deck_collection_num_columns = 2131427336;
        public static int deck_promo_dialog_column_count = 2131427337;
        public static int feedback_message_box_lines = 2131427338;
        public static int settings_column_count = 2131427342;
        public static int settings_row_count = 2131427343;
        public static int stroke_large = 2131427345;
        public static int stroke_medium = 2131427346;
        public static int stroke_normal = 2131427347;
        public static int stroke_small = 2131427348;

        private integer() {
        }
    }

    public static final class id {
        public static int listView = 2131362370;
        public static int logoSA = 2131362372;
        public static int logoWT = 2131362373;
        public static int lstFaq = 2131362374;
        public static int lstTerms = 2131362375;
        public static int magicButtonContainer = 2131362376;
        public static int magicDeal = 2131362377;
        public static int magicEndGameButtonsContainer = 2131362378;
        public static int magicHolder = 2131362379;
        public static int magicQtyContainer = 2131362380;
        public static int magic_store = 2131362381;
        public static int mainMenuAnimationOverlay = 2131362382;
        public static int mainMenuBar = 2131362383;
        public static int mainMenuBottomBar = 2131362384;
        public static int mainMenuButtons = 2131362385;
        public static int mainMenuContainer = 2131362386;
        public static int mainMenuCooldownCountdownText = 2131362387;
        public static int mainMenuDeck = 2131362388;
        public static int mainMenuPlayTv = 2131362389;
        public static int mainMenuStartTourney = 2131362390;
        public static int megaSaleContainer = 2131362392;
        public static int menuButtons = 2131362393;
        public static int menuButtonsContainer = 2131362394;
        public static int menuContainer = 2131362395;
        public static int menuLayout = 2131362396;
        public static int menuPlaceholder = 2131362397;
        public static int messageContainer = 2131362399;
        public static int miter = 2131362402;
        public static int modalContainer = 2131362403;
        public static int naggingContainer = 2131362409;
        public static int nameplate = 2131362410;
        public static int nativeAllocated = 2131362411;
        public static int nativeHeap = 2131362412;
        public static int navList = 2131362418;
        public static int newBalloon = 2131362421;
        public static int newGameButtonContainer = 2131362422;
        public static int nextCityContainer = 2131362423;
        public static int opFoundationContainer = 2131362435;
        public static int openMagicStore = 2131362436;
        public static int opponentContainer = 2131362438;
        public static int optionsContainer = 2131362439;
        public static int optionsMenu = 2131362440;
        public static int overlayButtonsContainer = 2131362441;
        public static int pager = 2131362443;
        public static int pagerWorldTour = 2131362444;
        public static int panelBtnMagic = 2131362445;
        public static int pileContainer = 2131362447;
        public static int pileFieldContainer = 2131362448;
        public static int playerBarLeft = 2131362449;
        public static int playerBarRight = 2131362450;
        public static int playerContainer = 2131362451;
        public static int playerFoundationsContainer = 2131362452;
        public static int playerIdContainer = 2131362453;
        public static int playerStatsContainer = 2131362454;
        public static int playersContainer = 2131362455;
        public static int powerupsContainer = 2131362456;
        public static int privacy_policy_desc_txt = 2131362458;
        public static int profileContainer = 2131362459;
        public static int profileFrame = 2131362460;
        public static int profileRow1 = 2131362461;
        public static int profileRow2 = 2131362462;
        public static int profileRow3 = 2131362463;
        public static int profileRow4 = 2131362464;
        public static int profileRow5 = 2131362465;
        public static int profileRow6 = 2131362466;
        public static int profilesContainer = 2131362467;
        public static int profilesLayout = 2131362468;
        public static int progressBar = 2131362469;
        public static int progressBarFill = 2131362470;
        public static int progress_bar = 2131362471;
        public static int promoDeckList = 2131362474;
        public static int promoSelectFrameLeft = 2131362475;
        public static int promoSelectFrameRight = 2131362476;
        public static int prompt_dialog = 2131362477;
        public static int rankContainer = 2131362479;
        public static int refBottom = 2131362480;
        public static int rightButtonsContainer = 2131362489;
        public static int rightPane = 2131362490;
        public static int rightPaneContainer = 2131362491;
        public static int rlBubbleContainer = 2131362494;
        public static int round = 2131362495;
        public static int row_1 = 2131362496;
        public static int row_2 = 2131362497;
        public static int row_3 = 2131362498;
        public static int sa_webvieww = 2131362499;
        public static int scoreContainer = 2131362500;
        public static int seekBar = 2131362515;
        public static int seekBar_volume = 2131362516;
        public static int selectHilight = 2131362517;
        public static int separator = 2131362519;
        public static int sepparator_1 = 2131362520;
        public static int sepparator_2 = 2131362521;
        public static int sepparator_3 = 2131362522;
        public static int shadowBottom = 2131362523;
        public static int shadowTop = 2131362524;
        public static int shareModalContainer = 2131362525;
        public static int sliceView = 2131362534;
        public static int soundFragmentLayoutPositioning = 2131362536;
        public static int starsPanel = 2131362545;
        public static int starsPanelButton = 2131362546;
        public static int statsContainer = 2131362548;
        public static int tV_adjust_vol = 2131362554;
        public static int tempImage = 2131362569;
        public static int tempSelectedDeck = 2131362570;
        public static int textFaq = 2131362573;
        public static int textFbToggle = 2131362574;
        public static int textHeader = 2131362575;
        public static int textLeaderboards = 2131362576;
        public static int textMagic = 2131362577;
        public static int textMagicAmount = 2131362578;
        public static int textMagicStore = 2131362579;
        public static int textOr1 = 2131362580;
        public static int textOr2 = 2131362581;
        public static int textPlayGames = 2131362582;
        public static int textPopular = 2131362583;
        public static int textSettings = 2131362584;
        public static int textStatistics = 2131362587;
        public static int textStats = 2131362588;
        public static int textTermsHaveChanged = 2131362589;
        public static int textTutorial = 2131362590;
        public static int textUserId = 2131362591;
        public static int textV = 2131362592;
        public static int textVersion = 2131362593;
        public static int textViewBottomMenuHelp = 2131362595;
        public static int textViewBottomMenuQuit = 2131362596;
        public static int textViewBottomMenuSettings = 2131362597;
        public static int textViewBottomMenuSound = 2131362598;
        public static int textViewBottomMenuStore = 2131362599;
        public static int textViewMin = 2131362600;
        public static int textViewSec = 2131362601;
        public static int themeContainer = 2131362603;
        public static int topContainer = 2131362609;
        public static int topPaddingView = 2131362610;
        public static int topSepparator = 2131362612;
        public static int tos_desc_txt = 2131362613;
        public static int totalAllocated = 2131362614;
        public static int totalStarsContainer = 2131362615;
        public static int totalTimeRemainingContainer = 2131362616;
        public static int tournamentEndsContainer = 2131362617;
        public static int tourneyTreeContainer = 2131362618;
        public static int trophyImageContainer = 2131362619;
        public static int tvChurningLastOfferMagicQty = 2131362620;
        public static int tvChurningPrice = 2131362621;
        public static int tvMagicLeft = 2131362622;
        public static int tvWelcomeUser = 2131362623;
        public static int tv_cooldown_costs_1_magic = 2131362624;
        public static int tv_cooldown_play_now = 2131362625;
        public static int txtAppVersion = 2131362626;
        public static int txtBuy = 2131362627;
        public static int txtChurningBuy = 2131362628;
        public static int txtCountdown = 2131362629;
        public static int txtCountdownMessage = 2131362630;
        public static int txtDays = 2131362631;
        public static int txtDescription = 2131362632;
        public static int txtDotsLoading = 2131362633;
        public static int txtExtra = 2131362634;
        public static int txtExtraFree = 2131362635;
        public static int txtFooter = 2131362636;
        public static int txtGet = 2131362637;
        public static int txtHeader = 2131362638;
        public static int txtHours = 2131362639;
        public static int txtIcon = 2131362640;
        public static int txtLevelDebug = 2131362641;
        public static int txtLoading = 2131362642;
        public static int txtLostLabel = 2131362643;
        public static int txtMagic = 2131362644;
        public static int txtMagicLabel = 2131362645;
        public static int txtMagicQuantity = 2131362646;
        public static int txtMagicQuantityDebug = 2131362647;
        public static int txtMagicQuantityOld = 2131362648;
        public static int txtMessage = 2131362649;
        public static int txtMessage1 = 2131362650;
        public static int txtMessage2 = 2131362651;
        public static int txtMessagePrimary = 2131362652;
        public static int txtMessageSecondary = 2131362653;
        public static int txtMinutes = 2131362654;
        public static int txtName = 2131362655;
        public static int txtNext = 2131362656;
        public static int txtNextCityName = 2131362657;
        public static int txtOpBonus = 2131362658;
        public static int txtOpBonusHeader = 2131362659;
        public static int txtOpKing = 2131362660;
        public static int txtOpKingHeader = 2131362661;
        public static int txtOpName = 2131362662;
        public static int txtOpPoints = 2131362663;
        public static int txtOpPointsHeader = 2131362664;
        public static int txtOpScore = 2131362665;
        public static int txtOriginalQuantity = 2131362666;
        public static int txtPlaceHolderPrice = 2131362667;
        public static int txtPlayerBonus = 2131362668;
        public static int txtPlayerBonusHeader = 2131362669;
        public static int txtPlayerKing = 2131362670;
        public static int txtPlayerKingHeader = 2131362671;
        public static int txtPlayerName = 2131362672;
        public static int txtPlayerPoints = 2131362673;
        public static int txtPlayerPointsHeader = 2131362674;
        public static int txtPlayerScore = 2131362675;
        public static int txtPrice = 2131362676;
        public static int txtRank = 2131362677;
        public static int txtScore = 2131362678;
        public static int txtSelected = 2131362679;
        public static int txtShareMessage = 2131362680;
        public static int txtStatus = 2131362681;
        public static int txtTimeReduced = 2131362682;
        public static int txtTitle = 2131362683;
        public static int txtTotal = 2131362684;
        public static int txtTourneyEndsIn = 2131362685;
        public static int txtVS = 2131362686;
        public static int txtWaiting = 2131362687;
        public static int txtWeeklyReward = 2131362688;
        public static int txtWtTutorialSlide = 2131362689;
        public static int txtYouWillLove = 2131362690;
        public static int txt_wt_hint = 2131362691;
        public static int txtworldTourLoading = 2131362692;
        public static int txtworldTourLoadingContainer = 2131362693;
        public static int unCheckShareOnFb = 2131362694;
        public static int viewSeparator = 2131362701;
        public static int vmAllocated = 2131362707;
        public static int vmHeap = 2131362708;
        public static int waitText = 2131362709;
        public static int watch = 2131362710;
        public static int webViewChangeLog = 2131362711;
        public static int webview = 2131362712;
        public static int worldTourAnimationOverlay = 2131362716;
        public static int worldTourCLoudLeft = 2131362717;
        public static int worldTourCloudRight = 2131362718;
        public static int worldTourCloudText = 2131362719;
        public static int worldTourDotsAnimation = 2131362720;
        public static int worldTourIconTranslating = 2131362721;
        public static int worldTourTxtLoading = 2131362722;
        public static int wtHeaderContainer = 2131362724;
        public static int wtPanelContainer = 2131362725;
        public static int wtStarsContainer = 2131362726;
        public static int wt_tourney_tree_city_name = 2131362727;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558429;
        public static int activity_main_debug = 2131558430;
        public static int activity_sa_web_view = 2131558431;
        public static int activity_splash = 2131558432;
        public static int bg_endgame_spinner_names = 2131558447;
        public static int bottom_menu_buttons = 2131558448;
        public static int btn_sale = 2131558451;
        public static int btn_settings_facebook = 2131558452;
        public static int btn_settings_faq = 2131558453;
        public static int btn_settings_leaderboard = 2131558454;
        public static int btn_settings_playgames = 2131558455;
        public static int btn_settings_stats = 2131558456;
        public static int btn_settings_store = 2131558457;
        public static int clouds_anim_res = 2131558458;
        public static int continue_and_share = 2131558464;
        public static int cooldown_header = 2131558465;
        public static int cooldown_menu = 2131558466;
        public static int cooldown_share = 2131558467;
        public static int cooldown_video = 2131558468;
        public static int deal_deck_bundle = 2131558471;
        public static int deck = 2131558472;
        public static int deck_promo = 2131558473;
        public static int endgame_button = 2131558474;
        public static int facebook_connect_button = 2131558475;
        public static int faq_buttons = 2131558476;
        public static int fragment_churning_offer = 2131558477;
        public static int fragment_cooldown = 2131558478;
        public static int fragment_deck = 2131558479;
        public static int fragment_deck_prompt_dialog = 2131558480;
        public static int fragment_empty_board = 2131558481;
        public static int fragment_endgame = 2131558482;
        public static int fragment_endgame_world_tour = 2131558483;
        public static int fragment_faq = 2131558484;
        public static int fragment_fb_connect = 2131558485;
        public static int fragment_feedback = 2131558486;
        public static int fragment_freemagic = 2131558487;
        public static int fragment_game_board = 2131558488;
        public static int fragment_invite_friends = 2131558489;
        public static int fragment_invite_friends_disconnected = 2131558490;
        public static int fragment_invite_list = 2131558491;
        public static int fragment_invite_reward = 2131558492;
        public static int fragment_layout_preview = 2131558493;
        public static int fragment_ldb_api = 2131558494;
        public static int fragment_ldb_reset_qualify = 2131558495;
        public static int fragment_ldb_reset_winner = 2131558496;
        public static int fragment_main_menu = 2131558497;
        public static int fragment_nagging_dialog = 2131558498;
        public static int fragment_new_tourney = 2131558499;
        public static int fragment_newgame_prompt_dialog = 2131558500;
        public static int fragment_prompt_dialog = 2131558501;
        public static int fragment_sale = 2131558502;
        public static int fragment_settings = 2131558503;
        public static int fragment_sharing = 2131558504;
        public static int fragment_sound_slider = 2131558505;
        public static int fragment_statistics = 2131558506;
        public static int fragment_store = 2131558507;
        public static int fragment_store_upsell = 2131558508;
        public static int fragment_store_zero = 2131558509;
        public static int fragment_terms = 2131558510;
        public static int fragment_test = 2131558511;
        public static int fragment_tourney = 2131558512;
        public static int fragment_tutorial = 2131558513;
        public static int fragment_tutorial_world_tour = 2131558514;
        public static int fragment_win = 2131558515;
        public static int fragment_world_tour = 2131558516;
        public static int fragment_world_tour_animation = 2131558517;
        public static int fragment_world_tour_tourney_1 = 2131558518;
        public static int fragment_world_tour_tourney_2 = 2131558519;
        public static int fragment_world_tour_tourney_3 = 2131558520;
        public static int fragment_world_tour_tourney_win = 2131558521;
        public static int fragmnt_world_tour_torney_3 = 2131558522;
        public static int ftue_bubble = 2131558523;
        public static int generic_header = 2131558526;
        public static int header_compat = 2131558527;
        public static int header_ldb = 2131558528;
        public static int header_modal = 2131558529;
        public static int header_modal_cup = 2131558530;
        public static int icon_new_balloon = 2131558538;
        public static int item_statistics = 2131558541;
        public static int item_statistics_header = 2131558542;
        public static int item_statistics_sepparator = 2131558543;
        public static int item_store_row = 2131558544;
        public static int item_store_row_0_magic = 2131558545;
        public static int item_store_row_0_magic_bottom = 2131558546;
        public static int item_store_row_0_magic_top = 2131558547;
        public static int item_store_row_free = 2131558548;
        public static int layout_test = 2131558549;
        public static int layout_wt_loading = 2131558550;
        public static int leaderboard_header = 2131558551;
        public static int magic_button = 2131558552;
        public static int magic_inventory = 2131558553;
        public static int main_menu_bar = 2131558554;
        public static int main_menu_bottom_menu = 2131558555;
        public static int main_menu_buttons = 2131558556;
        public static int main_menu_cooldown = 2131558557;
        public static int main_menu_fb_connect_and_mega_sale = 2131558558;
        public static int main_menu_fb_connect_and_mega_sale_invert = 2131558559;
        public static int megasale_button = 2131558579;
        public static int menu_bottom = 2131558580;
        public static int opponent_bar = 2131558597;
        public static int opponent_bar_invert = 2131558598;
        public static int opponent_game_stats = 2131558599;
        public static int other_settings = 2131558600;
        public static int player_bar = 2131558601;
        public static int player_game_stats = 2131558602;
        public static int powerups = 2131558603;
        public static int powerups_vertical = 2131558604;
        public static int privacy_policy = 2131558605;
        public static int promo_deck_set = 2131558606;
        public static int row_invite_friend = 2131558607;
        public static int row_invite_friend_dual = 2131558608;
        public static int row_leaderboard_api = 2131558609;
        public static int row_sepparator = 2131558610;
        public static int share_buttons = 2131558614;
        public static int share_lost = 2131558615;
        public static int share_won = 2131558616;
        public static int share_won_tourney = 2131558617;
        public static int terms_of_service = 2131558620;
        public static int total_stars_panel = 2131558621;
        public static int tutorial_1 = 2131558622;
        public static int tutorial_2 = 2131558623;
        public static int tutorial_3 = 2131558624;
        public static int tutorial_4 = 2131558625;
        public static int tutorial_world_tour_1 = 2131558626;
        public static int tutorial_world_tour_2 = 2131558627;
        public static int updated_terms_policy = 2131558628;
        public static int world_tour_stars = 2131558630;
        public static int world_tour_tourney_header = 2131558631;
        public static int wt_city = 2131558632;
        public static int wt_magic_button = 2131558633;
        public static int wt_zone = 2131558634;
        public static int xpromo_callbingo_banner = 2131558635;
        public static int xpromo_callbingo_interstitial = 2131558636;
        public static int xpromo_s3_banner = 2131558637;
        public static int xpromo_s3_interstitial = 2131558638;

        private layout() {
        }
    }

    public static final class menu {
        public static int action_menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_background_round = 2131689474;
        public static int ic_launcher_foreground = 2131689475;
        public static int ic_launcher_round = 2131689476;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int cards_shuffle_mono = 2131820547;
        public static int countdown = 2131820550;
        public static int draw_card = 2131820551;
        public static int enemy_destination_mono = 2131820552;
        public static int game_lost_mono = 2131820555;
        public static int game_win_mono = 2131820556;
        public static int invalid_move_mono = 2131820557;
        public static int place_cards = 2131820560;
        public static int success_low_mono = 2131820561;

        private raw() {
        }
    }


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
