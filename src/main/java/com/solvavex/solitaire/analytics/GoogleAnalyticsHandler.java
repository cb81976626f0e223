/*
 * Turns game, store, ad, tournament, avatar and navigation happenings into analytics events made
 * of a category, action, label and optional value, through a family of static track methods. Each
 * track method builds its strings from EventDefinitions enum names, the round labels from
 * getRound, or formatted numbers. All of them funnel into the seven-argument send. That send
 * forwards the event to TwiggyHelper unless the category is app_start, contains an AI-estimate
 * category name, or the caller turned forwarding off, and it always writes a one-line summary to
 * the Crashlytics log. The only shared state is the static application reference, which init sets
 * and onTerminate clears. Errors inside send are caught and printed, but an exception thrown while
 * a track method builds its arguments reaches the caller.
 */
package com.solvavex.solitaire.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.build.GuiConfig;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.game.Shuffle;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.Node;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.ui.SolitaireApplication;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.views.BaseView;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.PlatformUtils;

/**
 * Implementing EventDefinitions brings its nested types such as Category, ActionGame and
 * LabelStore into scope, so the track methods use them without qualification.
 */
public class GoogleAnalyticsHandler implements EventDefinitions {

    public static final String PROPERTY_ID_DEBUG = "UA-XXXXXXXX-2";
    public static final String PROPERTY_ID_OFFICIAL = "UA-XXXXXXXX-1";

    /**
     * Static and shared by every caller; among the methods here, only trackMagicBought reads it,
     * and it drops its event while this is null.
     */
    private static SolitaireApplication mApp;

    private static final String[] mirror_banned_swrve = new String[]{
            "shuffles",
    };

    private static final String PROPERTY_ID = "UA-XXXXXXXX-1";

    private static final String[] mirror_banned = new String[] {
            "app_start",
            "avatar",
            "inactive_user",
            "round_1.lose_ai_finished",
            "round_1.lose_ai_not_finished",
            "round_1.magic_used",
            "round_1.stuck",
            "round_1.win",
            "round_2.lose_ai_finished",
            "round_2.lose_ai_not_finished",
            "round_2.magic_used",
            "round_2.stuck",
            "round_2.win",
            "round_3.lose_ai_finished",
            "round_3.lose_ai_not_finished",
            "round_3.magic_used",
            "round_3.stuck",
            "round_3.win",
            "engagement_d",
            "engagement_np",
            "engagement_p",
    };

    /**
     * After this call, trackMagicBought sends nothing until init or setApplication supplies an
     * application again.
     */
    public static void onTerminate() {
        setApplication(null);
    }

    /**
     * Must run before trackMagicBought can report anything; no other track method here depends on
     * the application.
     */
    public static void init(SolitaireApplication app) {
        setApplication(app);
    }

    public static void setApplication(SolitaireApplication solitaireApplication) {
        mApp = solitaireApplication;
    }

    public static SolitaireApplication getApplication() {
        return mApp;
    }

    public static String getRound(int round) {
        // Only rounds 1, 2 and 3 have a label; any other number gives null, and every round-based
        // track method returns without sending when it gets that null.
        return round == 1 ? "round_1" : round == 2 ? "round_2" : round == 3 ? "round_3" : null;
    }

    public static String getLoseAiLabel(boolean aiFinished) {
        return aiFinished ? "lose_ai_finished" : "lose_ai_not_finished";
    }

    public static void onUserSignIn(User user) {
        // Users without an id send nothing; the user itself must be non-null, because getUserId is
        // called on it before any check.
        if (TextUtils.isEmpty(user.getUserId())) {
            return;
        }
        send("UX", "User Sign In");
    }

    public static void track(EventDefinitions.Category category, String action, String label, Integer value) {
        // A null category is skipped here, before send, so the enum name is always available; the
        // value may be null and is logged as 0.
        if (category == null) {
            return;
        }
        send(category.name(), action, label, value, null);
    }

    /*
     Send an event to Twiggy and log it to Crashlytics.
     */

    private static void send(String category, String action, String label, Integer value, String screenName) {
        // Adds no custom variables, so the event reaches Twiggy with only category, action, label
        // and value.
        send(category, action, label, value, screenName, null);
    }

    private static void send(String category, String action, String label) {
        // Three-argument form: the value defaults to 0, not null.
        send(category, action, label, 0);
    }

    private static void send(String category, String action, String label, Integer value, String screenName, Map<String, String> variables) {
        // Forwarding to Twiggy is on by default; only callers that use the seven-argument form
        // directly can switch it off.
        send(category, action, label, value, screenName, variables, true);
    }

