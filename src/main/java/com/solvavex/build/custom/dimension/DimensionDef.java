/*
 * Declares every configurable group and its default values, keyed by enum. Each DimensionId
 * constant owns a list of Dimension defaults, and its constructor stamps every default with the
 * constant's name as id while the enum initializes. A lookup dimension built from a DimensionId
 * and a key is resolved by getDimension, which matches the group name first and then the key, so
 * one key can carry different defaults in different groups. Text groups built from a string
 * resource id get one empty StringDimension per locale key, which LocalizedStringDimension reads
 * before falling back to the resource.
 */
package com.solvavex.build.custom.dimension;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.navigation.NavDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"CheckStyle", "MissingJavaDocMethod", "MissingJavaDocType"})
public interface DimensionDef {

    // Locale entries created for text groups; LocalizedStringDimension also uses membership here
    // to tell locale entries apart from other string keys. Being a HashSet, its iteration order,
    // and so the order of locale entries in a text group's list, is not fixed.
    Set<StringKey> LocaleKeys = new HashSet<>(Arrays.asList(StringKey.text_en,
            StringKey.text_de, StringKey.text_es, StringKey.text_fr, StringKey.text_it));

    enum DimensionClass {
        none,
        feature
    }

    // The five text_ constants carry a language code used for prefix matching against the device
    // language; every other constant goes through the no-argument constructor, so getValue returns
    // null for it.
    enum StringKey {
        text_en("en"),
        text_fr("fr"),
        text_de("de"),
        text_es("es"),
        text_it("it"),
        statsSegment,
        syncSegment,
        objectUrl,
        action,
        objectType,
        objectId,
        tourneyEndFlowWin,
        tourneyWTEndFlowWin,
        tourneyEndFlowLose,
        tourneyWTEndFlowLose,
        gameEndFlow,
        filename,
        app_link_url,
        data,
        tourneyStartFlow,
        tourneyWinStartFlow,
        rootFlow,
        txtPkg,
        imgNameSmall,
        imgName,
        bgName;

        String value;
        StringKey(String value) {
            this.value = value;
        }
        StringKey() {
        }

        public String getValue() {
            return value;
        }
    }

    // Integer keys are unique only within a group: counter, cooldownSeconds, minTourneysWon and
    // several rate keys appear in more than one DimensionId, each with its own default.
    enum IntegerKey {
        startingLevelAlteration,
        useDefaultValue,
        selectionTestAlgorithm,
        selectionIntervalSeconds,
        minPackValueDolphinCents,
        animDurationMsPlayerWinTranslate,
        animDurationMsPlayerWinScale,
        minTourneysWon,
        minGamesWon,
        cooldownOffInFtue,
        minDaysInactive,
        batch,
        minDp,
        cooldownSeconds,
        counter,
        payingStatus,
        seconds,
        minScoreDifference,
        webview_enabled,
        facebook_connected,
        randomSeconds,
        round_1,
        round_2,
        round_3,
        video_ad_win,
        video_ad_lose,
        start_tourney_on_video_completion,
        minStarsPerCountry,
        resolutionDownScalePercent,
        minCountryOpps,
        selection_value,
        world_tour_stage,
        days_since_last_purchase,
        max_magic_inventory,
        cooldown_days,
        getBtnArrow,
        churning_view,
        churning_purchase,
        fbRate,
        iAdRate,
        fbRateInter,
        chartboostRate,
        adMobRate,
        playHavenRate,
        adColonyRate,
        vungleRate,
        adFanRate,
        round_1_ad,
        round_2_ad,
        interRateR1,
        interRateR2,
        videoRateR1,
        videoRateR2,
        xpromoRateR1,
        xpromoRateR2
    }

    // Used by ordinal, so IGNORE is 0, FALSE 1 and TRUE 2; reordering these constants would change
    // what defaults such as cooldownOffInFtue (1) and getBtnArrow (2) mean.
    enum FeatureIntegerValue {
        IGNORE,
        FALSE,
        TRUE,
    }

