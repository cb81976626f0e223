/*
 * Wraps the Facebook SDK for the game: it signs the player in, checks publish permissions, shares
 * links, and writes or clears the Facebook fields of the stored User. A login runs
 * performFacebookLogin, then the SDK callback calls performMeRequest, which hands the profile to
 * populateUserDetails; that saves the id, name and token, syncs with the server when online and
 * posts a UserDetailsChangedEvent. Static fields hold state shared by all callers: whether a login
 * is running, a pending publish reauthorization flag and one registered permissions handler. Login
 * and sharing cast the activity to MainActivity to reach its CallbackManager, so both need a
 * MainActivity.
 */
package com.solvavex.solitaire.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.analytics.TwiggyHelper;
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.social.facebook.og.StoryPostHistory;
import com.solvavex.solitaire.ui.BaseFragment;
import com.solvavex.solitaire.ui.MainActivity;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.Notifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {
	public interface onFeedDialogClosed {
		public void onClosed(boolean success);
	}
	
	/**
	 * Fixed-size list from Arrays.asList; getRequiredPermissions copies it into a new list rather
	 * than handing this one out to be changed.
	 */
	public static final List<String> PERMISSION_PUBLISH = Arrays.asList("publish_actions");

	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/**
	 * Holds the handler given to registerPermissionsHandler; only one is kept, and a later call
	 * replaces the earlier one.
	 */
	private static Runnable sPermissionsHandler;
	/**
	 * Set to true by performPermissionsRequest when the token lacks the requested permissions;
	 * being static, it outlives the activity that set it.
	 */
	private static boolean pendingPublishReauthorization = false;

	/**
	 * True from the start of performFacebookLogin until the login is cancelled, fails, or the
	 * follow-up me request completes with any outcome.
	 */
	private static boolean loginInProgress = false;

	public static boolean isLoginInProgress() {
		return loginInProgress;
	}

	private static final String BASE_PICTURE_URL = "https://graph.facebook.com/%s/picture?width=%d&height=%d&access_token=%s";
	public static String getProfilePictureUrl(Context context, String userId, int width, int height) {
		// Locale.US keeps the %d sizes in ASCII digits whatever the device locale; for example,
		// user "42" at 100 by 100 gives .../42/picture?width=100&height=100 with the app's client
		// token appended.
		return String.format(Locale.US, BASE_PICTURE_URL, userId, width, height, getFBClientAccessToken(context));
	}

	public interface FacebookAsyncCallback {
		void onFinish(boolean success);
	}

	/**
	 * Reports through callback whether the user holds every permission in requiredPermissions,
	 * trying the cheap checks first: an empty list passes at once, then permissions cached on User
	 * are used if they are recent, and only otherwise /me/permissions is fetched. The callback may
	 * be null, and on each path it is called exactly once.
	 */
	public static void performPublishPermissionCheckAsync(Context context, final List<String> requiredPermissions, final FacebookAsyncCallback callback) {
		final User user = new User(context);
		if (requiredPermissions.isEmpty()) {
			if (callback != null) {
				callback.onFinish(true);
			}
			return;
		} else if (user.isFacebookConnected() && user.hasRecentPermissions(requiredPermissions)) {
			Logger.d("user has recent permissions");
			final List<String> storedPermissions = Utils.getActivePermissionList(
					user.getPermissionsArray(), requiredPermissions);
			if (Utils.isSubsetOf(requiredPermissions, storedPermissions)) {
				Logger.d("found publish_actions permissions in user prefs");
				if (callback != null) {
					callback.onFinish(true);
				}
				return;
			}
		}
		Logger.d("user doesn't have stored permissions");

		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions",
				null, HttpMethod.GET, new GraphRequest.Callback() {
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					AnalyticsHelper.logCrashlyticsException(new RuntimeException(
							"Error " + response.getError().getErrorCode() + " " + response.getError().getErrorMessage()));
					if (callback != null) {
						callback.onFinish(false);
					}
					return;
				}

				try {
					final JSONArray jsonArray = response.getJSONObject().getJSONArray("data");
					// The raw data array is cached on the User before the subset test, whatever
					// that test returns.
					user.setPermissionArray(jsonArray.toString());
					final List<String> storedPermissions = Utils.getActivePermissionList(
							jsonArray, requiredPermissions);
					if (Utils.isSubsetOf(requiredPermissions, storedPermissions)) {
						Logger.d("found publish_actions permissions in fb response");
						if (callback != null) {
							callback.onFinish(true);
						}
						return;
					}
				} catch (Exception ex) {
					// A missing data field or bad JSON is logged and then treated as lacking
					// permissions, so the callback still gets false.
					AnalyticsHelper.logCrashlyticsException(ex);
				}

				Logger.d("does not have all required permissions: " + requiredPermissions);
				if (callback != null) {
					callback.onFinish(false);
				}
			}
		});
		request.executeAsync();
	}

	public static List<String> getRequiredPermissions() {
		List<String> requiredPermissions = new ArrayList<String>();
		// With the OG story feature off the list is empty, and both permission checks then pass at
		// once.
		if (Config.enabled(FeatureDef.FT_FB_OG_STORY)) {
			requiredPermissions.addAll(PERMISSION_PUBLISH);
		}
		return requiredPermissions;
	}

	/**
	 * Checks against the permissions granted on the given token; an empty request list passes even
	 * with a null token, while a null token fails any non-empty list.
	 */
	public static boolean hasRequiredPermissions(final AccessToken session, final List<String> allPermissions) {
		if (allPermissions.isEmpty()) {
			// no permissions to request
			return true;
		} else if (session != null) {
			// check if user already has the permissions requested
			final Set<String> storedPermissions = session.getPermissions();
			return Utils.isSubsetOf(allPermissions, storedPermissions);
		} else {
			return false;
		}
	}
	
	public static void registerPermissionsHandler(final Runnable applicationPermissionsHandler) {
		sPermissionsHandler = applicationPermissionsHandler;
	}

	/**
	 * Flags a pending publish reauthorization when the session lacks the required permissions.
	 */
	public static boolean performPermissionsRequest(final Activity activity, final AccessToken session, final List<String> allPermissions) {
		// if not granted, save flag and return
		if (!hasRequiredPermissions(session, allPermissions)) {
			// Only the missing case touches the flag; a token that already has the permissions
			// returns true and leaves an earlier true flag as it is.
			pendingPublishReauthorization = true;
			return false;
		}
		
		return true;
	}
	/**
	 * Fetches the user's profile and stores the user details.
	 */
	public static void performMeRequest(final Activity activity, final FacebookConnectListener connectListener, final AccessToken session) {
		GraphRequest.newMeRequest(session, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject user, GraphResponse response) {
				// Cleared first so every outcome below, success or failure, ends the login state.
				loginInProgress = false;
				// Only a failure whose underlying cause is a ConnectException counts as a network
				// error; other errors that come with a null user go to the branch that logs out
				// and reports onFailed(false).
				if (response.getError() != null && response.getError().getException() != null &&
						response.getError().getException().getCause() instanceof ConnectException) {
					if (connectListener != null) {
						connectListener.onFailed(true); // network error
					}
					return;
				}

				if (user != null) {
					// The stored token is read from the SDK's current token, not from the session
					// argument, so the login must already have set it.
					populateUserDetails(activity, user, AccessToken.getCurrentAccessToken().getToken());
					if (connectListener != null) {
						connectListener.onSuccess();
					}
				} else {
					// A response with no profile logs the SDK out and reports a failure that is
					// not a network error.
					LoginManager.getInstance().logOut();
					if (connectListener != null) {
						connectListener.onFailed(false);
					}
				}
			}
	    }).executeAsync();
	}

	/**
	 * Starts a Facebook login with read permissions.
	 */
	public static void performFacebookLogin(final Activity activity, final FacebookConnectListener connectListener) {
		loginInProgress = true;
		// Asks only for email and public_profile read permissions; publish permissions are checked
		// separately by the permission helpers.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
		// The callback goes on MainActivity's CallbackManager, so the activity must be a
		// MainActivity, or the cast throws ClassCastException, and it must forward its activity
		// results to that manager.
		LoginManager.getInstance().registerCallback(((MainActivity) activity).getCallbackManager(), new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				AccessToken mAccessToken = loginResult.getAccessToken();
				// Login success alone does not finish the flow: performMeRequest clears
				// loginInProgress and tells the listener once the profile arrives.
				performMeRequest(activity, connectListener, mAccessToken);
			}

			@Override
			public void onCancel() {
				loginInProgress = false;
				// A UserDetailsChangedEvent with no details tells listeners there is no signed-in
				// Facebook user; a cancel reaches the listener as onFailed(true), the same as a
				// network error.
				GlobalEventBus.get().post(new UserDetailsChangedEvent(null));
				if (connectListener != null) {
					connectListener.onFailed(true);
				}
			}

			@Override
			public void onError(FacebookException error) {
				loginInProgress = false;
				// Same cleanup as onCancel, plus the error text is recorded in Crashlytics.
				GlobalEventBus.get().post(new UserDetailsChangedEvent(null));
				if (connectListener != null) connectListener.onFailed(true);
				FirebaseCrashlytics.getInstance().recordException(new RuntimeException("facebook error: " + error.toString()));
			}
		});
	}

	/**
	 * Shares a link when the stored user is connected; otherwise it starts a connect from the
	 * first visible fragment, which must be a BaseFragment, and nothing is shared. Returns false
	 * in both branches.
	 */
	public static boolean doPostToFacebook(MainActivity activity, String title,
                                           String description,
                                           String caption, String hrefLink, onFeedDialogClosed onClose) {
		
		if (activity.getUser_2().isFacebookConnected() ) {
			publishFeedDialog(activity, title, description,caption,hrefLink, onClose );
		}
		else {
			List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
			if (fragments != null) {
				for (Fragment fragment : fragments) {
					if (fragment != null && fragment.isVisible()) {
						((BaseFragment)fragment).performFacebookConnect();
						// Only the first visible fragment starts the connect.
						break;
					}
				}
			}
		}
		return false;
	}

	public static void publishFeedDialog(final Activity activity, String title, String description,
                                         String caption, String hrefLink, final onFeedDialogClosed onClose) {
		final AccessToken session = AccessToken.getCurrentAccessToken();
		// A missing or expired token shows an error alert and stops before any dialog is built.
		if (session == null || session.isExpired()) {
			Notifier.alert(activity, activity.getString(R.string.sharing_message_error));
			return;
		}

		// The shared content is built from hrefLink alone.
		ShareLinkContent shareContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(hrefLink)).build();

		ShareDialog shareDialog = new ShareDialog(activity);
		// The outcome goes out as a FacebookPostEvent: "post", "cancel" or "error".
		shareDialog.registerCallback(((MainActivity) activity).getCallbackManager(), new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				GlobalEventBus.get().post(new FacebookPostEvent(new FacebookHelper(), "post"));
			}

			@Override
			public void onCancel() {
				GlobalEventBus.get().post(new FacebookPostEvent(new FacebookHelper(), "cancel"));
			}

			@Override
			public void onError(FacebookException error) {
				GlobalEventBus.get().post(new FacebookPostEvent(new FacebookHelper(), "error"));
			}
		});
		// AUTOMATIC lets the SDK choose between the native app and the web dialog.
		shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
	}

	public static void populateUserDetails(Context context, final JSONObject fb_user, String fbToken) {
		User user = new User(context);
		// optString returns an empty string for a missing id or name, so those are stored as empty
		// rather than null.
		String fbId = fb_user.optString("id");
		String userName = fb_user.optString("name");
		user.setFacebookId(fbId);
		user.setName(userName);
		user.setFacebookToken(fbToken);

		// The server sync is skipped offline; the local fields, analytics status and event below
		// are still updated.
		if (ConnectivityUtils.hasNetworkConnection(context)) {
			ApiHelper.makeSyncRequest(context, user);
		}

		GoogleAnalyticsHandler.setFacebookStatus(EventDefinitions.FacebookStatus.logged_in);
		GlobalEventBus.get().post(new UserDetailsChangedEvent(new FacebookHelper(), fbId, userName));
		TwiggyHelper.FacebookLogin(fbId);
	}

	public static void disconnectFacebook(Context context) {
		User user = new User(context);
		// The old id is read before clearing so TwiggyHelper.FacebookDisconnect can still be given
		// it.
		String prev_fbId = user.getFacebookId();
		user.setFacebookId(null);
		user.setFacebookToken(null);
		user.setUserId(null);
		user.setCountry(-1);
		user.setName(null);
		// reset session id, only if this is a Facebook-only not-linked logged in player
		if (user.getPlayGamesId() == null ) {
			user.resetSessionId();
			// clearing the locally stored leaderboard wins as well
			LeaderboardApiHelper.setLeaderboardLocalWins(context, "");
		}
		// The SDK logout and the TwiggyHelper disconnect call happen only when an SDK token
		// exists.
		if (AccessToken.getCurrentAccessToken() != null ) {
			// finishing FB session
			LoginManager.getInstance().logOut();
			TwiggyHelper.FacebookDisconnect(prev_fbId);
		}

		// Story post history is cleared on every disconnect, with or without an SDK token.
		StoryPostHistory.clearAll(context);
		GoogleAnalyticsHandler.setFacebookStatus(EventDefinitions.FacebookStatus.disconnected);
		GlobalEventBus.get().post(new UserDetailsChangedEvent(new FacebookHelper()));
	}


	/**
	 * Builds the app-level token as app id and client token joined by a pipe, so id 123 and token
	 * abc give 123|abc; with FT_QA_SETTINGS on, the QA id and token replace both parts.
	 */
	public static String getFBClientAccessToken(Context context) {
		String token = String.format("%s|%s", context.getResources().getString(R.string.fb_app_id),
				context.getResources().getString(R.string.fb_app_client_token));
		if (Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
			// QA builds use the test app credentials
			token = String.format("%s|%s", context.getResources().getString(R.string.fb_app_id_test),
					context.getResources().getString(R.string.fb_app_client_token_qa));
		}

		return token;
	}

	/**
	 * No-op defaults let callers override only the callbacks they need; networkError is true for
	 * cancel, SDK errors and ConnectException failures, and false when the profile request returns
	 * no user.
	 */
	public static abstract class FacebookConnectListener {
		public void onSuccess() {}
		public void onFailed(boolean networkError) {}
	}
}
