/*
 * Builds URLs, WebRequest objects and common POST parameters for the game API under the api/v2/
 * path. Each URL is base + path + "?", so query parameters can be appended directly. With the QA
 * settings feature enabled, URLs go to the QA host and gain a debug parameter. The request
 * factories ignore their Context and pass null as the WebRequest's first argument.
 * putBasePostParams fills a caller's map with client identity, version, time, session and API key
 * fields.
 */
package com.solvavex.solitaire.helpers;

import android.content.Context;

import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.Utils;
import com.solvavex.build.ApiKeys;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.solitaire.models.User;

import java.util.HashMap;
import java.util.Locale;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.PlatformUtils;

public class MobileApiHelper {

	/**
	 * Both base URLs are fixed once, when the class is loaded.
	 */
	private static final String BASE_URL = UrlConfig.GAME_API.get() + "api/v2/";
    private static final String BASE_URL_QA=UrlConfig.GAME_API_QA.get() + "api/v2/";

	public static String createBaseUrl(String path) {
		// Example: path "scores" gives BASE_URL + "scores?"; Locale.US keeps formatting
		// independent of the device locale.
		String fullUrl = String.format(Locale.US, "%s%s?", BASE_URL, path);
		// With the QA feature on, the production URL is discarded entirely.
		if (Config.enabled(FeatureDef.FT_QA_SETTINGS)){
			fullUrl = createBaseUrlQA(path);
		}
		return fullUrl;
	}

	public static String createBaseUrlQA(String path) {
		String fullUrl = String.format(Locale.US, "%s%s?", BASE_URL_QA, path);
		// Called directly with the feature off, this returns the QA host without the debug
		// parameter; since the URL ends in "?", the parameter follows it with no separator.
		if (Config.enabled(FeatureDef.FT_QA_SETTINGS)){
			//add debug to url
			fullUrl = String.format(Locale.US, "%sdebug=YOUR_DEBUG_KEY", fullUrl);
		}
		return fullUrl;
	}
	public static WebRequest createBaseRequestPost(Context context, String path) {
		return new WebRequest(null, createBaseUrl(path), WebRequest.Method.POST);
	}
	
	public static WebRequest createBaseRequestGet(Context context, String path) {
		return new WebRequest(null, createBaseUrl(path), WebRequest.Method.GET);
	}
	public static WebRequest createBaseRequestPostQA(Context context, String path) {
		return new WebRequest(null, createBaseUrlQA(path), WebRequest.Method.POST);
	}

	public static WebRequest createBaseRequestGetQA(Context context, String path) {
		return new WebRequest(null, createBaseUrlQA(path), WebRequest.Method.GET);
	}
	public static void putBasePostParams(Context context,
			HashMap<String, Object> params, User session) {
		// userID is added only for Facebook-connected sessions and only when the id parses as a
		// long; otherwise it is silently omitted.
		if (session.isFacebookConnected()) {
			try {
				params.put("userID", Long.parseLong(session.getUserId()));
			} catch (NumberFormatException e) {

			}
		}
		String os = ReleaseConfig.getPlatform();
		params.put("client_identifier", os);
		String appVersion = Utils.getAppVersionName(context);
		params.put("client_version", appVersion);
		// Seconds since the epoch despite the variable name, sent as a string.
		long millis = System.currentTimeMillis() / 1000;
		String time = String.valueOf(millis);
		params.put("client_timestamp", time);
		params.put("client_session", session.getSessionId());
		params.put("apikey", ApiKeys.getWebKey());
		// Sent as a number, whereas client_version holds the version name string.
		int appVersionCode = PlatformUtils.getApplicationVersionCode(context);
		params.put("client_version_code", appVersionCode);
		
	}
}