    // Each constant is one group of defaults. The varargs constructor takes Dimension defaults;
    // the int constructor takes a string resource id for a text group.
    enum DimensionId {
        /**
         * With no arguments the varargs constructor gets an empty array, so none has an empty list
         * and getDimension never finds a default under it.
         */
        none,

        /**
         * Both defaults are 0; the two-argument IntegerDimension constructor leaves minValue and
         * maxValue null.
         */
        ai_level(
                new IntegerDimension(IntegerKey.startingLevelAlteration, 0),
                new IntegerDimension(IntegerKey.useDefaultValue, 0)
        ),

        /**
         * Lookups in these groups that hold no value of their own resolve to "default".
         */
        stats_segment(new StringDimension(StringKey.statsSegment, "default")),
        sync_segment(new StringDimension(StringKey.syncSegment, "default")),

        selection_test(
                new IntegerDimension(IntegerKey.selectionTestAlgorithm, 0),
                new IntegerDimension(IntegerKey.selectionIntervalSeconds, 180)
        ),

        dolphin_conversion(
                new IntegerDimension(IntegerKey.minPackValueDolphinCents, 850)
        ),

        animation_tourney(
                new IntegerDimension(IntegerKey.animDurationMsPlayerWinTranslate, 600),
                new IntegerDimension(IntegerKey.animDurationMsPlayerWinScale, 300)
        ),


        /* Open Graph stories --start */
        resultTourneyWinOGStory(
                new StringDimension(StringKey.objectUrl, "mobile_win_tournament/1"),
                new StringDimension(StringKey.action, "win"),
                new StringDimension(StringKey.objectType, "tournament"),
                new StringDimension(StringKey.objectId, "1533944766875042")
        ),

        /**
         * Every story group holds the same four StringKey defaults, so their entries are told
         * apart only by the group name that getDimension matches first.
         */
        resultTourneyLoseOGStory(
                new StringDimension(StringKey.objectUrl, "mobile_tournament_lose/1"),
                new StringDimension(StringKey.action, "lose"),
                new StringDimension(StringKey.objectType, "tournament"),
                new StringDimension(StringKey.objectId, "1746354555589699")
        ),
        inviteFriendsOGStory(
                new StringDimension(StringKey.objectUrl, "mobile_invite_action/1"),
                new StringDimension(StringKey.action, "invite"),
                new StringDimension(StringKey.objectType, "friends"),
                new StringDimension(StringKey.objectId, "1374544089512854")
        ),
        inviteRewardOGStory(
                new StringDimension(StringKey.objectUrl, "mobile_invite_claim/1"),
                new StringDimension(StringKey.action, "invite"),
                new StringDimension(StringKey.objectType, "friends"),
                new StringDimension(StringKey.objectId, "594715390674007")
        ),
        leaderboardResetOGStory(
                new StringDimension(StringKey.objectUrl, "mobile_weekly_lb_reset_lose/1"),
                new StringDimension(StringKey.action, "rank_in"),
                new StringDimension(StringKey.objectType, "weekly_leaderboard"),
                new StringDimension(StringKey.objectId, "752136368169640")
        ),
        leaderboardWinOGStory(
                new StringDimension(StringKey.objectUrl, "mobile_weekly_lb_reset_win/1"),
                new StringDimension(StringKey.action, "rank_in"),
                new StringDimension(StringKey.objectType, "weekly_leaderboard"),
                new StringDimension(StringKey.objectId, "312217135637980")
        ),

        /* Open Graph stories --end */

        ftueTourney(
                new IntegerDimension(IntegerKey.minTourneysWon, 1, 0, 10),
                new IntegerDimension(IntegerKey.cooldownOffInFtue, FeatureIntegerValue.FALSE.ordinal())
        ),

        /**
         * cooldownOffInFtue is stored as the ordinal of FeatureIntegerValue.FALSE, 1, here and in
         * ftueTourney.
         */
        ftueGame(
                new IntegerDimension(IntegerKey.minGamesWon, 5),
                new IntegerDimension(IntegerKey.cooldownOffInFtue, FeatureIntegerValue.FALSE.ordinal())
        ),


