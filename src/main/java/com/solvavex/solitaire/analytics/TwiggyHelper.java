/*
 * Sends the game's analytics. The Track and Facebook methods each end in a builder for one message
 * type from the analytics logging library. Each builder is stamped with the shared identity fields
 * (app id, user id, id authority, view network, locale), and every string goes through FormatData
 * first. Login and payment events also push an event map to AmplitudeEventHandler. All state is
 * static and is filled in by Init, which decides whether analytics is on, sets platform identity
 * values and records the session start. Until Init enables analytics, GetLogger returns null, and
 * the sending methods return before building anything.
 */
package com.solvavex.solitaire.analytics;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.solvavex.android.util.IDManager;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.helpers.CurrencyConverter;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.rockyou.analytics.logging.AndroidLogger;
import com.rockyou.analytics.logging.Logger;
import com.rockyou.analytics.logging.message.ErrorMessage;
import com.rockyou.analytics.logging.message.GameActionMessage;
import com.rockyou.analytics.logging.message.InstallMessage;
import com.rockyou.analytics.logging.message.PaymentMessage;
import com.rockyou.analytics.logging.message.SocialMessage;
import com.rockyou.analytics.logging.message.TutorialMessage;
import com.rockyou.analytics.logging.message.VirtualCurrencyMessage;
import com.rockyou.analytics.logging.message.VisitMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class TwiggyHelper {
	private static final String LogTagName = "Twiggy";

	/**
	 * Public and mutable, and Init reassigns it to its FormatData form. That form is the same
	 * value, since the default is already lower case.
	 */
	public static String APP_ID = "sarena";

	/**
	 * Gives millisecond timestamps with a zone name for the Amplitude time fields and the debug
	 * logs. format(System.currentTimeMillis()) works because DateFormat.format accepts a Number as
	 * epoch milliseconds.
	 */
	private static final DateFormat df =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

	/**
	 * Set by Init and read by TrackEndSession. If Init has not run it is still 0, so the session
	 * length would be measured from the epoch.
	 */
	protected static long timerSessionStart;

	private static final String USER_UNIQUE_ID = "userdeviceuid";
	private static final String AAL_PREFS = "AAL_PREFS";

	/**
	 * These defaults stay in place when Init returns early or a lookup fails. Amazon builds
	 * replace the authority, network and view network in Init.
	 */
	private static String userId = "undefined";
    private static String id_authority = "a";
    private static String network = "android";
    private static String view_network = "a";
    private static String app_locale = "unknown";

	private static Logger _logger = null;
	/**
	 * Stays false until Init sees the analytics feature enabled. GetLogger reads it, and it is the
	 * gate for all sending.
	 */
	private static boolean LogEnabled = false;

	public static void Init(Context context) {
        // The app id is formatted and the session timer started before the feature check, so both
        // happen even when analytics is off.
        APP_ID = FormatData(APP_ID);

        timerSessionStart = System.currentTimeMillis();

		if (!Config.enabled(FeatureDef.FT_RY_ANALYTICS)) {
			LogEnabled=false;
			return;
		} else {
            LogEnabled = true;
        }

        if (ReleaseConfig.isAmazon()) {
            id_authority = "z";
            view_network = "z";
            network = "amazon";
        }

        {
            // A null device id leaves userId at "undefined", which is then formatted like any
            // other id.
            String id = IDManager.getDeviceId(context);
            if(id != null)
                userId = id;
        }

        userId = FormatData(userId);
        try {
            // If reading the locale throws, the error is logged and app_locale keeps its previous
            // value.
            app_locale = context.getResources().getConfiguration().locale.toString();
            if(app_locale == null || app_locale.length() == 0)
                app_locale = "unknown";
            app_locale = FormatData(app_locale);
        } catch (Exception e) {
            Log.e(LogTagName, e.getMessage());
        }

        //Amplitude: userid, network, app_locale
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("user_id", userId);

        eventMap.put("user_properties", new HashMap<String, Object>() {{
            put("network", network);
            put("game_user_id", userId);
            put("locale", app_locale);
        }});

        AmplitudeEventHandler.setUserAndProperties(eventMap);

		 Log.d(LogTagName, "Init: APP_ID:" + APP_ID + " userId:" + userId +" locale:" + app_locale);
	}

	public static void TrackInstallMessage(String track, String appVersion, Map<String, String> extras) {
		if (GetLogger() == null) {
			return;
		}

        //Send event to Amplitude: Install message
        Map<String, Object> eventMap = new HashMap<String, Object>();
        // Install and visit both send the Amplitude event type "login". Only new_user differs, "1"
        // here and "0" in TrackVisitMessage.
        eventMap.put("event_type", "login");

        // A login carries no revenue, so 0 is passed as the Amplitude price.
        final double price = 0;
        eventMap.put("event_properties", new HashMap<String, Object>() {{

            put("platform", network);
            put("login_time", df.format(System.currentTimeMillis()));

            put("new_user", "1");
        }});

        AmplitudeEventHandler.sendToAmplitude(eventMap, price);


        //Send install message
        InstallMessage.Builder ib = (InstallMessage.Builder) new InstallMessage.Builder()
				.app(APP_ID)
                .userId(userId)

                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale);

        // Optional fields are set only when present. The extras loop formats both key and value,
        // so a key such as "App Version" becomes "app_version".
        if (track != null)
            ib.track(FormatData(track));

        if (appVersion != null)
            ib.addExtraField(FormatData("app_version"), FormatData(appVersion));

        if (extras != null) {
            for ( Map.Entry<String, String> entry : extras.entrySet()) {
                ib.addExtraField(FormatData(entry.getKey()),  FormatData(entry.getValue()));
            }
        }

        // The built message is not kept. The debug log line records the send time.
        ib.build();
	    Log.d(LogTagName, df.format(new Date())+ " Sent Install Message");
	}

    public static void TrackVisitMessage(String appVersion, Map<String, String> extras) {
        if (GetLogger() == null) {
            return;
        }

        //Send event to Amplitude: Visit message
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("event_type", "login");

        final double price = 0;
        eventMap.put("event_properties", new HashMap<String, Object>() {{

            put("platform", network);
            put("login_time", df.format(System.currentTimeMillis()));

            put("new_user", "0");
        }});

        AmplitudeEventHandler.sendToAmplitude(eventMap, price);

        //Send visit message
        VisitMessage.Builder vb = (VisitMessage.Builder) new VisitMessage.Builder()
                .app(APP_ID)
                .userId(userId)
                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale);

        if (appVersion != null)
            vb.addExtraField(FormatData("app_version"), FormatData(appVersion));

        if (extras != null) {
            for ( Map.Entry<String, String> entry : extras.entrySet()) {
                vb.addExtraField(FormatData(entry.getKey()),  FormatData(entry.getValue()));
            }
        }

        vb.build();
        Log.d(LogTagName, df.format(new Date())+ " Sent Visit Message");
    }

    public static void TrackEndSession() {
        long now = System.currentTimeMillis();
        // Splits whole elapsed seconds into hours, minutes and seconds, zero-padding only minutes
        // and seconds. For example, 3725 s gives ts 5, tm 62, tmr 2 and th 1, so the text is
        // "1:02:05".
        int totalTime = (int) ((now - timerSessionStart) / 1000);
        int ts = totalTime % 60;
        int tm = totalTime / 60;
        int tmr = tm % 60;
        int th = tm / 60;
        String totaltime = "" + th + (tmr <= 9 ? ":0" : ":") + tmr + (ts > 9 ? ":" : ":0") + ts;

        Hashtable<String, String> eventParams = new Hashtable<String, String>();
        eventParams.put("app_session_time", totaltime);
        // Goes through the two-argument overload, so the event gets the context "GameAction".
        TrackGameActionEvent("app_session_end", eventParams);
    }

    /**
     * Builds one game-action message with a caller-chosen context and action, then passes it to
     * SendGameActionMessage. That method repeats the logger check and writes a debug line with the
     * message's action and context.
     */
    public static void TrackGameActionEvent(String context, String action, String key, Integer value, Map<String, String> extras) {

        if (GetLogger() == null) {
            return;
        }

        GameActionMessage.Builder ga = ((GameActionMessage.Builder) new GameActionMessage.Builder()
                .app(APP_ID)
                .userId(userId)

                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale))

                .action(FormatData(action))
                .context(FormatData(context));

        // The numeric field is added only when both key and value are present, with the value
        // turned into text. For example, ("moves", 12) adds moves = "12".
        if (key != null && value != null) {
            ga.addExtraField(FormatData(key), FormatData(value.toString()));
        }

        if (extras != null) {
            for ( Map.Entry<String, String> entry : extras.entrySet()) {
                ga.addExtraField(FormatData(entry.getKey()),  FormatData(entry.getValue()));
            }
        }

        GameActionMessage gameActionMessage = ga.build();
        SendGameActionMessage(gameActionMessage);
    }

    /**
     * Works like the five-argument form, but with no key/value pair and the context fixed to
     * "GameAction". That string is mixed case, so FormatData leaves it as written.
     */
    public static void TrackGameActionEvent(String action, Map<String, String> extras) {
        if (GetLogger() == null) {
            return;
        }

        // There's no mapping for "context" in parameters so default it to GameAction
        GameActionMessage.Builder ga = ((GameActionMessage.Builder) new GameActionMessage.Builder()
                .app(APP_ID)
                .userId(userId)

                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale))

                .action(FormatData(action))
                .context(FormatData("GameAction"));

        if (extras != null) {
            for ( Map.Entry<String, String> entry : extras.entrySet()) {
                ga.addExtraField(FormatData(entry.getKey()),  FormatData(entry.getValue()));
            }
        }

        GameActionMessage gameActionMessage = ga.build();
        SendGameActionMessage(gameActionMessage);
    }

    private static void SendGameActionMessage(GameActionMessage gameActionMessage) {
        if (GetLogger() == null) {
            return;
        }

        Log.d(LogTagName, df.format(new Date())+ " Sent GameAction Message." +
                " action:" + gameActionMessage.getAction() + " context:" + gameActionMessage.getContext());
    }

    /**
     * Records a change to the magic balance: amount is the change and newAmount the resulting
     * balance, both sent as text under the fixed currency "magic". subtype is added only when
     * non-null.
     */
    public static void TrackMagicAmountChanged(int amount, int newAmount, String type, String subtype) {
        if (GetLogger() == null) {
            return;
        }

        VirtualCurrencyMessage.Builder vc = ((VirtualCurrencyMessage.Builder) new VirtualCurrencyMessage.Builder()
                .app(APP_ID)
                .userId(userId)

                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale))

				.type(FormatData(type))
				.currency(FormatData("magic"))
                .amount(FormatData("" + amount))
				.balance(FormatData("" + newAmount));

		if (subtype != null)
			vc.subtype(FormatData(subtype));

        vc.build();
		Log.d(LogTagName, df.format(new Date())+ " Sent VirtualCurrency Message");
	}

    /**
     * Builds the extras for a purchase request. A deck item's award reads "magic:100,deck:7" for
     * quantity 100 and deck 7, while other items give just "magic:100". Revenue is the price as
     * float text, for example "4.99". The SKU is the first entry of the purchase's SKU list.
     */
    public static void TrackIAPRequest(MagicStoreItem magicStoreItem, Purchase purchase) {
        // Hashtable rejects null keys and values, so a null name, currency or platform makes put
        // throw NullPointerException.
        Map<String, String> extras = new Hashtable<>();
		if (magicStoreItem instanceof DeckCollectionItem) {
			DeckCollectionItem deckItem = (DeckCollectionItem) magicStoreItem;
			extras.put("award","magic:" + deckItem.getQuantity() + ",deck:" + deckItem.getDeckId());
		} else {
        	extras.put("award","magic:"+ magicStoreItem.getQuantity());
		}
        extras.put("award_full_description", magicStoreItem.getName());
        extras.put("SKU",purchase.getSkus().get(0));
        extras.put("user_currency",magicStoreItem.getCurrency());
        extras.put("Revenue",""+(float) magicStoreItem.getPriceValue());
        extras.put("Partner",ReleaseConfig.getPlatform());

        TrackGameActionEvent("IAP_request", extras);
    }

    public static void TrackPurchaseCompleted(MagicStoreItem magicStoreItem, String skuId, String verifiedTransactionId, String partner, String confirmationType)
    {
        // With no store item there is no price or award to report, so nothing is sent.
        if(magicStoreItem == null)
            return;

        String currency = magicStoreItem.getCurrency();
        double price = magicStoreItem.getPriceValue();

        Map<String, String> extras = new Hashtable<>();
        extras.put("award_full_description", magicStoreItem.getName());
        extras.put("user_currency", currency);
        extras.put("local_net_amount", "" + price);
        if(skuId != null)
        {
            extras.put("SKU", skuId);
		}
        if(confirmationType != null)
            extras.put("confirmation_type", confirmationType);

        float USD = (float) CurrencyConverter.convertToUSD(currency, price);
        // A negative result from the converter is treated as a failed conversion. The payment is
        // then sent with no USD revenue and the error carried in its extras.
        if(USD < 0)
        {
            extras.put("ConversionError", "Cannot convert from " + currency + " to USD");
            USD = 0;
        }

        // Unlike the flat string in TrackIAPRequest, the award here is a map, with magic and, for
        // deck items, deck as separate string entries.
        Map<String, Object> award = new Hashtable<>();
        award.put("magic", String.valueOf(magicStoreItem.getQuantity()));
		if (magicStoreItem instanceof DeckCollectionItem) {
			award.put("deck", String.valueOf(((DeckCollectionItem)magicStoreItem).getDeckId()));
		}
        // The location and type are fixed, and net revenue is taken as 0.7 of gross. For example,
        // 10.00 USD gross gives 7.00 net, and a failed conversion gives 0 for both.
        SendPaymentMessage(
				"ingame_payment",
        "settled",
        USD,
        USD * 0.7f,
        verifiedTransactionId,
        partner,
        award,
        extras);
    }

    /**
     * Sends the payment twice: first as an Amplitude "payment" event with gross revenue, time,
     * transaction id, award and currency, then as a payment message with both revenue figures and
     * the formatted extras.
     */
    private static void SendPaymentMessage(String location,
                                           String type,
                                           float revenue,
                                           float netRevenue,
                                           String transactionId,
                                           String partner,
                                           Map<String, Object> award,
                                           Map<String, String> extras)
    {
        if (GetLogger() == null)
            return;

        //Amplitude message
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("event_type", "payment");

        // user_currency is read from extras inside this map, before the null check further down.
        // The only caller here always passes a non-null Hashtable.
        eventMap.put("event_properties", new HashMap<String, Object>() {{

            put("platform", network);
            put("gross_rev", revenue);
            put("payment_time", df.format(System.currentTimeMillis()));
            put("transaction_id", transactionId);

            put("product_details", award);
            put("user_currency", extras.get("user_currency"));
        }});

        // Gross revenue, not net, becomes the Amplitude price.
        AmplitudeEventHandler.sendToAmplitude(eventMap, (double) revenue);


        //Payment message
        PaymentMessage.Builder p = ((PaymentMessage.Builder) new PaymentMessage.Builder()
                .app(APP_ID)
                .userId(userId)
                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale))

                .method(FormatData("direct"))
                .grossRev(revenue)
                .netRev(netRevenue)
                .location(FormatData(location))
                .partner(FormatData(partner))
                .txId(FormatData(transactionId))
                .type(FormatData(type))

                .award(award);



        if (extras != null) {
            for ( Map.Entry<String, String> entry : extras.entrySet()) {
				p.addExtraField(FormatData(entry.getKey()), FormatData(entry.getValue()));
            }
        }

        p.build();
        Log.d(LogTagName, df.format(new Date()) + " Sent Payment Message");
    }

    /*
     * ---------- FACEBOOK METHODS ----------
     */
    /**
     * This should be called when the user has logged into Facebook.
     * @param facebookUserId - the Facebook user id of the user that log in.
     */
    public static void FacebookLogin(String facebookUserId) {
        // The four Facebook methods differ only in the type string. Each uses the context
        // "facebook", a sent count of 0 and no track or target, and only the feed-dialog variant
        // passes extras.
        SendSocialMessage(facebookUserId, "connect",
                "facebook",
                null,
                0,
                null,
                null);
    }

    /**
     * This should be called when the user disconnects from Facebook.
     *
     * @param facebookUserId
     *            - the Facebook user id of the user that log in.
     */
    public static void FacebookDisconnect(String facebookUserId) {
        SendSocialMessage(facebookUserId, "disconnect",
                "facebook",
                null,
                0,
                null,
                null);
    }

    public static void FacebookPublishStory(String facebookUserId) {
        SendSocialMessage(facebookUserId, "publish_story",
                "facebook",
                null,
                0,
                null,
                null);
    }

    public static void FacebookPublishFeedDialog(String facebookUserId,	Map<String, String> extras) {
        SendSocialMessage(facebookUserId, "publish_feed_dialog",
                "facebook",
                null,
                0,
                null,
                extras);
    }

    /**
     *
     * @param facebookUserId
     *            - the Facebook user id (null if the user isn't logged into
     *            FB).
     * @param type
     *            - connect, disconnect, publish_story or publish_feed_dialog
     * @param track
     *            - optional track value.
     * @param numSent
     *            - number of FB invites or posts sent.
     * @param targetUserId
     *            - Facebook id of the target user.
     */
    private static void SendSocialMessage(String facebookUserId, String type,
                                          String context,
                                          String track,
                                          int numSent,
                                          String targetUserId,
                                          Map<String, String> extras) {
        if (GetLogger() == null)
            return;

        // A missing target becomes an empty string, so FormatData always gets a non-null value for
        // the target field.
        if (targetUserId == null || targetUserId.length() == 0)
            targetUserId = new String();

        SocialMessage.Builder s = ((SocialMessage.Builder) new SocialMessage.Builder()
                .app(APP_ID)
                .userId(userId)

                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale))

                .context(FormatData(context))
                .type(FormatData(type))
                .targetUserId(FormatData(targetUserId))
                .numSent(numSent);

        if (track != null)
            s.track(FormatData(track));

        // The caller's Facebook id travels as an extra field. The message's own user id is always
        // the device-based userId from Init.
        if (facebookUserId != null)
            s.addExtraField(FormatData("facebookUserId"), FormatData(facebookUserId));

        if (extras != null) {
            for ( Map.Entry<String, String> entry : extras.entrySet()) {
                s.addExtraField(FormatData(entry.getKey()),  FormatData(entry.getValue()));
            }
        }

        s.build();
        Log.d(LogTagName, df.format(new Date()) + " Sent Social Message");
    }

	/******************** MAIN APP METHODS ********************/
    public static void TrackTutorialEvent(String location, String step, Map<String, String> extras) {
        if (GetLogger() == null) {
            return;
        }

        TutorialMessage.Builder t = ((TutorialMessage.Builder) new TutorialMessage.Builder()
                .app(APP_ID)
                .userId(userId)

                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale))

                .location(FormatData(location))
                .step(FormatData(step));

        if (extras != null) {
            for ( Map.Entry<String, String> entry : extras.entrySet()) {
                t.addExtraField(FormatData(entry.getKey()),  FormatData(entry.getValue()));
            }
        }

        TutorialMessage tMessage = t.build();
        SendTutorialMessage(tMessage);
    }

    private static void SendTutorialMessage(TutorialMessage tMessage) {
        if (GetLogger() == null) {
            return;
        }

        Log.d(LogTagName, df.format(new Date())+ " Sent Tutorial Message." );
    }

    public static void TrackError(Exception ae) {
        // The exception's fully qualified class name serves as both reason and type, under the
        // context "Unknown". For example, an IllegalStateException reports
        // "java.lang.IllegalStateException", which is mixed case and so is left unchanged by
        // FormatData.
        String errorType = ae.getClass().getName();
        SendErrorMessage("Unknown", errorType, ae.getMessage(), errorType);
    }

    private static void SendErrorMessage(String context, String reason, String message, String type) {
        if (GetLogger() == null) {
            return;
        }

        ErrorMessage.Builder e = ((ErrorMessage.Builder) new ErrorMessage.Builder()
                .app(APP_ID)
                .userId(userId)

                .idAuthority(id_authority)
                .viewNetwork(view_network)
                .appLocale(app_locale))


                .context(FormatData(context))
                .reason(FormatData(reason))
                .message(FormatData(message))
                .type(FormatData(type));

        e.build();
        Log.d(LogTagName, df.format(new Date())+ " Sent Error Message");
    }

    /***************************** HELPER METHODS ******************************/

	private static Logger GetLogger() {
		// Creates the AndroidLogger lazily on the first call while enabled and reuses it
		// afterwards. When disabled it returns null, and every caller treats that as "do not
		// send".
		if (LogEnabled) {
			if (_logger == null) {
				_logger = new AndroidLogger();
			}
		} else {
			return null;
		}
		return _logger;
	}

	// Trims, replaces whitespace with '_' and lower-cases single-case values.
    private static String FormatData(String str) {
        // Worked cases: " Hello World " becomes "Hello_World" (mixed case is kept), and "NEW GAME"
        // becomes "new_game". Each whitespace character is replaced on its own, so "a  b" becomes
        // "a__b". Text with no letters, such as "42", equals both case forms and comes back
        // unchanged.
        if (str == null)
            return null;

        str = str.trim();
        str = str.replaceAll("\\s", "_");

        if (str.equals(str.toLowerCase()) || str.equals(str.toUpperCase()))
            str = str.toLowerCase();

		return str;
	}


}