    private static void send(String category, String action, String label, Integer value) {
        // No screen name and no variables; the screen name is not read further down the chain
        // anyway.
        send(category, action, label, value, null);
    }

    private static void send(String category, String action) {
        // Category and action only; label null, value 0, so the log line reads like
        // "statistics.view v = 0".
        send(category, action, null, 0);
    }

    private static void trackEvent(Map<String, String> params) {
    }

    /**
     * The final step for every event. It decides whether Twiggy gets the event, then always logs
     * it. A null category throws inside the try on the contains call, so such an event is neither
     * sent nor logged, only printed.
     */
    private static void send(String category, String action, String label, Integer value, String screenName, Map<String, String> variables, boolean sendToTwiggy) {
        try {
            boolean toSwrve = true;
            // The match is a substring test, not equality. For example, "ai_estimate_fail" and a
            // built name such as "ai_estimate_7" both contain "ai_estimate", so every AI-estimate
            // event stays out of Twiggy.
            for (EventDefinitions.CategoryAiEstimate aiEstimateCategory : EventDefinitions.CategoryAiEstimate.values()) {
                if (category.contains(aiEstimateCategory.name())) {
                    toSwrve = false;
                    break;
                }
            }
            // App start events are kept out of Twiggy as well; they end up only in the Crashlytics
            // log.
            if (EventDefinitions.Category.app_start.name().equals(category)) {
                toSwrve = false;
            }

            // Both conditions must hold: a category that passes the filters is still held back
            // when the caller passed sendToTwiggy false, as the tutorial, nav and enum-based
            // xpromo events do.
            if (toSwrve && sendToTwiggy) {
                TwiggyHelper.TrackGameActionEvent(category, action, label, value, variables);
            }

        // Log event in crashlitics
        int eventLoggableValue = value != null ? value : 0;
            // A null value is logged as 0, so the tournament start and end events, which pass no
            // value, read "v = 0" here while Twiggy receives null.
            FirebaseCrashlytics.getInstance().log(getLog(category, action, label, eventLoggableValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // generate a string containing category, action, label and value of an event
    private static String getLog(String category, String action, String label, int value) {
        // Empty or null category collapses the whole line to "no_category"; action and label are
        // dropped too.
        if (TextUtils.isEmpty(category)) {
            return "no_category";
        }

        // Joins the non-empty parts with dots, e.g. "magic", "in", "purchase", 5 gives
        // "magic.in.purchase v = 5"; a missing action or label is skipped without leaving an empty
        // dot segment.
        StringBuilder logLine = new StringBuilder();

        logLine.append(category);

        if (!TextUtils.isEmpty(action)) {
            logLine.append(".").append(action);
        }

        if (!TextUtils.isEmpty(label)) {
            logLine.append(".").append(label);
        }

        logLine.append(" v = ").append(value);

        return logLine.toString();
    }

    private static void setCustomVariable(int index, String value) {
    }

    public static void doTrackEccomerce(MagicStoreItem product, Receipt receipt, String currency) {
    }

    public static void doTrackEccomerce(MagicStoreItem product, Purchase googlePurchase, String currency) {
    }

    public static void doTrackPurchaseValidation(String sku, boolean success) {
        // The SKU becomes the label, and the outcome is the value: 1 for success, 0 for failure.
        send("purchase", "validation", sku, success ? 1 : 0);
    }

    public static void trackScreenView(String screenName) {
        try {
            if (TextUtils.isEmpty(screenName)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFacebookStatus(EventDefinitions.FacebookStatus status) {
        setCustomVariable(CustomDimensions.facebook.ordinal() + 1, status.name());
    }

    public static void setPayingStatus(EventDefinitions.PayingStatus status) {
        setCustomVariable(CustomDimensions.payingStatus.ordinal() + 1, status.name());
    }

    public static void setUserValidation(EventDefinitions.UserValidation status) {
        setCustomVariable(CustomDimensions.userValidation.ordinal() + 1, status.name());
    }

    public static void setUserLevel(int level) {
        setCustomVariable(CustomDimensions.userLevel.ordinal() + 1, String.format(Locale.US, "%d", level));
    }

    public static void setTourneyWins(int tourney_wins) {
        setCustomVariable(CustomDimensions.tourneyWins.ordinal() + 1, String.format(Locale.US, "%d", tourney_wins));
    }

    /*
    Magic
     */
    public static void trackMagicInClaim(final int reason, int claimed) {
        // Reason 1, 2 or 3 picks free_round_1, free_round_2 or free_round_3; any other reason,
        // including 0 or negatives, is counted as free_cooldown.
        EventDefinitions.LabelMagicIn free_claim = EventDefinitions.LabelMagicIn.free_cooldown;
        if (reason == 3) {
            free_claim = EventDefinitions.LabelMagicIn.free_round_3;
        } else if (reason == 2) {
            free_claim = EventDefinitions.LabelMagicIn.free_round_2;
        } else if (reason == 1) {
            free_claim = EventDefinitions.LabelMagicIn.free_round_1;
        }
        trackMagicInFree(free_claim, claimed);
    }

    public static void trackMagicInPurchase(int claimed) {
        // All magic gains share category "magic" and action "in"; the label tells purchase from
        // free sources and the value carries the amount.
        send(Category.magic.name(), "in", EventDefinitions.LabelMagicIn.purchase.name(), claimed);
    }

    public static void trackMagicInFree(final EventDefinitions.LabelMagicIn label, int claimed) {
        send(Category.magic.name(), "in", label.name(), claimed);
    }

    public static void trackMagicOut(final Category category, final EventDefinitions.LabelMagicOut type, final int amount) {
        send(category.name(), "out", type.name(), amount);
    }

    public static void trackMagicOut(final Category category, int reason, final int amount, final int cityId) {
        // Only reasons 1 to 3 are reported, because the reason is used as a one-based index into
        // LabelMagicOut.
        if (reason < 1 || reason > 3) {
            return;
        }

        Map<String, String> variables = new Hashtable<>();
        // City ids of zero or below mean no city, so no "message" variable is added; e.g. city 12
        // adds "city_12".
        if (cityId > 0) {
            variables.put("message", "city_" + cityId);
        }

        // Reason 2 picks the second LabelMagicOut constant, so this mapping depends on the enum's
        // declaration order.
        EventDefinitions.LabelMagicOut type = EventDefinitions.LabelMagicOut.values()[reason - 1];
        send(category.name(), "out", type.name(), amount, null, variables);
    }

    public static void trackMagicOut(final Category category, int reason, final int amount) {
        trackMagicOut(category, reason, amount, 0);
    }

    public static void trackMagicUsed(int round, int aiLevel, int price) {
        String label = getRound(round);
        if (label == null) {
            return;
        }
        // The round is the category here, e.g. round 2 with AI level 4 and price 30 sends
        // "round_2", "magic_used", "ai_4", 30.
        send(label, "magic_used", getAiLabel(aiLevel), price);
    }

    public static void trackAiStuck(int round, int aiLevel, int stuckSeconds) {
        String label = getRound(round);
        if (label == null) {
            return;
        }
        send(label, "stuck", getAiLabel(aiLevel), stuckSeconds);
    }

    public static void trackBaseClick(Category category, ActionButton action, View view) {
        trackBaseClick(category, action, view, 0);
    }

    public static void trackBaseClick(Category category, ActionButton action, View view, int value) {
        // Views that are not BaseView instances are only logged as errors and send nothing.
        if (!(view instanceof BaseView)) {
            Logger.e("attempting to track a view that does not implement Base !");
            return;
        }

        String catVal = category.name();
        String actionVal = action.name();

        // Only the buy action carries the value in its name, e.g. value 3 gives action "buy_3";
        // other actions keep their plain enum name.
        if (action == ActionButton.buy) {
            actionVal = String.format(Locale.US, "%s_%s", action.name(), String.valueOf(value));
        }

        // The label records the button colour, orange or default_color, as reported by GuiConfig
        // for this view.
        boolean orangeButton = GuiConfig.hasOrangeBackground(view);
        ButtonColor color = ButtonColor.default_color;
        if (orangeButton) {
            color = ButtonColor.orange;
        }
        String labelVal = color.name();

        Logger.d("cat " + catVal + " act " + actionVal + " orange " + orangeButton + " v " + value);
        send(catVal, actionVal, labelVal, value);
    }

    public static void trackButtonClick(Category category, String label) {
        // The Action.click name is sent as the category and the given category's name as the
        // action, with value 0.
        send(EventDefinitions.Action.click.name(), category.name(), label, 0);
    }

    public static String getAiLabel(int level) {
        // Level 5 gives "ai_5"; negative levels pass through, e.g. "ai_-1".
        return "ai_" + String.valueOf(level);
    }

    public static void trackMagicBought(String store, MagicStoreItem item, boolean purchased, boolean isPayer) {
        // Returns silently until init has set the application.
        if (getApplication() == null) {
            return;
        }
        // Purchased picks bought, otherwise buy; the label splits payers from non-payers and the
        // value is the item quantity. The store name goes into the screen-name slot.
        send(Category.magic.name(), (purchased ? ActionBuy.bought : ActionBuy.buy).name(),
                isPayer ? "user_payer" : "user_nonpayer", item.getQuantity(), store);
    }

    public static void trackAppStart(final Context context) {
        PlatformUtils.PlatformInfo info = PlatformUtils.getPlatformInfo(context);
        // The Android version string is used as both action and label, and the app_start category
        // keeps the event out of Twiggy.
        send(Category.app_start.name(), info.getAndroidVersion(), info.getAndroidVersion());
    }

    public static void trackVersionUpdate(final LabelNagging label) {
        send(Category.version.name(), Action.update.name(), label.name());
    }

    public static void trackGame(final ActionGame action, int round) {
        String label = getRound(round);
        if (label == null) {
            return;
        }
        // Uses the three-argument send, so the label is null and the value is 0.
        send(label, action.name(), null);
    }

    public static void trackFtueGame(final ActionGame action, int round) {
        String label = getRound(round);
        if (label == null) {
            return;
        }
        // FTUE events keep the round as category, use ftue as the action, and move the game action
        // into the label.
        send(label, ActionGame.ftue.name(), action.name());
    }

    public static void trackGameOrientation(final LabelOrientation action, int round) {
        // The round only gates the event; rounds outside 1 to 3 send nothing, but the category
        // sent is always "game".
        String label = getRound(round);
        if (label == null) {
            return;
        }
        send(Category.game.name(), ActionGame.start_orientation.name(), action.name());
    }

    public static void trackTournament(final ActionTournament action, LabelTournament label) {
        send(Category.tournament.name(), action.name(), label.name());
    }

    public static void trackMagicStore(int round, final ActionStore action, LabelStore store, int quantity) {
        String label = getRound(round);
        // Rounds 1 to 3 report under the round label; any other round falls back to the cooldown
        // category.
        if (label != null) {
            send(label, action.name(), store.name(), quantity);
        } else {
            trackMagicStore(action, store, quantity);
        }
    }

    public static void trackMagicStore(final ActionStore action, LabelStore store, int quantity) {
        send(Category.cooldown.name(), action.name(), store.name(), quantity);
    }

    public static void trackMagicStore(final ActionBuy action, String sku) {
        send(Category.store.name(), action.name(), sku);
    }

    public static void trackNotification(final ActionNotification action, LabelNotification label) {
        send(Category.notification.name(), action.name(), label.name());
    }

    public static void trackFacebook(final ActionFacebook action, LabelFacebook label, int amount) {
        // The label is optional here; a null label goes through as null and is omitted from the
        // log line.
        send(Category.facebook.name(), action.name(), label != null ? label.name() : null, amount);
    }

    public static void trackTutorial(final ActionTutorial action, int index, int qty, boolean finished) {
        Enum<?> label = LabelTutorial.page_1;
        // Indices at or past the number of LabelTutorial constants fall back to page_1 whatever
        // the finished flag. The index must not be negative, and when finished it must also be
        // valid for LabelTutorialFinish.
        if (index < LabelTutorial.values().length) {
            label = finished ? LabelTutorialFinish.values()[index] : LabelTutorial.values()[index];
        }
        // Tutorial events are logged to Crashlytics only; forwarding to Twiggy is switched off.
        send(Category.tutorial.name(), action.name(), label.name(), qty, null, null, false);
    }

    public static void trackAd(final ActionAd action, String provider, String type) {
        // Hashtable rejects null values, so a null provider or type throws here, outside the try
        // in send, and the exception reaches the caller.
        Map<String, String> variables = new Hashtable<>();
        variables.put("adtype", type);
        variables.put("provider", provider);
        send(Category.ad.name(), action.name(), provider, 0, null, variables);
    }

    public static void trackOrientation(final ActionOrientation action, boolean portrait) {
        // Portrait maps to the portrait label and anything else to landscape.
        EventDefinitions.LabelOrientation label = portrait ? EventDefinitions.LabelOrientation.portrait : EventDefinitions.LabelOrientation.landscape;
        send(Category.orientation.name(), action.name(), label.name());
    }

    public static void trackShareEndGame(int round, final ActionShare action, LabelShare label) {
        String category = getRound(round);
        // Shares from rounds outside 1 to 3 are dropped without a fallback, unlike the cooldown
        // path below.
        if (category != null) {
            trackShare(category, action, label);
        }
    }

    public static void trackShareCooldown(final ActionShare action, LabelShare label) {
        trackShare(Category.cooldown.name(), action, label);
    }

    private static void trackShare(String category, final ActionShare action, LabelShare label) {
        send(category, action.name(), label.name());
    }

    public static void trackParse(final ActionSync action, int status) {
        // The status code is sent as the value under the fixed label "games"; trackApiCall does
        // the same under the api category.
        send(Category.parse.name(), action.name(), LabelSync.games.name(), status);
    }

    public static void trackApiCall(final ActionSync action, int status) {
        send(Category.api.name(), action.name(), LabelSync.games.name(), status);
    }

    public static void trackAppUpdateSessions(String action, int number) {
        send(Category.update.name(), action, LabelUpdate.sessions.name(), number);
    }

    public static void trackAppUpdateTotalViewsWifi(String action, int number) {
        send(Category.update.name(), action, LabelUpdate.views_total_wifi.name(), number);
    }

    public static void trackAppUpdateTotalViewsNonWifi(String action, int number) {
        send(Category.update.name(), action, LabelUpdate.views_total_non_wifi.name(), number);
    }

    public static void trackUpdateViewsWifi(String action, int number) {
        send(Category.update.name(), action, LabelUpdate.views_day_wifi.name(), number);
    }

    public static void trackUpdateViewsNonWifi(String action, int number) {
        send(Category.update.name(), action, LabelUpdate.views_day_non_wifi.name(), number);
    }

    public static void trackFeedback(final ActionFeedback action, LabelFeedback reason) {
        send(Category.email.name(), action.name(), reason == null ? null : reason.name());
    }

    public static void trackRate(final ActionFeedback action, LabelFeedback label) {
        send(Category.rate.name(), action.name(), label == null ? null : label.name());
    }

    public static void trackDebugDB(int from, int to) {
        // The action joins the enum parts and both numbers, e.g. 3 and 4 give
        // "upgrade_from_3_to_4" when the enums print their names.
        trackDebug(ActionDebug.upgrade.name() + ActionDebug._from_ + String.valueOf(from) + ActionDebug._to_ + String.valueOf(to),
                LabelDebug.opponents_db.name());
    }

    public static void trackDebug(String category, String reason) {
        send(Category.debug.name(), category, reason);
    }

    public static void trackSwrveAttribute(String category, String reason) {
        send(Category.swrve_attribute.name(), category, reason);
    }

    public static void trackXPromo(String location, final ActionXPromo action, IAdProvider.AdUnitType type) {
        LabelXPromo label = LabelXPromo.round_1;
        // The cooldown check comes first, so a cooldown unit type wins over the round checks; unit
        // types that match none of these branches keep the round_1 default.
        if (type.inCooldown()) {
            label = LabelXPromo.cooldown;
        } else if (type == IAdProvider.AdUnitType.InGameRound1) {
            label = LabelXPromo.round_1;
        } else if (type == IAdProvider.AdUnitType.InGameRound2) {
            label = LabelXPromo.round_2;
        } else if (type == IAdProvider.AdUnitType.InGameRound3) {
            label = LabelXPromo.round_3;
        }

        Map<String, String> variables = new Hashtable<>();
        variables.put("provider", "xpromo");
        // Sent with provider "xpromo" under the ad category, but with forwarding switched off, so
        // only Crashlytics sees it.
        send(Category.ad.name(), action.name(), label.name(), 0, null, variables, false);
    }

    public static void trackXPromo(String location, final ActionXPromo action, String sku) {
        // The location is joined into the category, e.g. location "menu" gives "xpromo_menu".
        send(Category.xpromo.name() + "_" + location, action.name(), sku);
    }

    public static void trackXPromoCohort(String cohort) {
        send(Category.xpromo.name() + "_" + cohort, ActionXPromo.cohort_select.name());
    }

    public static void trackAvatarReset() {
        send(Category.avatar.name(), ActionAvatar.reset.name());
    }

    public static void trackAvatarDownload(IAvatar.Density density, int index, boolean success) {
        // High density picks package_500 and any other density package_250; index 2 then gives
        // "package_500_2".
        LabelAvatar label = density == IAvatar.Density.high ? LabelAvatar.package_500 : LabelAvatar.package_250;
        String labelString = String.format(Locale.US, "%s_%d", label.name(), index);
        send(Category.avatar.name(), ActionAvatar.download.name(), labelString, success ? 1 : 0);
    }

    public static void trackAvatarDownloadTime(long downloadTime) {
        String time = "1+";
        // Times are in milliseconds and buckets use strict greater-than, e.g. 12000 lands in
        // "10+", exactly 10000 in "5+", and anything up to 5000 in "1+".
        if (downloadTime > 30000) {
            time = "30+";
        } else if (downloadTime > 20000) {
            time = "20+";
        } else if (downloadTime > 15000) {
            time = "15+";
        } else if (downloadTime > 10000) {
            time = "10+";
        } else if (downloadTime > 5000) {
            time = "5+";
        }

        // The cast applies before the division, so the value is whole seconds, e.g. 12000 gives
        // 12; a duration beyond the int range wraps before dividing.
        send(Category.avatar.name(), ActionAvatar.download_time.name(), time, (int) downloadTime / 1000);
    }

    public static void trackLeaderboard(final LabelLeaderboard action, FacebookStatus facebookStatus) {
        send(Category.leaderboard.name(), action.name(), facebookStatus.name());
    }

    public static void trackStats(final LabelLeaderboard action) {
        send(Category.statistics.name(), action.name());
    }

    public static void trackAiEstimateStart() {
        send(CategoryAiEstimate.ai_estimate.name(), "start");
    }

    public static void trackAiEstimate(int shuffle, int level, int estimate, boolean success, int time) {
        // Failures share one category. Success builds a per-shuffle one such as "ai_estimate_7".
        // Both contain "ai_estimate", so send keeps them out of Twiggy.
        String category = CategoryAiEstimate.ai_estimate_fail.name();
        if (success) {
            category = String.format(Locale.US, "%s_%s", CategoryAiEstimate.ai_estimate.name(), String.valueOf(shuffle));
        }
        // The estimate becomes the action, e.g. "shuffle_3", the AI level the label and the time
        // the value.
        String actionLabel = String.format(Locale.US, "shuffle_%s", String.valueOf(estimate));
        send(category, actionLabel, getAiLabel(level), time);
    }

    public static void trackAiEstimateSuccess(int level, int old_level, int time) {
        String category = CategoryAiEstimate.ai_estimate_success.name();
        String actionLabel = String.format(Locale.US, "ai_old_%s", String.valueOf(old_level));
        send(category, actionLabel, getAiLabel(level), time);
    }

    public static void trackBuyIntention(boolean click, final ActionBuyIntention action, int price) {
        // Zero or negative prices send nothing.
        if (price <= 0) {
            return;
        }

        // The click flag only picks between the click and view categories; the price is sent as
        // the value.
        Category category = click ? Category.buy_intention_click : EventDefinitions.Category.buy_intention_view;
        send(category.name(), action.name(), ActionBuyIntention.getNumValue(price), price);
    }

    public static void trackBuyIntention(boolean click, Category category) {
        Category cat = click ? Category.buy_intention_click : EventDefinitions.Category.buy_intention_view;
        send(cat.name(), ActionBuyIntention.single.name(), category.name(), 1);
    }

    public static void trackBuyIntentionBought(Category category) {
        send(Category.buy_intention.name(), ActionBuyIntention.bought.name(), category.name(), 1);
    }

    public static void trackInactiveUser(int days, int tourneyWins) {
        // Days become the action, e.g. "days_3", and the win count becomes the label, e.g.
        // "tourney_wins_12".
        String label = String.format(Locale.US, "days_%d", days);
        String category = String.format(Locale.US, "tourney_wins_%d", tourneyWins);
        send(Category.inactive_user.name(), label, category);
    }

    public static void trackStartTournament(String source, int city_id) {
        // A positive city id marks a world-tour start. It switches the category to "worldtour",
        // the action to start_wt and adds the city message.
        boolean wt = city_id > 0;

        String action = wt ? "start_wt" : "start_tournament";
        String category = wt ? "worldtour" : Category.tournament.name();

        Map<String, String> variables = new Hashtable<>();
        // A missing source is reported as "menu".
        variables.put("source", source == null ? "menu" : source);
        if (wt) {
            variables.put("message", "city_" + city_id);
        }

        // No label and a null value are passed, so the details travel only in the variables and
        // the log line reads "v = 0".
        send(category, action, null, null, null, variables);
    }

    public static void trackStartGame(final int round, String source, int city_id) {
        boolean wt = city_id > 0;

        String action = wt ? "start_game_wt" : "start_game";
        String category = wt ? "worldtour" : Category.tournament.name();

        Map<String, String> variables = new Hashtable<>();
        // The step has no separator, e.g. round 2 gives "round2"; the round is not range-checked
        // here.
        variables.put("step", "round" + round);
        variables.put("source", source == null ? "menu" : source);

        if (wt) {
            variables.put("message", "city_" + city_id);
        }

        send(category, action, null, null, null, variables);
    }

    public static void trackEndTournament(boolean win, int tourneyWins, int tourneyLosses, String source, int city_id) {
        boolean wt = city_id > 0;

        String action = win ? "win" : "lose";
        // The action combines result and mode, e.g. a lost world-tour run gives "lose_wt" and a
        // won regular one "win_tournament".
        action += wt ? "_wt" : "_tournament";
        String category = wt ? "worldtour" : Category.tournament.name();

        Map<String, String> variables = new Hashtable<>();
        variables.put("source", source == null ? "menu" : source);
        variables.put("total_wins", "" + tourneyWins);
        variables.put("total_losses", "" + tourneyLosses);

        if (wt) {
            variables.put("message", "city_" + city_id);
        }

        send(category, action, null, null, null, variables);
    }

    public static void trackEndGameAi(int round, GameResultEvent.GameStatus gameStatus, boolean ai_finish,
                                      int aiLvl, long time, int tourneyWins, int tourneyLosses, String source, int city_id) {
        boolean wt = city_id > 0;

        String category = getRound(round);
        if (category == null) {
            return;
        }
        // Abandoned games and rounds outside 1 to 3 send nothing.
        if (gameStatus == GameResultEvent.GameStatus.ABBANDON) {
            return;
        }
        // WON and WON4K both count as win; every other status counts as lose.
        String label = gameStatus == GameResultEvent.GameStatus.WON || gameStatus == GameResultEvent.GameStatus.WON4K ? LabelGame.win.name() : LabelGame.lose.name();
        String aiLabel = getAiLabel(aiLvl);
        String action = label + (wt ? "_game_wt" : "_game");

        String reason = gameStatus.name();
        // The static end-game-button flag in GameFragment overrides the reported status, so a
        // player-ended game is recorded with reason "forfeit".
        if (GameFragment.playerPushedEndGameButton) {
            reason = GameResultEvent.GameStatus.FORFEIT.name();
        }
        // Lowercasing gives reasons such as "won4k" or "lost" from the enum names.
        reason = reason.toLowerCase();

        String cat = wt ? "worldtour" : Category.tournament.name();

        Map<String, String> variables = new Hashtable<>();
        variables.put("step", "round" + round);
        variables.put("source", source == null ? "menu" : source);
        variables.put("ai_finished", ai_finish ? "true" : "false");
        variables.put("reason", reason);

        if (wt) {
            variables.put("message", "city_" + city_id);
        }

        // The session time is split into h:mm:ss, e.g. 3725000 ms gives 3725 seconds, then 62
        // minutes and 5 seconds, then 1 hour and 2 minutes, so "1:02:05".
        int durationSec = (int) (time / 1000L);
        int mins = durationSec / 60;
        int secs = (durationSec % 60);
        int hours = mins / 60;
        mins = mins % 60;
        variables.put("game_session_time", "" + String.valueOf("" + hours + (mins > 9 ? ":" : ":0") + mins + (secs > 9 ? ":" : ":0") + secs));
        // Negative win or loss counts leave those variables out.
        if (tourneyWins >= 0) {
            variables.put("total_wins", "" + tourneyWins);
        }
        if (tourneyLosses >= 0) {
            variables.put("total_losses", "" + tourneyLosses);
        }

        // The category is the mode (tournament or worldtour), not the round; the round travels in
        // the "step" variable and the value is the duration in seconds.
        send(cat, action, aiLabel, durationSec, null, variables);
    }

    public static void trackGame(GameResultEvent gameResult) {
        trackGame(gameResult, false);
    }

    public static void trackGame(GameResultEvent gameResult, boolean isFailedTrackingResetEvent) {
        // Null results and rounds outside 1 to 3 send nothing. The status must be non-null,
        // because the switch below throws on null.
        if (gameResult == null) {
            return;
        }
        GameResultEvent.GameStatus gameStatus = gameResult.getGameStatus();

        String category = getRound(gameResult.getRound());
        if (category == null) {
            return;
        }

        // Milliseconds are truncated to whole seconds, e.g. 4999 ms gives 4.
        int elapsedSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(gameResult.getTime());

        // The base action is draw for a failed-tracking reset, else first_tourney_game for a first
        // tourney, else end_game; abandon and forfeit below override any of these.
        String action = isFailedTrackingResetEvent ? EventDefinitions.ActionGame.draw.name() :
                gameResult.isFirstTourney() ? EventDefinitions.ActionGame.first_tourney_game.name()
                : EventDefinitions.ActionGame.end_game.name();

        if (gameStatus == GameResultEvent.GameStatus.ABBANDON) {
            action = ActionGame.abandon.name();
        } else if (gameStatus == GameResultEvent.GameStatus.FORFEIT) {
            // A forfeit during FTUE sends an extra ftue/forfeit event under the same round before
            // the main event.
            if (gameResult.isFtue()) {
                send(category, ActionGame.ftue.name(), ActionGame.forfeit.name());
            }
            action = ActionGame.forfeit.name();
        }

        String label = null;
        // Only WON, WON4K and LOST get a label; FORFEIT, ABBANDON and any other status leave it
        // null.
        switch (gameStatus) {
            case WON:
                label = LabelGame.win.name();
                break;
            case WON4K:
                label = "win_4k";
                break;
            case LOST:
                label = LabelGame.lose.name();
                break;
        }
        // World-tour results replace the plain labels with wt_ versions, e.g. WON4K becomes
        // "wt_win_4k".
        if (gameResult.isWorldTour()) {
            switch (gameStatus) {
                case WON:
                    label = "wt_win";
                    break;
                case WON4K:
                    label = "wt_win_4k";
                    break;
                case LOST:
                    label = "wt_lose";
                    break;
                case FORFEIT:
                case ABBANDON:
                    break;
            }
        }
        send(category, action, label, elapsedSeconds);
    }

    public static void trackEndGameConnectivity(Context context) {
        if (context == null) {
            return;
        }
        String connectivity = ActionConnectivity.none.name();
        // Wifi is checked first, so a device with both wifi and data reports wifi; neither gives
        // none.
        if (ConnectivityUtils.hasWifiConnection(context)) {
            connectivity = ActionConnectivity.wifi.name();
        } else if (ConnectivityUtils.hasDataConnection(context)) {
            connectivity = ActionConnectivity.data.name();
        }

        send(Category.connectivity.name(), ActionGame.end_game.name(), connectivity);
    }

    public static void trackShuffle(Shuffle shuffle, int magicUsed) {
        if (shuffle == null) {
            return;
        }
        String category = Category.shuffles.name();
        // The action marks 4K games, the label carries the magic count, e.g. "magic_used_2", and
        // the value is the shuffle number.
        String is4kGame = shuffle.is4K() ? "4k" : "no4k";

        send(category, is4kGame, String.format(Locale.US, "magic_used_%d", magicUsed), shuffle.getShuffle());
    }

    public static void trackShuffleFile(final String shuffle) {
        if (TextUtils.isEmpty(shuffle)) {
            return;
        }
        String category = Category.shuffles.name();
        // File-based shuffles use the fixed action "file", with the shuffle string as the label.
        String is4kGame = "file";
        send(category, is4kGame, shuffle);
    }

    public static void trackAiStuckDelayed(int round, int aiLevel, int stuckTime) {
        String category = getRound(round);
        if (category == null) {
            return;
        }
        send(category, "stuck_delayed", getAiLabel(aiLevel), stuckTime);

    }

    public static void trackVideoAdStartInFlow(boolean videoAvailable) {
        // Both flow events use action "end_flow"; this one puts availability in the label and,
        // through the three-argument send, a value of 0.
        send(Category.video_ad.name(), "end_flow", videoAvailable ? "available" : "no_fill");

    }

    public static void trackVideoAdEndInFlow(boolean videoShown, String provider) {
        send(Category.video_ad.name(), "end_flow", provider, videoShown ? 1 : 0);
    }

    public static void trackChurningView(String action) {
        send(Category.churning.name(), ActionChurning.view.name(), action, 1);
    }

    public static void trackChurningPurchase(int price, String action) {
        // Negative prices send nothing; a price of 0 is still reported.
        if (price < 0) {
            return;
        }
        send(Category.churning.name(), ActionChurning.purchase.name(), action, price);
    }

    public static void trackNav(NavDef.Event flow) {
        trackNav(flow, null);
    }

    public static void trackNav(NavDef.Event flow, Node screen) {
        if (flow == null) {
            return;
        }

        // Flows that have a fragment class are reported as screens and the others as events.
        String type = flow.getFragmentClass() != null ? "screen" : "event";
        if (screen != null && !TextUtils.isEmpty(screen.getName())) {
            // The screen name, when present, is appended to the label, e.g. "FLOW in Home"; nav
            // events go to Crashlytics only.
            send(Category.nav.name(), type, flow.name() + " in " + screen.getName(), 0, null, null, false);
        } else {
            send(Category.nav.name(), type, flow.name(), 0, null, null, false);
        }
    }

    public static void trackTrouneyWins(EventDefinitions.PayingStatus payingStatus, int batch, int tourneyWins) {
        String category = Category.engagement_np.name();
        // Dolphin maps to engagement_d and payer to engagement_p; every other status, null
        // included, falls to engagement_np.
        if (EventDefinitions.PayingStatus.dolphin.equals(payingStatus)) {
            category = Category.engagement_d.name();
        } else if (EventDefinitions.PayingStatus.payer.equals(payingStatus)) {
            category = Category.engagement_p.name();
        }
        trackTourneyWins(category, batch, tourneyWins);
    }

    private static void trackTourneyWins(String category, int batch, int tourneyWins) {
        // Example: batch 4 with 10 wins sends action "batch_4" and label "tourney_wins_10".
        String action = String.format(Locale.US, "batch_%d", batch);
        String label = String.format(Locale.US, "tourney_wins_%d", tourneyWins);
        send(category, action, label);
    }
}