        /**
         * Each flow default is one comma-joined string of event names built by concatenating
         * NavDef.Event constants, whose string form is their name; setValidator returns the
         * Dimension itself, so an EventValidator can be attached inline in the argument list.
         * gameEndFlow also joins in the IntegerKey names round_1_ad and round_2_ad, which pass
         * EventValidator only if NavDef.Event has constants of those names.
         */
        navigationFlow(
                new StringArrayDimension(StringKey.tourneyWTEndFlowWin,
                        NavDef.Event.tourney_win_wt + ",").setValidator(new EventValidator()),
                new StringArrayDimension(StringKey.tourneyEndFlowWin,
                        NavDef.Event.tourney_win + "," + NavDef.Event.leaderboard_update + "," + NavDef.Event.feedback_flow_like)
                        .setValidator(new EventValidator()),
                new StringArrayDimension(StringKey.tourneyWTEndFlowLose,
                        NavDef.Event.standard_map_wt + ",").setValidator(new EventValidator()),
                new StringArrayDimension(StringKey.tourneyEndFlowLose, NavDef.Event.leaderboard + ",")
                        .setValidator(new EventValidator()),
                new StringArrayDimension(StringKey.gameEndFlow,
                        NavDef.Event.round_1_xpromo + ","
                                + NavDef.Event.round_2_xpromo + ","
                                + IntegerKey.round_1_ad + ","
                                + IntegerKey.round_2_ad + ","
                                + NavDef.Event.nagging_counter).setValidator(new EventValidator()),
                new StringArrayDimension(StringKey.tourneyStartFlow,
                        NavDef.Event.store_sale + ","
                                + NavDef.Event.free_magic_daily + ","
                                + NavDef.Event.cooldown + "," + NavDef.Event.tourney_start)
                        .setValidator(new EventValidator()),
                new StringArrayDimension(StringKey.tourneyWinStartFlow,
                        NavDef.Event.leaderboard_update + ","
                                + NavDef.Event.feedback_flow_like + ","
                                + NavDef.Event.store_sale + "," + NavDef.Event.free_magic_daily + "," + NavDef.Event.cooldown
                                + "," + NavDef.Event.tourney_start)
                        .setValidator(new EventValidator())
        ),

        /**
         * Four-argument IntegerDimension takes default, minimum and maximum: minDaysInactive
         * defaults to 5 within 1..60 and minTourneysWon to 10 within 0..500.
         */
        engagementInactiveUser(
                new IntegerDimension(IntegerKey.minDaysInactive, 5, 1, 60),
                new IntegerDimension(IntegerKey.minTourneysWon, 10, 0, 500)
        ),

        /**
         * minTourneysWon carries a different default here, 15, than in engagementInactiveUser, 10;
         * getDimension keeps them apart by group name.
         */
        nonPayerEngagement(
                new IntegerDimension(IntegerKey.minTourneysWon, 15, 0, 500),
                new IntegerDimension(IntegerKey.batch, 0, 0, 100)
        ),

        /**
         * Text group: the int constructor stores the resource id and adds one empty entry per
         * locale key, so every language starts without an override.
         */
        text_leaderboard_reset_notification(
                R.string.leaderboard_notification_reset_generic_simple
        ),
        text_invite_friends_title(
                R.string.invite_friends_title
        ),

        /**
         * The default, 533, sits at the lower bound of the 533..960 range.
         */
        ui_min_dp_tablet(new IntegerDimension(IntegerKey.minDp, 533, 533, 960)),
        /**
         * An empty default still counts as a value, because hasValue only checks for null, so get
         * on this default returns "" without consulting the group.
         */
        shuffle_ids(new StringDimension(StringKey.filename, "")),

        /**
         * TimeUnit converts 24 hours to 86400 seconds; the long result is cast to int, which holds
         * it.
         */
        buy_intention(
                new IntegerDimension(IntegerKey.counter, 1),
                new IntegerDimension(IntegerKey.cooldownSeconds, (int) TimeUnit.HOURS.toSeconds(24))
        ),

