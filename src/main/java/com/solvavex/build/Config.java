/*
 * Holds the app's feature flags in one static map keyed by feature name, filled with defaults when
 * the class loads and open to replacement later. The static initializer registers every default
 * through addFeature, then applies build-flavor overrides; onConfig merges features supplied at
 * runtime and announces them on the global event bus with a ConfigChangeEvent. Callers query flags
 * through the enabled, available and getFeature overloads, where each FeatureDef variant forwards
 * to the String variant using def.get() as the key, and unknown names read as false or null. The
 * tablet helpers combine a flag with screen checks from Utils.
 */
package com.solvavex.build;

import android.content.Context;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.events.ConfigChangeEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvevik.android.utils.Logger;

/**
 * Main configuration class This class specifies production configuration and
 * overriders for different build types.
 * 
 */
public class Config {
	/**
	 * Compile-time constant kept outside sfMap, so code guarded by it is fixed at build time and
	 * cannot be switched by set or onConfig.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Plain constants rather than map entries, so runtime config updates never change them.
	 */
	public static final boolean ENABLE_LDB = true;
	public static final boolean ENABLE_INVITE = true;
	/** Strictly unique key. good to describe feature in user defined way. **/
	public static final Map<String, Feature> sfMap = new HashMap<String, Feature>();
	static {
		// Defaults are registered in order, and addFeature overwrites by name, so a later entry
		// for the same FeatureDef wins; the flavor override at the end of this block relies on
		// that.
		addFeature(new Feature(FeatureDef.FT_OFFER_UPSELL, true));
		addFeature(new Feature(FeatureDef.FT_OFFER_ZERO_M, true));
		// This constructor form takes an extra int between the definition and the enabled state;
		// the value is passed through to Feature without interpretation here.
		addFeature(new Feature(FeatureDef.FT_ADWORDS_TRACKING, 16, true));
		addFeature(new Feature(FeatureDef.FT_FB_OG_STORY, false));
		addFeature(new Feature(FeatureDef.FT_FB_OG_STORY_EXPLICIT_FLOW, false));
		addFeature(new Feature(FeatureDef.FT_FB_OG_STORY_IMPLICIT_FLOW, false));
		addFeature(new Feature(FeatureDef.FT_OG_STORY_INVITE, false));
		addFeature(new Feature(FeatureDef.FT_OG_STORY_INVITE_REWARD, false));
		addFeature(new Feature(FeatureDef.FT_OG_STORY_LEADERBOARD_WIN, false));
		addFeature(new Feature(FeatureDef.FT_OG_STORY_LEADERBOARD_LOSE, false));
		addFeature(new Feature(FeatureDef.FT_OG_STORY_TOURNEY_WIN, false));
		addFeature(new Feature(FeatureDef.FT_OG_STORY_TOURNEY_LOSE, false));
		addFeature(new Feature(FeatureDef.FT_PARSE, false));
		addFeature(new Feature(FeatureDef.FT_PARSE_SEND_ON_TW, true));
		addFeature(new Feature(FeatureDef.FT_STATISTICS, true));
		addFeature(new Feature(FeatureDef.FT_STATISTICS_LOCAL_STATS, true));
		addFeature(new Feature(FeatureDef.FT_LEADERBOAR_API, true));
		addFeature(new Feature(FeatureDef.FT_LEADERBOARD_WEEK_PRE_RESET_NOTIFICATIONS, false));
		addFeature(new Feature(FeatureDef.FT_LEADERBOARD_WEEK_RESET_NOTIFICATION, true));
		addFeature(new Feature(FeatureDef.FT_LEADERBOARD_REWARD, true));
		addFeature(new Feature(FeatureDef.FT_LEADERBOARD_LOCAL_WINS, true));
		addFeature(new Feature(FeatureDef.FT_LEADERBOARD_WEEK_RESET, true));
		addFeature(new Feature(FeatureDef.FT_LEADERBOARD_REDUCED_DETAIL, true));
		addFeature(new Feature(FeatureDef.FT_FREE_MAGIC_DISPERSED, true));
		addFeature(new Feature(FeatureDef.FT_SALE_CHECK_RESOURCE, true));
		addFeature(new Feature(FeatureDef.FT_SALE_CLEAN_UP, true));
		addFeature(new Feature(FeatureDef.FT_IRON_SOURCE, true));
		addFeature(new Feature(FeatureDef.FT_UI_TABLET, true));
		addFeature(new Feature(FeatureDef.FT_ORIENTATION_CHANGE, false));
		addFeature(new Feature(FeatureDef.FT_ORIENTATION_CHANGE_OVERRIDE, true));
		addFeature(new Feature(FeatureDef.FT_CARDS_PACK_TABLET, false));
		addFeature(new Feature(FeatureDef.FT_STORE_AI_PAUSE_SIMULATION, false));
		addFeature(new Feature(FeatureDef.FT_EVO_DRAWER, false));
		addFeature(new Feature(FeatureDef.FT_AI_PLAY_TIME_BOOST, true));
		addFeature(new Feature(FeatureDef.FT_GAME_RUNNING_IN_BACKGROUND, true));

		addFeature(new Feature(FeatureDef.FT_NAGGING_STORE_CHECK, false));
		addFeature(new Feature(FeatureDef.FT_NAGGING_CDN_CONTROL, true));
		addFeature(new Feature(FeatureDef.FT_NAGGING_DISPLAY_ENDGAME, false));
		addFeature(new Feature(FeatureDef.FT_SOUNDS, true));
		addFeature(new Feature(FeatureDef.FT_SWRVE, false));

		addFeature(new Feature(FeatureDef.FT_RY_ANALYTICS, true));
		addFeature(new Feature(FeatureDef.FT_TUNE, false));
		addFeature(new Feature(FeatureDef.FT_NEWRELIC, false));
		addFeature(new Feature(FeatureDef.FT_CDN_CONTROL, true));
		addFeature(new Feature(FeatureDef.FT_CDN_AVATAR_ONTHEFLY, true));
		addFeature(new Feature(FeatureDef.FT_UPDATE_BLOCK, false));
		addFeature(new Feature(FeatureDef.FT_CDN_AVATAR_EXCLUSIVE, false));
		addFeature(new Feature(FeatureDef.FT_THEME_MANAGER, false));
		addFeature(new Feature(FeatureDef.FT_THEME_HALLOWEEN, false));

		// S3A
		addFeature(new Feature(FeatureDef.FT_XPROMO_S3A_COHORT, false)
				.set(FeatureProperty.start, 1417996800L)// 8 december 2014 00
														// 00 00 GMT
				.set(FeatureProperty.end, 1451520000L)// 31 december 2015
				.set(FeatureProperty.payingStatus,
						EventDefinitions.PayingStatus.non_payer.name())
				.set(FeatureProperty.minTimeSpent, 7 * 24 * 60 * 60L)); // 7 days

		// Built like the cohort entry but with a later start and an added maxVersion string;
		// 7*24*60*60L multiplies out to 604800, and the L suffix makes the last step a long
		// multiplication so the property holds a Long.
		addFeature(new Feature(FeatureDef.FT_XPROMO_S3A_NON_PAYERS, false)
				.set(FeatureProperty.start, 1418601600L)// 15 december 2014 00
														// 00 00 GMT
				.set(FeatureProperty.end, 1451520000L)// 31 december 2015
				.set(FeatureProperty.payingStatus,
						EventDefinitions.PayingStatus.non_payer.name())
				.set(FeatureProperty.minTimeSpent, 7 * 24 * 60 * 60L)// 7 days
				.set(FeatureProperty.maxVersion, "1.0.21"));

		// Differs from the non-payer entry only in its start value and a payingStatus of payer,
		// stored as the enum constant's name() string rather than the enum itself.
		addFeature(new Feature(FeatureDef.FT_XPROMO_S3A_PAYERS, false)
				.set(FeatureProperty.start, 1419811200L)// 29 december 2014 00
														// 00 00 GMT
				.set(FeatureProperty.end, 1451520000L)// 31 december 2015
				.set(FeatureProperty.payingStatus, EventDefinitions.PayingStatus.payer.name())
				.set(FeatureProperty.minTimeSpent, 7 * 24 * 60 * 60L)// 7 days
				.set(FeatureProperty.maxVersion, "1.0.21"));
		addFeature(new Feature(FeatureDef.FT_XPROMO_S3A_COHORT_SELECT_DAU, false));

		addFeature(new Feature(FeatureDef.FT_GROWMOBILE, false));

		// Stats features
		addFeature(new Feature(FeatureDef.FT_STATS_LOCAL, true));
		addFeature(new Feature(FeatureDef.FT_STATS_SEND_TOURNEY_WIN, false));
		addFeature(new Feature(FeatureDef.FT_STATS_SEND_WIN, false));
		addFeature(new Feature(FeatureDef.FT_STATS_SEND_ANY, true));
		addFeature(new Feature(FeatureDef.FT_STATS_SEND_RESULTS_ONLY_ON_TOURNEY_END, false));
		addFeature(new Feature(FeatureDef.FT_STATS_SEND_EMPTY_ON_FB_LOGIN, true));

		// GUI and Animation features
		addFeature(new Feature(FeatureDef.FT_ANIM_TOURNEY_TREE, true));
		addFeature(new Feature(FeatureDef.FT_GUI_TOURNEY_TREE_FLAG, true));
		addFeature(new Feature(FeatureDef.FT_ANIM_FOUNDATION_SLOW, false));
		// As with the other int-taking entries, 35 is handed to Feature as is; nothing in this
		// class reads it.
		addFeature(new Feature(FeatureDef.FT_ANIM_CARD_SPEED_DYNAMIC, 35, true));
		addFeature(new Feature(FeatureDef.FT_GUI_PENDING_FRAGMENT_DURING_PAUSED, false));
		addFeature(new Feature(FeatureDef.FT_GUI_WIN_SHARE_ROUND_CORNERS, false));
		addFeature(new Feature(FeatureDef.FT_GUI_WIN_SHARE_HEADER, true));

		// Other features
		addFeature(new Feature(FeatureDef.FT_FEEDBACK_FLOW, true));
		addFeature(new Feature(FeatureDef.FT_AI_INITIAL_ESTIMATION, true));
		addFeature(new Feature(FeatureDef.FT_TEST_SELECTION, false));
		addFeature(new Feature(FeatureDef.FT_COOLDOWN_ON_PROCESS_KILL, false));
		addFeature(new Feature(FeatureDef.FT_FTUE_TOURNEY_WIN_BASED, false));
		addFeature(new Feature(FeatureDef.FT_FTUE_GAME_WIN_BASED, true));
		addFeature(new Feature(FeatureDef.FT_GCM, false));

		addFeature(new Feature(FeatureDef.FT_ID_USE_GOOGLE_ADVERTISING, true));

		addFeature(new Feature(FeatureDef.FT_NOTIFICATION_SEVEN_DAYS, true));
		addFeature(new Feature(FeatureDef.FT_NOTIFICATION_INACTIVE_USER, false));
		addFeature(new Feature(FeatureDef.FT_NOTIFICATION_SALE, false));

		addFeature(new Feature(FeatureDef.FT_INVITE_FRIENDS, true));
		addFeature(new Feature(FeatureDef.FT_INVITE_FRIENDS_REWARD, true));
		addFeature(new Feature(FeatureDef.FT_INVITE_FRIENDS_COOLDOWN_ON_INVITE, true));

		addFeature(new Feature(FeatureDef.FT_SYNC_COUNTRY_ID, true));

		addFeature(new Feature(FeatureDef.FT_NAVIGATION_SHARE_SCREEN, true));
		addFeature(new Feature(FeatureDef.FT_NAVIGATION_INVITE_ON_WIN, true));
		addFeature(new Feature(FeatureDef.FT_NAVIGATION_INVITE_ON_LOSE, true));
		addFeature(new Feature(FeatureDef.FT_ECHO_TOURNEY_WINS, false));

		addFeature(new Feature(FeatureDef.FT_BANNER_ADS_AVAILABLE_DURING_NP_SALE, false));
		addFeature(new Feature(FeatureDef.FT_STORE_BUY_INTENTION, false));
		addFeature(new Feature(FeatureDef.FT_FACEBOOK_APP_EVENTS, true));
		addFeature(new Feature(FeatureDef.FT_FACEBOOK_DATA_SYNC_UPLOAD, false));
		addFeature(new Feature(FeatureDef.FT_FACEBOOK_DATA_SYNC_DOWNLOAD, false));
		addFeature(new Feature(FeatureDef.FT_SHUFFLE_FROM_FILE, false));
		addFeature(new Feature(FeatureDef.FT_INTERSTITIAL_ADS_AVAILABLE_FOR_PAYERS, true));
		addFeature(new Feature(FeatureDef.FT_FACEBOOK_APP_INVITE_BETA, false));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR, true));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR_FACEBOOK_LOGIN_MANDATORY, true));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR_AUTO_LOGIN, true));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR_LOCAL_SLICES, false));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR_LOCALE_EN_ONLY, true));
		addFeature(new Feature(FeatureDef.FT_BTN_CLOSE_COOLDOWN, true));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR_GENERATED_OPPONENT, true));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR_PLAYED_BEFORE, false));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR_COMING_SOON, false));
		addFeature(new Feature(FeatureDef.FT_WORLD_TOUR_COUNTRY_STARS, false));
		addFeature(new Feature(FeatureDef.FT_ENABLE_NATIVE_SALE_BUTTON, false));
		addFeature(new Feature(FeatureDef.FT_ENABLE_DOLPHIN_SALE_PACKAGE, false));
		addFeature(new Feature(FeatureDef.FT_ENABLE_CHURNING_OFFER, true));
		
		addFeature(new Feature(FeatureDef.FT_ENABLE_NATIVE_FEEDBACK_MODAL, false));

		addFeature(new Feature(FeatureDef.FT_ADS_BETWEEN_ROUNDS, true));
		addFeature(new Feature(FeatureDef.FT_XPROMO_BETWEEN_ROUNDS, true));
		addFeature(new Feature(FeatureDef.FT_XPROMO_ALWAYS, false));

		addFeature(new Feature(FeatureDef.FT_DECK_COLLECTION, true));
		// Debug feature flags
		addFeature(new Feature(FeatureDef.FT_QA_SETTINGS, false));
		// Both debug flags default to off, but like any entry they can still be enabled later
		// through set or onConfig.
		addFeature(new Feature(FeatureDef.FT_DEBUG_TOOLS, false));

		// Runs last in the static block so the flavor overrides replace the defaults above; a
		// default added after this call would overwrite the override instead.
		if (ReleaseConfig.isAmazon()) {
			addFeature_AMAZON();// put ABOVE this line all features to be
								// overriden for amazon
		}

	}

	/**
	 * Re-adds FT_DECK_COLLECTION as disabled; because addFeature puts by name, the earlier true
	 * default at the end of the list is replaced, so enabled(FeatureDef.FT_DECK_COLLECTION) then
	 * returns false on that flavor.
	 */
	private static void addFeature_AMAZON() {
		// Please add all desired configs here
		addFeature(new Feature(FeatureDef.FT_DECK_COLLECTION, false));

	}

	/**
	 * get all keys present in Config
	 * 
	 * @return set of all feature flags
	 */
	public static Set<String> getKeys() {
		// Returns the HashMap's live key view, so features added later appear in it and removing a
		// key through it removes that feature from sfMap.
		return sfMap.keySet();
	}

	/**
	 * add feature to feature list, replacing any feature with the same name
	 * 
	 * @param f
	 *            feature to add
	 */
	public static void addFeature(Feature f) {
		// The key comes from the feature itself, so two Feature objects with the same name cannot
		// coexist; the replaced one is dropped silently.
		sfMap.put(f.getName(), f);
	}

	/**
	 * update value of existing feature
	 * 
	 * @param name
	 *            feature name
	 * @param value
	 *            new enabled state
	 */
	public static void set(String name, boolean value) {
		// Unknown names are ignored: no entry is created and nothing is logged, so only addFeature
		// or onConfig can add features. Unlike onConfig, no ConfigChangeEvent is posted.
		if (sfMap.containsKey(name)) {
			Logger.d("set feature " + name + " " + value);
			// Mutates the stored Feature in place, so any caller holding it from getFeature sees
			// the new state.
			sfMap.get(name).setEnable(value);
		}
	}

	/**
	 * Checks only the stored enabled state, skipping the conditions the Context overload applies;
	 * a missing name reads as false rather than throwing.
	 */
	public static boolean enabled(String name) {
		if (sfMap.containsKey(name)) {
			return sfMap.get(name).isEnabled();
		} else {
			return false;
		}
	}

	/**
	 * def.get() supplies the map key; a null def throws NullPointerException here.
	 */
	public static boolean enabled(FeatureDef def) {
		return enabled(def.get());
	}

	/**
	 * 
	 * @param name
	 * @param context
	 * @return true only if feature is present and enabled and has valid
	 *         conditions
	 */
	public static boolean enabled(String name, Context context) {
		// The result comes wholly from Feature.validate; this method does no separate enabled
		// check, so validate alone decides how the enabled state counts.
		if (sfMap.containsKey(name)) {
			return sfMap.get(name).validate(context);
		} else {
			return false;
		}
	}

	public static boolean enabled(FeatureDef def, Context context) {
		return enabled(def.get(), context);
	}

	/**
	 * Delegates to Feature.isAvailable with the caller's version number; an absent feature is
	 * reported as unavailable.
	 */
	public static boolean available(String name, int version) {
		if (sfMap.containsKey(name)) {
			return sfMap.get(name).isAvailable(version);
		} else {
			return false;
		}
	}

	public static boolean available(FeatureDef def, int version) {
		return available(def.get(), version);
	}

	/**
	 * Merges the given features into sfMap, replacing same-named entries and keeping all others;
	 * null elements are skipped, but a null list throws NullPointerException when the loop starts.
	 */
	public static void onConfig(List<Feature> lst) {
		for (Feature f : lst) {
			if (f == null)
				continue;
			addFeature(f);
			Logger.d("replaced " + f.toString());
		}
		// Posted after every entry is stored, so subscribers see the updated map; it is posted
		// even for an empty list and carries the list as given, nulls included.
		GlobalEventBus.get().post(new ConfigChangeEvent(lst));
	}

	/**
	 * Same merge as the List overload, for arrays, with the same null skipping and replacement by
	 * name.
	 */
	public static void onConfig(Feature[] ft) {
		for (Feature f : ft) {
			if (f == null)
				continue;
			addFeature(f);
			Logger.d("replaced " + f.toString());
		}
		// The event carries the array as given, null elements still in it.
		GlobalEventBus.get().post(new ConfigChangeEvent(ft));
	}

	public static boolean isUiTabletLarge(Context ctx) {
		// Unlike isUiTablet this never calls Utils.isTablet; it needs the flag plus both screen
		// dimensions passing the Utils checks against 720, and short-circuit evaluation skips the
		// screen checks when the flag is off.
		return enabled(FeatureDef.FT_UI_TABLET) && Utils.hasHeightLargerThan(720, ctx)
				&& Utils.hasWidthLargerThan(720, ctx);
	}

	public static boolean isUiTablet(Context ctx) {
		// The device check comes first, so the flag only decides the result on devices
		// Utils.isTablet accepts.
		return Utils.isTablet(ctx) && enabled(FeatureDef.FT_UI_TABLET);
	}

	public static boolean isUiTabletOrientation(Context ctx) {
		// Reads only FT_ORIENTATION_CHANGE; the override flag has its own helper below.
		return Utils.isTablet(ctx) && enabled(FeatureDef.FT_ORIENTATION_CHANGE);
	}

	public static boolean isUiTabletOrientationOverride(Context ctx) {
		// Independent of FT_ORIENTATION_CHANGE, so with the defaults this returns true on tablets
		// while isUiTabletOrientation returns false.
		return Utils.isTablet(ctx) && enabled(FeatureDef.FT_ORIENTATION_CHANGE_OVERRIDE);
	}

	public static Feature getFeature(String name) {
		// Returns the stored object itself, or null for an unknown name; changes made to it affect
		// later enabled calls.
		return sfMap.get(name);
	}

	public static Feature getFeature(FeatureDef def) {
		return getFeature(def.get());
	}

	public static boolean isEvoEnabled() {
		// Returns a constant without reading sfMap, so the FT_EVO_DRAWER entry and any onConfig
		// update of it have no effect here.
		return false;
	}
}
