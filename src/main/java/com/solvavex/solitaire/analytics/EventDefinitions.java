/*
 * Holds the fixed vocabulary for analytics events as nested enums and string constants: tracker
 * targets, event categories, per-topic action and label values, custom dimension names and paying
 * status. Nothing here keeps state. The only logic is three small static helpers: two bucket a
 * count into a coarse text label, and one turns a boolean into a Facebook status. Members of an
 * interface are implicitly public and static, and its String fields are also final, so callers
 * refer to them as EventDefinitions.X without any instance.
 */
package com.solvavex.solitaire.analytics;

public interface EventDefinitions
{
    /**
     * The explicit public modifier changes nothing, because a type nested in an interface is
     * already public.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Every constant here is lower case with underscores, so its name() is one that TwiggyHelper's
     * FormatData would pass through unchanged. Trailing commas before the closing brace, here and
     * in several enums below, are legal Java and add no constant.
     */
    enum Category {
        game,
        click_button,
        store,
        store_zerom,
        store_upsell,
        store_sale,
        deck,
        pause_simulation,
        magic,
        magic_wt,
        app_start,
        version,
        tournament,
        notification,
        facebook,
        tutorial,
        ad,
        orientation,
        share_round_1,
        share_round_2,
        share_round_3,
        share_cooldown,
        parse,
        default_category,
        cooldown,
        update,
        rate,
        email,
        debug,
        swrve_attribute,
        xpromo,
        avatar,
        api,
        test,
        leaderboard,

        statistics,
        invite_fb,
        grant_fb,
        buy_intention_view,
        buy_intention_click,
        buy_intention,

        inactive_user,

        // Engagement
        engagement_np,
        engagement_p,
        engagement_d,

        connectivity,
        shuffles,
        main_menu,
        world_tour,
        button,
        distribution_shuffle,
        cooldown_winners,
        churning,

        video_ad,
        nav,

        promotion_popup,
        promotion_to_deck,
        no_ads_popup,
        no_ads_to_store,
        update_notice,

    }

    /**
     * A generic pair of actions, separate from the topic-specific Action enums that follow.
     */
    enum Action {
        update, click,
    }

    enum ActionBuyIntention {
        single,
        count_cooldown,
        count_tourney,
        bought;

        /**
         * Buckets a count into a label. 21 and above give "20+", 16–20 give "15+", 11–15 give
         * "10+" and 5–10 give "5+". 2, 3 and 4 map to themselves, and every other value, including
         * zero and negatives, yields "1".
         */
        public static String getNumValue(int num) {
            // The thresholds are tested from highest to lowest, so each count lands in the first
            // bucket it clears. For example, 16 fails the check against 20, passes the one against
            // 15 and gives "15+", while 5 only reaches the inclusive check and gives "5+".
            if(num > 20) {
                return "20+";
            } else if(num > 15) {
                return "15+";
            } else if(num > 10) {
                return "10+";
            } else if(num >= 5) {
                return "5+";
            } else if(num == 4) {
                return "4";
            } else if(num == 3) {
                return "3";
            } else if(num == 2) {
                return "2";
            }
            return "1";
        }
    }

    enum ActionConnectivity {
        none, data, wifi
    }

    enum ActionAvatar {
        reset, download, download_time
    }

    enum ActionXPromo {
        display, click, close, install, cohort_select
    }

    enum ActionButton {
        magic, plus, mega_sale, hint, undo, new_game, magnet,
        buy, claim, store, world_tour, world_tour_cs, deck,
        buy_deck
    }

    enum ActionInvite {
        send
    }

    enum ActionGame {
        start, start_orientation, forfeit, abandon, draw, end_game,
        first_tourney_game, ftue
    }

    enum ActionTournament {
        start, end
    }

    enum ActionSync {
        sync, fail
    }

    enum ActionBuy {
        buy, bought, buy_fail, buy_cancel
    }

    enum ActionStore {
        open, close, buy
    }

    enum ActionNotification {
        click, display
    }

    enum ActionFacebook {
        login, disconnect
    }

    enum ActionTutorial {
        ftue, help
    }

    enum ActionAd {
        tap, close, view, request, finish
    }

    enum ActionDebug {
        upgrade,

        _to_,
        _from_
    }

    enum ActionOrientation {
        change
    }

    enum ActionShare {
        click, post, fail, cancel
    }

    enum ActionFeedback {
        display, close, like
    }

    enum ActionChurning {
        view,
        purchase
    }
    enum ActionUpdateNotice {
        shown, update, cancel, confirm_update, confirm_cancel
    }

    /**
     * Like every field in an interface, these are compile-time String constants shared by all
     * users of EventDefinitions.
     */
    String ROUND_1 = "round_1";
    String ROUND_2 = "round_2";
    String ROUND_3 = "round_3";
    String LABEL_WIN = "win";
    String LABEL_LOSE = "lose";