        /**
         * The upper bound is the last ordinal of EventDefinitions.PayingStatus, computed when this
         * enum initializes, so it follows that enum's size; the default is 2.
         */
        cooldown_winners(
                new IntegerDimension(IntegerKey.payingStatus, 2, 0,
                        EventDefinitions.PayingStatus.values().length - 1),
                new IntegerDimension(IntegerKey.video_ad_lose, 0),
                new IntegerDimension(IntegerKey.video_ad_win, 0),
                new IntegerDimension(IntegerKey.start_tourney_on_video_completion, 0)
        ),

        text_ldb_weekly_reward(
                R.string.ldb_weekly_reward
        ),

        text_ldb_faq_question(
                R.string.faq_question_ldb
        ),

        text_ldb_faq_answer(
                R.string.faq_answer_ldb
        ),

        /**
         * The four FAQ slot groups share R.string.empty as their fallback resource, yet their
         * locale entries stay separate because each group builds its own StringDimension
         * instances.
         */
        text_faq_question_slot_1(
                R.string.empty
        ),

        text_faq_question_slot_2(
                R.string.empty
        ),

        text_faq_answer_slot_1(
                R.string.empty
        ),

        text_faq_answer_slot_2(
                R.string.empty
        ),

        ai_forfeit_min_seconds(
                new IntegerDimension(IntegerKey.seconds, 0),
                new IntegerDimension(IntegerKey.randomSeconds, 0)
        ),

        game_hint(
                new IntegerDimension(IntegerKey.minScoreDifference, 5),
                new IntegerDimension(IntegerKey.cooldownSeconds, 20)
        ),

        /**
         * Mixes string and integer defaults in one group; keys of different enum types are never
         * equal, so getDimension cannot confuse a StringKey with an IntegerKey.
         */
        facebook_app_invite(
                new StringDimension(StringKey.app_link_url, ""),
                new StringDimension(StringKey.data, ""),
                new IntegerDimension(IntegerKey.webview_enabled, 2),
                new IntegerDimension(IntegerKey.facebook_connected, 2)
        ),

        churning_offers(
                new IntegerDimension(IntegerKey.days_since_last_purchase, 15),
                new IntegerDimension(IntegerKey.max_magic_inventory, 10),
                new IntegerDimension(IntegerKey.cooldown_days, 3)
        ),

        /**
         * Round defaults 26, 26 and 0, each bounded to 0..100.
         */
        tourney_shuffle_distribution_4k(
                new IntegerDimension(IntegerKey.round_1, 26, 0, 100),
                new IntegerDimension(IntegerKey.round_2, 26, 0, 100),
                new IntegerDimension(IntegerKey.round_3, 0, 0, 100)
        ),


        /**
         * world_tour
         */
        world_tour(
                new IntegerDimension(IntegerKey.minStarsPerCountry, 20),
                new IntegerDimension(IntegerKey.resolutionDownScalePercent, 100, 0, 100)
        ),
        rollout_world_tour(
                new IntegerDimension(IntegerKey.selection_value, 0, 0, 100)),
        wtOpponents(
                new IntegerDimension(IntegerKey.minCountryOpps, 120)),
        rollout_stages(
                new IntegerDimension(IntegerKey.world_tour_stage, 0, 0, 100)),
        /**
         * getBtnArrow defaults to the ordinal of TRUE, 2.
         */
        churningOfferGfx(
                new IntegerDimension(IntegerKey.getBtnArrow, FeatureIntegerValue.TRUE.ordinal())
        ),

        churningOfferText(
                R.string.store_magic_upsell_buy
        ),

        /**
         * Rate defaults are bounded to 0..1000; they sum to 66 here, 80 in interFillRate and 75 in
         * videoFillRate. adMobRate and adFanRate recur across these groups with separate defaults.
         */
        bannerFillRate(
                new IntegerDimension(IntegerKey.adMobRate, 33, 0, 1000),
                new IntegerDimension(IntegerKey.adFanRate, 33, 0, 1000)
        ),

