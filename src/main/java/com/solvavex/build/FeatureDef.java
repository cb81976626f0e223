package com.solvavex.build;

/**
 * Feature definitions.
 */
public enum FeatureDef {
    /**
     * Controls if Dolphin Sale Package is in game
     */
    FT_ENABLE_DOLPHIN_SALE_PACKAGE("dolphinSalePackage"),

    /**
     * Controls if native sale button is enabled
     */
    FT_ENABLE_NATIVE_SALE_BUTTON("nativeSaleButtonEnable"),

    /**
     * Controls churning offer
     */
    FT_ENABLE_CHURNING_OFFER("churningOffer"),

    /**
     * Controls native feedback modal
     */
    FT_ENABLE_NATIVE_FEEDBACK_MODAL("nativeFeedbackModal"),


    /**
     * Controls if syncing user data to server takes place
     */
    FT_FACEBOOK_DATA_SYNC_UPLOAD("syncDataOnServerV2"),
    /**
     * Controls if applying user data from server takes place.
     */
    FT_FACEBOOK_DATA_SYNC_DOWNLOAD("syncDataOnDeviceV2"),

    /**
     * Controls if upsell offer is shown
     */
    FT_OFFER_UPSELL("upSellOffer"),
    /**
     * Controls if zero-magic offer is shown
     */
    FT_OFFER_ZERO_M("zeroMagicOffer"),

    /**
     * Controls initialization and usage of Parse SDK
     */
    FT_PARSE("parseIntegration"),
    /**
     * Controls use of Parse driven Leaderboard
     */
    FT_LEADERBOARD("parseLeaderboard2"),
    /**
     * Controls use of parse driven statistics
     */
    FT_STATISTICS("parseStatistics"),

    /**
     * Feature key leaderboardApi. The pre-reset and reset notification flags below use keys that
     * start with this same prefix.
     */
    FT_LEADERBOAR_API("leaderboardApi"),

    /**
     * Controls leaderboard notifications before week reset
     */
    FT_LEADERBOARD_WEEK_PRE_RESET_NOTIFICATIONS("leaderboardApiPreResetNotifications"),

    /**
     * Controls leaderboard notification on week reset
     */
    FT_LEADERBOARD_WEEK_RESET_NOTIFICATION("leaderboardApiResetNotification"),

    /**
     * Disables/Enables Leaderboard reward
     */
    FT_LEADERBOARD_REWARD("leaderboardReward"),

    /**
     * Controls if leaderboard wins are counted locally
     */
    FT_LEADERBOARD_LOCAL_WINS("leaderboardLocalWins"),
    /**
     * Controls leaderboard week reset
     */
    FT_LEADERBOARD_WEEK_RESET("leaderboardWeekReset"),
    /**
     * Controls reduced leaderboard detail
     */
    FT_LEADERBOARD_REDUCED_DETAIL("leaderboardReducedDetail"),

    /**
     * Controls sending score through Parse
     */
    FT_PARSE_SEND_ON_TW("parseSendScoreOnTW"),
    /**
     * Controls initialization and use of Adwords tracking
     */
    FT_ADWORDS_TRACKING("adwordsTracking"),
    /**
     * Controls tablet UI
     */
    FT_UI_TABLET("uiTablet"),
    /**
     * Controls dispersed free magic
     */
    FT_FREE_MAGIC_DISPERSED("freeMagicDispersed"),
    /**
     * Controls orientation change
     */
    FT_ORIENTATION_CHANGE("orientationChange"),
    /**
     * Overrides {@code FT_ORIENTATION_CHANGE}
     */
    FT_ORIENTATION_CHANGE_OVERRIDE("orientationChangeOverride"),
    /**
     * Controls IronSource integration
     */
    FT_IRON_SOURCE("ironSource"),
    /**
     * Controls if pause on AI game play simulation is enabled
     */
    FT_STORE_AI_PAUSE_SIMULATION("ai_pause_simulation"),
    /**
     * Controls if pause option is available for purchase
     */
    FT_STORE_PAUSE("store_pause"),
    /**
     * Controls invite friends on tourney win
     */
    FT_NAVIGATION_INVITE_ON_WIN("inviteFriendsOnTourneyWin"),
    /**
     * Controls invite friends on tourney lose
     */
    FT_NAVIGATION_INVITE_ON_LOSE("inviteFriendsOnTourneyLose"),
    /**
     * Controls invite friends in general
     */
    FT_INVITE_FRIENDS("inviteFriends"),
    /**
     * If reward for invite friends is enabled.
     */
    FT_INVITE_FRIENDS_REWARD("inviteFriendsReward"),

