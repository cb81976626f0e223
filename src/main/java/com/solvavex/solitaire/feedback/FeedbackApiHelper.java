/*
 * Builds the user feedback report and sends it to the game API. getData gathers user, app, device
 * and platform details plus the typed email and message into a FeedbackData.
 * getFeedbackDataRequest serialises that with Gson into a single "data" POST parameter alongside
 * the shared base parameters. makeFeedbackRequest sends it asynchronously and reports progress on
 * the global event bus with RequestPending events. The draft is blanked in the fragment's
 * preferences on success and saved on failure, so a reopened form refills only after a failed
 * send.
 */
package com.solvavex.solitaire.feedback;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.IDManager;
import com.solvavex.android.util.Utils;
import com.solvavex.build.UrlConfig;
import com.solvavex.solitaire.game.events.RequestPending;
import com.solvavex.solitaire.helpers.MobileApiHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.PlatformUtils;

import org.json.JSONObject;

public class FeedbackApiHelper {

    public static final String BASE_URL = UrlConfig.GAME_API.get() + "api/v2/";
    public static final String MobileFeedback = "MobileFeedback";

    public FeedbackApiHelper(Context context) {
    }

    /**
     * A fresh User is built from the context on each call for the base parameters. The whole
     * FeedbackData travels as one JSON string under the "data" key, not as separate fields.
     */
    public static WebRequest getFeedbackDataRequest(final Context context, FeedbackData mData) {
        User user = new User(context);
        WebRequest request = MobileApiHelper.createBaseRequestPost(context, MobileFeedback);
        HashMap<String, Object> params = new HashMap<>();

        Gson gson = new GsonBuilder()
                .create();

        String json = gson.toJson(mData, FeedbackData.class);
        params.put("data", json);
        MobileApiHelper.putBasePostParams(context, params, user);
        request.setParams(params);
        Logger.d(" feedback request is " + request);
        Logger.d("feedback request params are " + params.toString());
        return request;
    }

    /**
     * Posts RequestPending with finished false before sending so listeners can show a loader. It
     * then posts RequestPending(true, true) from the success callback or RequestPending(true,
     * false) from the error callback.
     */
    public static void makeFeedbackRequest(final Context context, final FeedbackData mData) {
        Logger.d("breakpoint here");
        WebRequest request = getFeedbackDataRequest(context, mData);
        Logger.d("feedback request url " + request.getUrl());
        GlobalEventBus.get().post(new RequestPending(context, false));
        request.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                // Success blanks the saved draft so the form opens empty next time.
                FeedbackFragment.saveUserEmail(context, "");
                FeedbackFragment.saveUserMessage(context, "");
                GlobalEventBus.get().post(new RequestPending(context, true, true));
                Logger.d("feedback request successful and the response" + response.getJSON().toString());
                boolean successful;
                if (response.getJSON() instanceof JSONObject) {
                    successful = true;
                } else {
                    successful = true;
                }
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                try {
                    Logger.d("feedback request failed");
                    // Failure stores the submitted email and message so the form can refill them.
                    // The message is the one FeedbackFragment already formatted, so backslashes
                    // and newlines come back as spaces. A NullPointerException in this block is
                    // only logged.
                    FeedbackFragment.saveUserEmail(context, mData.userEmail);
                    FeedbackFragment.saveUserMessage(context, mData.messageContent);
                    GlobalEventBus.get().post(new RequestPending(context, true, false));
                } catch (NullPointerException e) {
                    Logger.d(e.getMessage());
                }
            }
        });
    }

    /**
     * Reads every value fresh from the user, context and platform at call time. A missing Facebook
     * id becomes "0" and a missing version name becomes an empty string; the other values are
     * stored as returned.
     */
    public static FeedbackData getData(User user, Context context, String userMessage, String userEmail) {
        FeedbackData data = new FeedbackData();
        data.facebookId = user.getFacebookId() != null ? user.getFacebookId() : "0";
        data.sessionId = user.getSessionId();
        data.userId = user.getUserId();
        String version = Utils.getAppVersionName(context);
        data.appVersion = version == null ? "" : version;
        data.deviceId = new IDManager(context)
                .getUniqueDeviceID(IDManager.Strategy.FALLBACK);
        data.appPackageName = context.getPackageName();
        int height = Utils.getPortraitHeightPixels(context);
        int width = Utils.getPortraitWidthPixels(context);
        // Height comes first: a portrait screen 1920 pixels tall and 1080 wide gives "1920x1080".
        data.screenResolution = Integer.toString(height) + "x" + Integer.toString(width);
        data.screenDensity = Integer.toString(context.getResources().getDisplayMetrics().densityDpi);
        data.payingStatus = MagicHelper.getStatus(context).toString();
        data.deviceLanguage = Locale.getDefault().getLanguage();
        data.userEmail = userEmail;
        data.messageContent = userMessage;
        PlatformUtils.PlatformInfo info = PlatformUtils.getPlatformInfo(context);
        data.androidId = info.getAndroidId();
        // Rooted state is sent as the string "yes" or "no", not as a boolean.
        if (info.isRooted()) {
            data.isRooted = "yes";
        } else {
            data.isRooted = "no";
        }
        data.phoneModel = info.getPhoneModel();
        data.phoneBrand = info.getPhoneBrand();
        data.product = info.getProduct();
        data.device = info.getDevice();
        data.androidVersion = info.getAndroidVersion();
        data.maxMemory = info.getMaxMemory();
        data.networkType = info.getNetworkMode();

        return data;

    }


}