        interFillRate(
                new IntegerDimension(IntegerKey.adFanRate, 20, 0, 1000),
                new IntegerDimension(IntegerKey.adMobRate, 20, 0, 1000),
                new IntegerDimension(IntegerKey.chartboostRate, 20, 0, 1000),
                new IntegerDimension(IntegerKey.playHavenRate, 20, 0, 1000)
        ),

        videoFillRate(
                new IntegerDimension(IntegerKey.adMobRate, 25, 0, 1000),
                new IntegerDimension(IntegerKey.adColonyRate, 25, 0, 1000),
                new IntegerDimension(IntegerKey.vungleRate, 25, 0, 1000)
        ),

        /**
         * All six defaults are 0 within 0..1000.
         */
        adsBetweenRounds(

                new IntegerDimension(IntegerKey.interRateR1, 0, 0, 1000),
                new IntegerDimension(IntegerKey.interRateR2, 0, 0, 1000),
                new IntegerDimension(IntegerKey.videoRateR1, 0, 0, 1000),
                new IntegerDimension(IntegerKey.videoRateR2, 0, 0, 1000),
                new IntegerDimension(IntegerKey.xpromoRateR1, 0, 0, 1000),
                new IntegerDimension(IntegerKey.xpromoRateR2, 0, 0, 1000)
        ),

        /**
         * counter defaults to 3 within 0..10 here, independent of the counter default of 1 in
         * buy_intention.
         */
        adProperty(
                new StringDimension(StringKey.imgName, "logo_xpromo_s3_interstitial"),
                new StringDimension(StringKey.imgNameSmall, "logo_xpromo_s3_banner"),
                new StringDimension(StringKey.bgName, "gradient_xpromo_inter"),
                new StringDimension(StringKey.txtPkg, "com.solvavex.solitaire3"),
                new IntegerDimension(IntegerKey.counter, 3, 0, 10)
        ),

        text_ad_get(
                R.string.xpromo_s3_inter_get
        ),

        text_ad_play(
                R.string.xpromo_s3_inter_play
        )


        ;


        /**
         * Filled once per constant by its constructor; getDimensions hands out this list itself,
         * so changes made through it alter the defaults every later lookup sees.
         */
        private List<Dimension> dimensionList = new ArrayList<>();
        /**
         * Set only by the int constructor; groups built from dimensions keep 0.
         */
        public int resId;

        // Text dimensions get one empty, overridable string per supported locale
        DimensionId(int resId) {
            this.resId = resId;
            // name() already works here because the Enum superclass sets a constant's name before
            // this constructor body runs.
            for (StringKey locale : LocaleKeys) {
                // Empty rather than null, so hasValue is true; LocalizedStringDimension treats an
                // empty result as no override and falls back.
                Dimension dimension = new StringDimension(locale, "");
                dimension.setId(this.name());
                dimensionList.add(dimension);
            }
        }

        DimensionId(Dimension... dimensions) {
            // A null array or null entries are skipped instead of failing enum initialization.
            if (dimensions != null) {
                for (Dimension dimension : dimensions) {
                    if (dimension != null) {
                        // Stamps the group name so getDimension can later match this default by
                        // id.
                        dimension.setId(this.name());
                        dimensionList.add(dimension);
                    }
                }
            }
        }

        public List<Dimension> getDimensions() {
            return dimensionList;
        }

        /**
         * Scans every constant and, inside the one whose name equals d's id, returns the first
         * default with an equal key. For example, a lookup built as IntegerDimension(game_hint,
         * cooldownSeconds) finds game_hint and returns its default of 20, not the 86400 from
         * buy_intention. d's id must be non-null, since equals is called on it.
         */
        public static Dimension getDimension(Dimension d) {
            for (DimensionId dimensionId : DimensionId.values()) {
                if (d.getId().equals(dimensionId.name())) {
                    for (Dimension dimension : dimensionId.getDimensions()) {
                        if (dimension.getKey().equals(d.getKey())) {
                            return dimension;
                        }
                    }
                }
            }
            // Unknown group or key; the subclasses' default lookups then fall back to 0 or the
            // empty string.
            return null;
        }

        public int getResId() {
            return resId;
        }
    }

}