    /**
     * Controls cooldown after inviting friends
     */
    FT_INVITE_FRIENDS_COOLDOWN_ON_INVITE("inviteFriendsCooldownOnInvite"),

    /**
     * Controls evo drawer
     */
    FT_EVO_DRAWER("evoDrawer"),

    /**
     * Controls tablet layout of cards pack
     */
    FT_CARDS_PACK_TABLET("cardsPackTablet"),

    /**
     * Controls if update is blocking
     */
    FT_UPDATE_BLOCK("updateBlocking"),

    /**
     * Controls AI play time boost
     */
    FT_AI_PLAY_TIME_BOOST("aiPlayTimeBoost"),

    /**
     * Controls if RYAnalytics API is used
     */
    FT_RY_ANALYTICS("RY_Analytics"),

    /**
     * Controls if SWRVE service is in use
     */
    FT_SWRVE("swrveIntegration"),

    /**
     * Controls if NewRelic is integrated
     */
    FT_NEWRELIC("newRelicIntegration"),

    /**
     * Controls handling of the game running in background
     */
    FT_GAME_RUNNING_IN_BACKGROUND("gameRunningInBackground"),
    /**
     * Controls if naggings should be auto updated from CDN
     */
    FT_NAGGING_CDN_CONTROL("naggingCdnAutoUpdate"),
    /**
     * Controls if nagging should be based on store
     */
    FT_NAGGING_STORE_CHECK("storeBasedNagging"),
    /**
     * Controls if nagging should be shown at end of game
     */
    FT_NAGGING_DISPLAY_ENDGAME("displayNaggingOnEndGame"),

    /**
     * Controls if resources should be downloaded from CDN
     */
    FT_CDN_CONTROL("cdnControl"),

    /**
     * Controls sounds
     */
    FT_SOUNDS("sounds_v2"),

    /**
     * Controls integration of tune tracking system
     */
    FT_TUNE("tuneTracking"),

    /**
     * Controls recycling of avatars
     */
    FT_CDN_AVATAR_ONTHEFLY("avatarsRecycle"),

    /**
     * Controls if avatars are taken only from CDN
     */
    FT_CDN_AVATAR_EXCLUSIVE("avatarCdnExclusive"),

    /**
     * Controls the theme manager under the key themeManager. The Halloween theme that follows has
     * its own key.
     */
    FT_THEME_MANAGER("themeManager"),
    /**
     * Controls Halloween theme availability
     */
    FT_THEME_HALLOWEEN("halloweenTheme"),
    /**
     * Controls S3A cross promotion cohort
     */
    FT_XPROMO_S3A_COHORT("xPromoS3ACohort"),

    /**
     * Controls S3A cross promotion for non payers
     */
    FT_XPROMO_S3A_NON_PAYERS("xPromoS3ANonPayers"),

    /**
     * Controls S3A cross promotion for payers
     */
    FT_XPROMO_S3A_PAYERS("xPromoS3APayers"),

    /**
     * Controls if cross promotion is always on
     */
    FT_XPROMO_ALWAYS("xPromoAlways"),

    /**
     * Controls if cohort selection is based on DAU
     */
    FT_XPROMO_S3A_COHORT_SELECT_DAU("xPromoS3ACohortSelectionDAU"),

    /**
     * Controls GrowMobile integration
     */
    FT_GROWMOBILE("growMobile"),

    /**
     * Controls local statistics
     */
    FT_STATS_LOCAL("statsLocal_v2"),

    /**
     * Controls if statistics are sent when tournament was won
     */
    FT_STATS_SEND_TOURNEY_WIN("statsSendTourneyWin_v2"),
    /**
     * Controls if statistics are sent every time user wins
     */
    FT_STATS_SEND_WIN("statsSendWin_v2"),
    /**
     * Controls if statistics are sent any time
     */
    FT_STATS_SEND_ANY("statsSendAny_v2"),
    /**
     * Controls if results are sent only on tourney end
     */
    FT_STATS_SEND_RESULTS_ONLY_ON_TOURNEY_END("statsSendOnlyOnTourneyEnd_v2"),
    /**
     * Controls if empty results are sent on Facebook login
     */
    FT_STATS_SEND_EMPTY_ON_FB_LOGIN("statsSendEmptyResultsOnFbLogIn_v2"),

    /**
     * Controls if tourney tree will be animated
     */
    FT_ANIM_TOURNEY_TREE("animTourneyTree"),

    /**
     * Controls tourney tree flag
     */
    FT_GUI_TOURNEY_TREE_FLAG("guiTourneyTreeFlag"),