    String LABEL_WIN_WT = "wt_win";
    String LABEL_LOSE_WT = "wt_lose";

    String LABEL_WIN_4K = "win_4k";
    String LABEL_WIN_4K_WT = "wt_win_4k";


    String ACTION_LOSE_AI_FINISHED = "lose_ai_finished";
    String ACTION_LOSE_AI_NF = "lose_ai_not_finished";
    String MAGIC_USED = "magic_used";
    String ACTION_IN = "in";
    String ACTION_OUT = "out";

    String LABEL_USER_PAYER = "user_payer";
    String LABEL_USER_NONPAYER = "user_nonpayer";
    String LABEL_STORE_MODIFIER_MEGA = "_megasale";
    String LABEL_AI = "ai_";


    /**
     * This is a format pattern with one %s slot rather than a finished value. For example,
     * String.format(ActionShuffle, "deck") yields "shuffle_deck", and formatting it with no
     * argument throws MissingFormatArgumentException.
     */
    String ActionShuffle = "shuffle_%s";

    //payingStatus
    enum PayingStatus {
        non_payer, payer, dolphin
    }

    // Custom Dimension
    enum CustomDimensions {
        /**
         * The constants mix case styles. If passed through TwiggyHelper.FormatData, "LTV" would
         * become "ltv" because it is single-case, while "payingStatus" would stay as written.
         */
        LTV, facebook, payingStatus, userValidation, userLevel, deviceOrientation, tourneyWins
    }

    enum CategoryAiEstimate {
        ai_estimate, ai_estimate_success, ai_estimate_fail, ai_estimate_start
    }

    enum UserValidation {
        cheater
    }

    enum CategoryCurrency {
        Magic,
    }

    enum FacebookStatus {
        logged_in, disconnected;
        /**
         * Maps true to logged_in and false to disconnected, so callers can pass a login flag
         * straight in.
         */
        public static FacebookStatus get(boolean status){
            if(status) return logged_in;
            return disconnected;
        }

    }

    enum ButtonColor {
        orange, default_color
    }

    enum LabelSync {
        games
    }

    enum LabelFeedback {
        store, sent, fail, cancel,
        yes, no
    }

    enum LabelFacebook {
        first_time
    }

    enum LabelLeaderboard{
        cooldown,
        settings
    }

    enum LabelTournament {
        with_magic,
        free,
        win,
        lose
    }

    enum LabelXPromo {
        round_1, round_2, round_3, cooldown
    }

    enum LabelAvatar {
        use_count, package_250, package_500
    }

    enum LabelOrientation {
        portrait, landscape
    }

    enum LabelDebug {
        opponents_db
    }

    enum LabelTutorial {
        page_1, page_2, page_3, page_4, page_5
    }

    /**
     * Each value lines up by page number with a LabelTutorial constant.
     */
    enum LabelTutorialFinish {
        finish_on_page_1,
        finish_on_page_2,
        finish_on_page_3,
        finish_on_page_4,
        finish_on_page_5
    }

    enum LabelShare {
        fb, tw, sms, email
    }

    enum LabelMagicIn {
        register, free_cooldown,
        free_round_1, free_round_2, free_round_3,
        purchase,
        reward_invite,
        reward_leaderboard,
        reward_push
    }

    enum LabelMagicOut {
        round_1,
        round_2,
        round_3,
        start_tourney_won, start_tourney_lost,
    }

    enum LabelFriends {
        open, close,
        select,
        cancel, fail, success,
        address_book, facebook;

        public static String getNumValue(int numInvite){//Bucket the numbers into 1+, 10+. 30+ etc
            // All comparisons are strict, so a boundary value falls into the lower bucket. 51
            // gives "50+", 50 and 31 give "30+", 11 gives "10+", and 10, 1, 0 and negative counts
            // all give "1+".
            if(numInvite > 50) {
                return "50+";
            } else if(numInvite > 30){
                return "30+";
            } else if(numInvite > 10){
                return "10+";
            }
            return "1+";
        }
    }

    enum LabelStore {
        zeromagic,
        normal,
        upsell,
        sale,
        ai_stuck,
        user_endgame,
        ai_pause_simulation
    }

    enum LabelGame {
        win, lose
    }


    enum LabelNagging {
        close,
        download
    }

    enum LabelNotification {
        seven_days,
        claim_daily,
        tourney_ready,
        leaderboard_reset,
        leaderboard_reset_1_day,
        leaderboard_reset_1_hours,
        leaderboard_reset_3_hours,
        saleEnd,
        saleStart,
        saleMegaPending,
        inactive_user
    }

    enum LabelUpdate {
        sessions,
        views_day_wifi,
        views_total_wifi,
        views_day_non_wifi,
        views_total_non_wifi
    }
}
