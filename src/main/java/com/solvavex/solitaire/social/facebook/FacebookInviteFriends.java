/*
 * Queries the player's Facebook friends and sends app requests through the Graph API, and decides
 * from remote dimension values whether app invites may be shown. Each request method first needs a
 * non-null, unexpired token and returns whether a request was started; the actual outcome arrives
 * later in a Graph callback. The friends and FQL requests share one static response field, which
 * keeps the last response that came back with an error. App requests carry a JSON data payload
 * naming the sender's Facebook id from the stored User, so a user with no stored id gets no
 * request.
 */
package com.solvavex.solitaire.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.build.custom.dimension.StringDimension;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.models.User;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.zenvevik.android.utils.Logger;

import org.json.JSONObject;

public class FacebookInviteFriends {
	public static final List<String> PERMISSIONS_USER_FRIENDS = Arrays.asList("user_friends");
	private static final String INVITE_PAYLOAD = "invite_mobile_android";
	/**
	 * Caps both the friends request's limit parameter and the FQL query's limit clause.
	 */
	private static final int LIMIT_FRIENDS = 120;
	
	/**
	 * Written only by the friends and FQL callbacks, and only when the response has an error;
	 * successful responses reach the caller's callback but are not kept here.
	 */
	private static GraphResponse response;

	/*****************************
	Utility
	 *****************************/
	public interface IOnFinish {
		void onFinish(boolean success);
	}

	/**
	 * True once any friends or FQL request has failed; a later success does not reset it.
	 */
	public static boolean hasResponse() {
		return response != null;
	}

	public static GraphResponse getResponse() {
		return response;
	}

	/**
	 * Requests the user's friends if the session is valid.
	 */
	public static boolean tryGetInvitableFriends(Activity activity, AccessToken session, GraphRequest.Callback callback) {
		// Needs a non-null activity as well as a live token; otherwise it returns false and sends
		// nothing.
		if (activity != null && session != null && !session.isExpired()) {
			Logger.d("permissions "+session.getPermissions());
			getInvitableFriends(session, callback);
			return true;
		}
		return false;
	}

	/**
	 * Returns true as soon as the request is queued; success or failure shows only in the
	 * callback, which may be null.
	 */
	public static boolean getInvitableFriends(AccessToken session, GraphRequest.Callback callback) {
		Bundle params = new Bundle();
		params.putInt("limit", LIMIT_FRIENDS);

		GraphRequest request = new GraphRequest(session, "/me/friends", params, HttpMethod.GET,
				new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					// nothing is parsed
					FacebookInviteFriends.response = response;
				}// trigger callback
				// The caller's callback gets every response, error or not, after an error response
				// has been stored.
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
		request.executeAsync();
		return true;
	}