    /**
     * Controls handling of pending fragment transitions while paused
     */
    FT_GUI_PENDING_FRAGMENT_DURING_PAUSED("guiPendingFragmentTransitionDuringPaused"),

    /**
     * Controls the feedback flow
     */
    FT_FEEDBACK_FLOW("feedbackFlow"),

    /**
     * Controls slow foundation animation
     */
    FT_ANIM_FOUNDATION_SLOW("animFoundationSlow"),

    /**
     * Controls if card animation speed is dynamic or static
     */
    FT_ANIM_CARD_SPEED_DYNAMIC("animCardSpeedDynamic"),

    /**
     * Controls initial AI estimation
     */
    FT_AI_INITIAL_ESTIMATION("aiInitialEstimation"),

    /**
     * Controls test selection algorithm
     */
    FT_TEST_SELECTION("testSelectionAlgo"),

    /**
     * Controls cooldown on process kill
     */
    FT_COOLDOWN_ON_PROCESS_KILL("cooldownOnProcessKill"),

    /**
     * Controls if sale resources are checked
     */
    FT_SALE_CHECK_RESOURCE("saleCheckResource"),

    /**
     * Controls sale clean up
     */
    FT_SALE_CLEAN_UP("saleCleanUp"),

    /**
     * Controls if Google Advertising ID is used
     */
    FT_ID_USE_GOOGLE_ADVERTISING("idUseGoogleAdvertisingId"),

    /**
     * Controls GCM integration
     */
    FT_GCM("gcmIntegration"),
    /**
     * Marks device as QA device
     */
    FT_QA_DEVICE("qaDevice"),
    /**
     * Controls OpenGraph Story
     */
    FT_FB_OG_STORY("openGraphStory"),
    /**
     * Controls explicit flow of OG Story
     */
    FT_FB_OG_STORY_EXPLICIT_FLOW("openGraphStoryExplicitFlow"),

    /**
     * Controls implicit flow of OG Story
     */
    FT_FB_OG_STORY_IMPLICIT_FLOW("openGraphStoryImplicitFlow"),

    /**
     * Controls Facebook location
     */
    FT_FB_LOCATION("fbLocation"),

    /**
     * Controls if Country Id will be synced with api
     */
    FT_SYNC_COUNTRY_ID("apiSyncCountryId"),

    /**
     * Controls if tourney starts after tutorial
     */
    FT_NAVIGATION_START_TOURNEY_AFTER_TUTORIAL("navigationStartTourneyAfterTutorial"),

    /**
     * Controls if navigation manager is used
     */
    FT_NAVIGATION_MANAGER("navigationManager"),

    /**
     * Controls share screen navigation
     */
    FT_NAVIGATION_SHARE_SCREEN("navigationShareScreen"),

    /**
     * Controls if FTUE is based on tourney wins
     */
    FT_FTUE_TOURNEY_WIN_BASED("tourneyWonBasedFtue"),

    /**
     * Controls if FTUE is based on game wins
     */
    FT_FTUE_GAME_WIN_BASED("gameWonBasedFtue"),

    /**
     * Controls seven days notification
     */
    FT_NOTIFICATION_SEVEN_DAYS("notificationSevenDays"),
    /**
     * Controls inactive user notification
     */
    FT_NOTIFICATION_INACTIVE_USER("notificationInactiveUser"),
    /**
     * Controls engaged non payer offer
     */
    FT_ENGAGED_NON_PAYER_OFFER("engagedNonPayerOffer"),

    /**
     * Controls echoing of tourney wins
     */
    FT_ECHO_TOURNEY_WINS("echoTourneyWins"),

    /**
     * Controls if banner ads available during non payer sale
     */
    FT_BANNER_ADS_AVAILABLE_DURING_NP_SALE("adsAvailableDuringNonPayerSale"),

    /**
     * Controls if interstitial ads are available for Payers
     */
    FT_INTERSTITIAL_ADS_AVAILABLE_FOR_PAYERS("interstitialAdsAvailableForPayers"),


    /**
     * Controls sale notification
     */
    FT_NOTIFICATION_SALE("notificationSale"),

    /**
     * Decide whether to sum statistics(games won, games played) from multiple sources (local and server)
     */
    FT_STATISTICS_LOCAL_STATS("statisticsSumWithLocal"),

    /**
     * Controls MH analytics
     */
    FT_MH_ANALYTICS("mhAnalytics"),

    /**
     * Controls header in win share
     */
    FT_GUI_WIN_SHARE_HEADER("guiWinShareHeader"),

