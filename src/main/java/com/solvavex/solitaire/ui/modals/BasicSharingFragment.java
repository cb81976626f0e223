/*
 * Base for share screens that send a message through Facebook, Twitter, email or SMS and record
 * analytics for each step. Subclasses supply the message text and the event tracking. Share
 * actions that leave the app set a close flag, and onResume reads it to close the screen when the
 * user returns. A pending Facebook share is retried on resume once the user is connected. Facebook
 * results reach onFacebookPostFinished either through mCallback or through onFacebookPost.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.social.facebook.FacebookHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zenvevik.android.utils.Logger;

public abstract class BasicSharingFragment extends AnalyticsFragment {

	protected final boolean LAUNCH_OFFICIAL_TWITTER = false;
	/**
	 * Set after an external share screen is launched; checkClosePending consumes it on the next
	 * onResume.
	 */
	protected boolean mClosePending = false;
	protected boolean mFacebookSharePending = false;
	
	/**
	 * The screen closes only after a successful post, so a cancelled or failed post leaves it open
	 * for another try.
	 */
	protected void onFacebookPostFinished(boolean wasPosted){
		if(wasPosted){
			onClose();
		}
	}
	
	/**
	 * Records a post or fail event before handing the result on, so tracking happens even if a
	 * subclass overrides onFacebookPostFinished.
	 */
	FacebookHelper.onFeedDialogClosed mCallback = new FacebookHelper.onFeedDialogClosed() {
		public void onClosed(boolean wasPosted) {
			
			if(wasPosted){
				trackEvent(EventDefinitions.ActionShare.post, EventDefinitions.LabelShare.fb);
			} else {
				trackEvent(EventDefinitions.ActionShare.fail, EventDefinitions.LabelShare.fb);
			}
			
			onFacebookPostFinished(wasPosted);
		}
	};
	
	public void onShareFacebook() {
		String caption = getString(R.string.share_caption);
		String link = getString(R.string.share_link_universal);

		if (ReleaseConfig.isAmazon()) {
			caption = getString(R.string.share_caption_amazon);
			// Amazon builds use their own store link, which ends with this app's package name.
			link = getString(R.string.share_link_amazon)
					+ getNavManager().getPackageName();
		}

		FacebookHelper.doPostToFacebook(this.getNavManager(),
				getString(R.string.app_name), caption,
				getString(R.string.share_description), link, mCallback);
		
		trackEvent(EventDefinitions.ActionShare.click, EventDefinitions.LabelShare.fb);
		trackShareIntention();
	}

	public void onShareTwitter() {
		String msg = getSharingMessage(getString(R.string.twitter_hashtag));
		String link = getString(R.string.share_link_universal);

		onShareTwitter(msg, link);
		// The close flag is set even if no Twitter handler was found and nothing was launched.
		setClosePending(true);
		trackEvent(EventDefinitions.ActionShare.click, EventDefinitions.LabelShare.tw);
		trackShareIntention();
	}

	public void onShareEmail() {
		String msg = getSharingMessage("");

		Intent intent = getEmailIntent(msg);

		String title = "Email..";
		Intent chooser = Intent.createChooser(intent, title);
		startActivity(chooser);
		setClosePending(true);
		trackEvent(EventDefinitions.ActionShare.click, EventDefinitions.LabelShare.email);
		trackShareIntention();
	}

	public void onShareSms() {
		String msg = getSharingMessage("");
		Intent sharingIntent = getSMSIntent(msg);

		String title = "SMS..";

		Intent chooser = Intent.createChooser(sharingIntent, title);

		startActivity(chooser);

		setClosePending(true);
		
		trackEvent(EventDefinitions.ActionShare.click, EventDefinitions.LabelShare.sms);
		trackShareIntention();
	}

	public void onShareTwitter(String msg, String link) {
		if (getNavManager() == null) {
			return;
		}
		// Both values are URL-encoded so spaces or & in the message cannot break the query string.
		String url = String.format(Locale.US,
				"https://twitter.com/intent/tweet?text=%s&url=%s",
				Utils.urlEncode(msg), Utils.urlEncode(link));
		Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		List<ResolveInfo> resolveInfos = getNavManager().getPackageManager()
				.queryIntentActivities(tweetIntent, 0);
		if (resolveInfos != null) {

			try {
				// The intent is started only when at least one activity can handle it; any
				// exception from startActivity is dropped without a message.
				if (resolveInfos.size() > 0) {
					startActivity(tweetIntent);
				}
			} catch (Exception e) {
				return;
			}

		} else {
			return;
		}
	}

	protected void setFacebookPending(boolean pending) {
		mFacebookSharePending = pending;
	}

	protected boolean isFacebookPending() {
		return mFacebookSharePending;
	}

	public void onFacebookPost(String action) {
		Logger.d("FacebookPostEvent " + action);

		if (getNavManager() == null) {
			return;
		}

		// Only the exact action "post" counts as success, "cancel" is tracked separately, and any
		// other value, including null, is treated as a failure.
		if ("post".equals(action)) {
			Logger.d("user posted on Facebook");

			trackEvent(EventDefinitions.ActionShare.post,
					EventDefinitions.LabelShare.fb);
			
			onFacebookPostFinished(true);
			return;
		}
		else if ("cancel".equals(action)) {
			Logger.d("user hit cancel on Facebook");
			trackEvent(EventDefinitions.ActionShare.cancel,
					EventDefinitions.LabelShare.fb);
		}
		else {
			Logger.d("post failed");
			trackEvent(EventDefinitions.ActionShare.fail,
					EventDefinitions.LabelShare.fb);
		}
		
		onFacebookPostFinished(false);
		
	}

	protected void setClosePending(boolean pending) {
		mClosePending = pending;
	}

	protected boolean isClosePending() {
		return mClosePending;
	}

	protected boolean checkFacebookPending() {
		if (mFacebookSharePending) {

			// If the user is not yet connected, the pending flag stays set, so each later onResume
			// tries again.
			if (getNavManager().getUser_2().isFacebookConnected()) {
				FacebookHelper.publishFeedDialog(getNavManager(),
						getString(R.string.app_name),
						getString(R.string.share_caption),
						getString(R.string.share_description),
						getString(R.string.share_link_universal), mCallback);

				setFacebookPending(false);
				return true;
			}
		}
		return false;
	}

	protected boolean checkClosePending() {
		if (isClosePending()) {
			onClose();
			return true;
		}
		return false;
	}
	
	
	@Override
	public void onResume() {
		Logger.d("onResume()");

		super.onResume();

		// A pending close takes priority, so a Facebook retry happens only when the screen is
		// staying open.
		if (checkClosePending() == false) {
			checkFacebookPending();
		}
	}

	public boolean isTwitterAppInstalled() {
		return false;
	}

	public Intent getSMSIntent(String msg) {
		Intent intent = null;
		String pkgName = null;

		if (this.getNavManager() != null) {
			// When a default SMS app is reported, the plain-text send is tied to it; otherwise any
			// app that handles ACTION_SEND may take it.
			pkgName = Telephony.Sms.getDefaultSmsPackage(this.getNavManager());
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);

			if (pkgName != null) {

				intent.setPackage(pkgName);
				return intent;
			}

			return intent;

		} else if (Build.MANUFACTURER.toLowerCase().contains("sony")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:"));
			intent.putExtra("sms_body", msg);
			intent.setType("vnd.android-dir/mms-sms");

			List<ResolveInfo> resolveInfos = getNavManager()
					.getPackageManager().queryIntentActivities(intent, 0);
			if (resolveInfos != null) {
				// If exactly one app matches, a direct text send to that package replaces the sms:
				// view intent.
				if (resolveInfos.size() == 1) {
					String packageName = resolveInfos.get(0).activityInfo.packageName;

					intent = new Intent(Intent.ACTION_SEND);
					intent.setPackage(packageName);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, msg);
				}
			}

		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:"));
			intent.putExtra("sms_body", msg);
			intent.setType("vnd.android-dir/mms-sms");
		}

		return intent;
	}

	public Intent getEmailIntent(String msg) {
		// Using mailto with an empty address and ACTION_SENDTO limits the handlers to email apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "", null));
		intent.putExtra(Intent.EXTRA_TEXT, msg);

		return intent;
	}

	public Intent getSharingIntent() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, " ");
		return intent;
	}

	public Intent filterSMSApps(Intent smsIntent, Intent committedIntent,
			String msg) {
		PackageManager pm = getNavManager().getPackageManager();

		// Fetch list of relevant sms applications
		List<ResolveInfo> smsInfos = pm.queryIntentActivities(smsIntent, 0);
		// Fetch list of relevant share applications
		List<ResolveInfo> shareInfos = pm
				.queryIntentActivities(committedIntent, 0);
		// Compile list
		Intent shareIntent = null;
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

		// Each pairing of an SMS app with a share app from the same package adds one labelled
		// intent, so a package listed twice among the share apps is added twice. For example, SMS
		// apps {A, B} and share apps {A, C} give one entry for A, while shareIntent ends up
		// pointing at B, the last pair built.
		for (ResolveInfo smsInfo : smsInfos) {
			String smsPackageName = smsInfo.activityInfo.packageName;
			for (ResolveInfo shareInfo : shareInfos) {
				shareIntent = new Intent();
				shareIntent.setComponent(new ComponentName(smsPackageName,
						smsInfo.activityInfo.name));
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

				// If the activity has an intersection between the used
				// application's package name and the sms application's
				// package name, add it to the list
				if (smsPackageName
						.equals(shareInfo.activityInfo.packageName)) {
					intentList.add(new LabeledIntent(shareIntent,
							smsPackageName, smsInfo.loadLabel(pm),
							smsInfo.icon));
				}
			}
		}

		// shareIntent stays null only when one of the two lists is empty; in that case the
		// caller's intent is returned unchanged.
		if (shareIntent == null) {
			return committedIntent;
		}

		// Construct a chooser intent with the default behavior
		String title = "sms:";
		// The chooser's base intent is the last one built, and the matched apps are offered
		// through EXTRA_INITIAL_INTENTS.
		Intent chooser = Intent.createChooser(shareIntent, title);

		// Add the intersection of sms and share apps
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				intentList.toArray(new LabeledIntent[intentList.size()]));

		return chooser;
	}

	protected abstract String getSharingMessage(String tag);
	protected abstract void trackEvent(EventDefinitions.ActionShare action, EventDefinitions.LabelShare label);

}