	/**
	 * Requests a friend list and logs the response error.
	 */
	private void getFacebookFriends(AccessToken session) {
		GraphRequest request = new GraphRequest(session, "/{friendlist-id}", null, HttpMethod.GET,
				new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				// The error is null when the request succeeds; nothing else from the response is
				// used.
				Logger.d("Response err: "+response.getError());
			}
		});
		request.executeAsync();
	}

	/**
	 * Runs the friends FQL query if the session is valid.
	 */
	public static boolean tryRequest(Activity activity, AccessToken session, GraphRequest.Callback callback) {
		// Unlike tryGetInvitableFriends, the activity is not checked here.
		if (session != null&&! session.isExpired()) {
			Logger.d("permissions "+session.getPermissions());
			requestFQL(session, callback);
			return true;
		}
		return false;
	}

	private static void requestFQL(AccessToken session, GraphRequest.Callback callback) {
		// Selects up to LIMIT_FRIENDS friends who are not app users, in random order, with id,
		// name and square picture.
		String fq = "select uid, name, pic_square"+
				" from user "+
				"where uid in "+
					"(select uid2 from friend WHERE uid1 = me()"+
					") "+
				"and not is_app_user "+
				"order by rand() "+
				"limit "+LIMIT_FRIENDS;
		Bundle params = new Bundle();
		params.putString("q", fq);

		GraphRequest request = new GraphRequest(session, "/fql", params, HttpMethod.GET,
				new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					// nothing is parsed
					FacebookInviteFriends.response = response;
				}// trigger callback
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
		// Sent as a one-request batch through executeBatchAsync rather than with executeAsync.
		GraphRequest.executeBatchAsync(request);
	}

	/**
	 * Sends an app request to one friend; returns true when the request is queued, not when it
	 * succeeds, and false for a missing or expired token or no stored Facebook id.
	 */
	public static boolean inviteRequest(Context context, AccessToken session, String title, Set<String> friendIds) {
		if (session != null && !session.isExpired()) {
			String fbId = new User(context).getFacebookId();
			if (TextUtils.isEmpty(fbId)) {
				Logger.d("No facebook id");
				return false;
			}

			Bundle params = new Bundle();
			params.putString("message", title);
			if (friendIds.size() > 0) {
				// Only the first element in the set's iteration order becomes the recipient; an
				// empty set sends no "to" parameter at all.
				params.putString("to", (String)friendIds.toArray()[0]);
			}
			JSONObject data = null;
			try {
				data = new JSONObject();
				data.put("sender", fbId);
				data.put("type", "Invite");
				data.put("source", INVITE_PAYLOAD);
				// createdAt is the send time in epoch milliseconds.
				data.put("createdAt", System.currentTimeMillis());
			} catch (Exception ex) {
				AnalyticsHelper.logCrashlyticsException(ex);
				// A JSON failure is logged and no request is sent.
				return false;
			}
			params.putString("mobile", "1");
			params.putString("frictionless", "1");
			params.putString("data", data.toString());

			GraphRequest request = new GraphRequest(session, "/me/apprequests", params, HttpMethod.GET,
					new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					if (response.getError() == null) {
						response.getRequest().getParameters().getString("request");
					}
				}
			});
			request.executeAsync();
			return true;
		} else {
			Logger.d("Session not opened");
		}
		return false;
	}

	/**
	 * Remote values under the facebook_app_invite dimension; the integer ones are compared with
	 * FeatureIntegerValue ordinals in canShowAppInvites.
	 */
	public static final StringDimension FACEBOOK_APP_INVITE_DATA = new StringDimension(DimensionDef.DimensionId.facebook_app_invite, DimensionDef.StringKey.data);
	public static final StringDimension FACEBOOK_APP_INVITE_APP_LINK_URL = new StringDimension(DimensionDef.DimensionId.facebook_app_invite, DimensionDef.StringKey.app_link_url);
	public static final IntegerDimension FACEBOOK_APP_INVITE_WEBVIEW_ENABLED = new IntegerDimension(DimensionDef.DimensionId.facebook_app_invite, DimensionDef.IntegerKey.webview_enabled);
	public static final IntegerDimension FACEBOOK_APP_INVITE_FACEBOOK_CONNECTED = new IntegerDimension(DimensionDef.DimensionId.facebook_app_invite, DimensionDef.IntegerKey.facebook_connected);
	public static boolean canShowAppInvites(Context context) {
		boolean connected = new User(context).isFacebookConnected();
		// All three must hold: the beta feature flag, a connected user unless facebook_connected
		// is below TRUE's ordinal, and webview_enabled equal to TRUE's ordinal. For example, with
		// facebook_connected equal to TRUE's ordinal, a disconnected user gets false.
		return Config.enabled(FeatureDef.FT_FACEBOOK_APP_INVITE_BETA)
			&& (connected || FACEBOOK_APP_INVITE_FACEBOOK_CONNECTED.get() < DimensionDef.FeatureIntegerValue.TRUE.ordinal())
			&& (FACEBOOK_APP_INVITE_WEBVIEW_ENABLED.get() == DimensionDef.FeatureIntegerValue.TRUE.ordinal());
	}

	/**
	 * Builds the app invite data and tracks the app invite display.
	 */
	public static boolean showAppInviteDialog(Activity activity, CallbackManager callbackManager, String fbId) {
		// Only when canShowAppInvites passes does it build the payload and send the tracking
		// event, and then it returns true.
		if (canShowAppInvites(activity)) {
			// build data
			JSONObject data = null;
			try {
				data = new JSONObject();
				data.put("sender", fbId);
				data.put("type", "Invite");
				data.put("source", INVITE_PAYLOAD);
				data.put("createdAt", System.currentTimeMillis());
				data.put("extra", "app_invites_beta");
			} catch (Exception ex) {
				// A JSON failure is only logged; tracking still goes ahead.
				AnalyticsHelper.logCrashlyticsException(ex);
			}

			// An empty or unset app link dimension falls back to the built-in link.
			String content = !TextUtils.isEmpty(FACEBOOK_APP_INVITE_APP_LINK_URL.get())
					? FACEBOOK_APP_INVITE_APP_LINK_URL.get() : "https://fb.me/840883319318471";
			GoogleAnalyticsHandler.track(EventDefinitions.Category.facebook, "app_invites_display",
					content.substring(Math.max(0, content.length() - 32), content.length()), 0);
			return true;
		}
		return false;
	}

	/**
	 * Sends an app request to the friends; the callback gets whether it went through.
	 */
	public static boolean showDialog(Context context, String title, Set<String> friendIds, IOnFinish callback) {
		// Uses the SDK's current token rather than a token passed in.
		AccessToken session = AccessToken.getCurrentAccessToken();
		if (session != null && !session.isExpired()) {
			String fbId = new User(context).getFacebookId();
			if (TextUtils.isEmpty(fbId)) {
				Logger.d("No facebook id");
				return false;
			}

			// build params
			Bundle params = new Bundle();
			params.putString("message", title);
			if (friendIds.size() > 0) {
				StringBuilder to =new StringBuilder();
				// Each id gets a trailing comma, so a set of a and b becomes "a,b," in iteration
				// order, and every friend in the set is addressed, unlike in inviteRequest.
				for (String id : friendIds) to.append(id+",");
				params.putString("to", to.toString());
			}
			JSONObject data = null;
			try {
				data = new JSONObject();
				data.put("sender", fbId);
				data.put("type", "Invite");
				data.put("source", INVITE_PAYLOAD);
				data.put("createdAt", System.currentTimeMillis());
			} catch (Exception ex) {
				AnalyticsHelper.logCrashlyticsException(ex);
				return false;
			}
			params.putString("mobile", "1");
			params.putString("frictionless", "1"); // enable frictionless requests
			params.putString("data", data.toString());
			new GraphRequest(session, "/me/apprequests", params, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// callback is used without a null check, so callers must pass one; it gets
					// true when the Graph response has no error.
					callback.onFinish(response.getError() == null);
				}
			}).executeAsync();
			// True only means the request was queued; the callback carries the real result.
			return true;

		} else {
			Logger.d("Session not opened");
		}
		return false;
	}

	public static boolean hasPermissions(Context context) {
		// Needs all three: a connected stored user, a live SDK token, and user_friends among that
		// token's granted permissions.
		if (!new User(context).isFacebookConnected()) return false;
		final AccessToken session = AccessToken.getCurrentAccessToken();
		boolean hasPermissions = false;
		if (session == null || session.isExpired()) {
			return hasPermissions;
		}

		Set<String> permissions = session.getPermissions();
		Logger.d("permissions "+permissions);
		hasPermissions = Utils.isSubsetOf(PERMISSIONS_USER_FRIENDS, permissions);
		return hasPermissions;
	}

	/**
	 * Checks whether a permissions request can be made with the given session.
	 */
	public static boolean requestPermissions(Activity activity, AccessToken session) {
		if (activity == null || session == null || session.isExpired()) {
			return false;
		}
		return true;
	}
}