    /**
     * Share image will have rounded corners
     */
    FT_GUI_WIN_SHARE_ROUND_CORNERS("guiWinShareRoundImage"),

    /**
     * Controls store buy intention
     */
    FT_STORE_BUY_INTENTION("storeBuyIntention"),

    /**
     * Controls if Facebook AppEvents works
     */
    FT_FACEBOOK_APP_EVENTS("facebookAppEvents"),

    /**
     * Controls if shuffle is fetched from file
     */
    FT_SHUFFLE_FROM_FILE("shuffleFromFile"),

    /**
     * Controls Facebook app invite beta
     */
    FT_FACEBOOK_APP_INVITE_BETA("facebookAppInviteBeta"),

    /**
     * Use this feature flag to control if world tour module should be entered or not
     */
    FT_WORLD_TOUR("worldTour"),

    /**
     * Controls if world tour requires Facebook login
     */
    FT_WORLD_TOUR_FACEBOOK_LOGIN_MANDATORY("worldTourFacebookLoginMandatory"),

    /**
     * Controls automatic Facebook login for world tour
     */
    FT_WORLD_TOUR_AUTO_LOGIN("worldTourFacebookAutoLogin"),

    /**
     * Use this feature flag to turn local slices on and off.
     */
    FT_WORLD_TOUR_LOCAL_SLICES("worldTourLocalSlices"),

    /**
     * Forces english locale for world tour
     */
    FT_WORLD_TOUR_LOCALE_EN_ONLY("worldTourLocaleEnOnly"),

    /**
     * Controls if COMING SOON flow should be applied
     */
    FT_WORLD_TOUR_COMING_SOON("worldTourComingSoon"),

    /**
     * Controls country stars in world tour
     */
    FT_WORLD_TOUR_COUNTRY_STARS("worldTourCountryStars"),

    /**
     * Controls cooldown of close button
     */
    FT_BTN_CLOSE_COOLDOWN("btnCloseCooldown"),


    /**
     * Controls if a generated opponent is used
     */
    FT_WORLD_TOUR_GENERATED_OPPONENT("worldTourGeneratedOpponent"),

    /**
     * Controls world tour availability for previous play
     */
    FT_WORLD_TOUR_PLAYED_BEFORE("worldTourAvailableForPreviousPlay"),

    /**
     * OGStory Games Invite
     */
    FT_OG_STORY_INVITE("ogStoryInvite"),


    /**
     * OGStory Games Invite reward
     */
    FT_OG_STORY_INVITE_REWARD("ogStoryInviteReward"),

    /**
     * OG Story Leaderboard Lose
     */
    FT_OG_STORY_LEADERBOARD_LOSE("ogStoryLeaderboardLose"),
    /**
     * OG Story Leaderboard Win
     */
    FT_OG_STORY_LEADERBOARD_WIN("ogStoryLeaderboardWin"),

    /**
     * OG Story Tourney Lose
     */
    FT_OG_STORY_TOURNEY_LOSE("ogStoryTourneyLose"),
    /**
     * OG Story Tourney Win
     */
    FT_OG_STORY_TOURNEY_WIN("ogStoryTourneyWin"),

    /**
     * Controls if regular ads can be shown in between rounds during tournaments.
     */
    FT_ADS_BETWEEN_ROUNDS("adsBetweenRounds"),

    /**
     * Controls if cross promotion dialogs can be shown in between rounds during tournaments.
     */
    FT_XPROMO_BETWEEN_ROUNDS("xPromoBetweenRounds"),

    /**
     * Controls if deck collection mode should be enabled.
     */
    FT_DECK_COLLECTION("deckCollection"),

    /**
     * Controls if QA settings are available to use in the settings dialog
     */
    FT_QA_SETTINGS("qaSettings"),

    /**
     * Controls if any debug tool is enabled
     */
    FT_DEBUG_TOOLS("debugTools");

    /**
     * The key string for this constant. Only the constructor assigns it, so it keeps the value
     * given in the declaration list.
     */
    private String def;

    /**
     * Enum constructors are implicitly private. Each constant runs this once, when the class is
     * initialized.
     */
    FeatureDef(String def) {
        this.def = def;
    }

    /**
     * Returns the key string, not the constant name. Renaming a constant leaves its key unchanged,
     * while editing the string changes what get() returns. For example, FT_SOUNDS yields
     * sounds_v2.
     */
    public String get() {
        // Never returns null: a null key would come back as an empty string. Every constant here
        // passes a non-null literal, so callers receive the key exactly as written.
        return def == null ? "" : def;
    }
}
