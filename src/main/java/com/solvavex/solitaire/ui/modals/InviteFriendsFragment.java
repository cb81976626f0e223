/*
 * Shows a paged list of Facebook friends to invite and sends invitations to whichever friends are
 * selected. The friend list is either passed in through setParams or loaded with a Graph request.
 * It is split into pages of chunkSize friends, and each page is a FriendListFragment. Those pages
 * report selection and visibility over the global event bus, and this fragment combines them into
 * the selection, the count label, the seek bar and the button text. After a successful invite, the
 * invited friends are removed and the pager is rebuilt from the rest; if an app invite dialog
 * opens instead, the list is hidden and the fragment closes on a FacebookPostEvent.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.LocalizedStringDimension;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.events.SelectionEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.events.VisibilityChangedEvent;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.social.facebook.FacebookInviteFriends;
import com.solvavex.solitaire.social.facebook.InviteFriendsCache;
import com.solvavex.solitaire.social.facebook.SelectableFriend;
import com.solvavex.solitaire.social.facebook.og.StoryHandler;
import com.solvavex.solitaire.ui.anim.AnimationUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsFragment extends AnalyticsFragment {
	public static final LocalizedStringDimension TEXT_TITLE = new LocalizedStringDimension(
			DimensionDef.DimensionId.text_invite_friends_title);

	@Override
	protected void setParams(Bundle params) {
		super.setParams(params);
		// data is replaced only when the key is present; onActivityCreated fetches from Facebook
		// only while data is still null.
		if (params.containsKey("data")) {
			data = params.getParcelableArrayList("data");
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_invite_friends;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration is needed for the @Subscribe methods to receive events; it is paired with
		// the unregister in onDestroy.
		GlobalEventBus.get().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is reported to analytics instead of being thrown out of
		// onDestroy.
		try {
			GlobalEventBus.get().unregister(this);
		} catch (Exception ex) {
			AnalyticsHelper.logCrashlyticsException(ex);
		}
	}

	@Override
	public String getScreenName() {
		return "Invite Friends";
	}

	/**
	 * Keyed by page position. A hidden page is stored as null rather than removed, so
	 * getCurrentSelected counts only pages currently reported visible.
	 */
	HashMap<Integer, FriendListFragment> visibleLists = new HashMap<Integer, FriendListFragment>();
	private View bodyContainer;

	@Subscribe
	public void onSelectionChange(SelectionEvent event) {
		if (event.sender instanceof FriendListFragment) {
			updateSelectCount();
		}
	}

	@Subscribe
	public void onListVisibilityChanged(VisibilityChangedEvent event) {
		if (event.sender instanceof FriendListFragment) {
			FriendListFragment sender = (FriendListFragment) event.sender;
			visibleLists.put(sender.getPosition(), event.isVisible() ? sender
					: null);
		}
	}

	@Subscribe
	public void onUserDetailsChanged(UserDetailsChangedEvent event) {
		if (getNavManager() == null) {
			return;
		}
		if (event.sender instanceof FacebookHelper) {
			// A new request is made only if onActivityCreated found permissions missing. The flag
			// is cleared first so later user-detail events do not request again.
			if (waitingPermission) {
				if (FacebookInviteFriends.hasPermissions(getNavManager())) {
					waitingPermission = false;
					requestData();
				}
			}
		}
	}

	/**
	 * Friends per pager page; for example, 95 friends give three pages of 40, 40 and 15.
	 */
	private final int chunkSize = 40;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		btnGet = findViewById(R.id.btnGet, Button.class);
		txtTitle = findViewById(R.id.txtTitle, TextView.class);
		txtSelected = findViewById(R.id.txtSelected, TextView.class);
		bodyContainer = findViewById(R.id.bodyContainer);

		// Sharing stays unchecked for a day after the user unchecked it
		long lastUncheckTs = StoryHandler.getSharingCbUncheckTs(getNavManager());
		checkShare = findViewById(R.id.unCheckShareOnFb, CheckBox.class);
		checkShare.setVisibility(View.INVISIBLE);
		// The box is checked only if more than a day has passed since the stored uncheck time.
		// Checking it stores 0, so the next open always starts checked.
		checkShare.setChecked(System.currentTimeMillis() - lastUncheckTs > TimeUnit.DAYS.toMillis(1));
		checkShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StoryHandler.setSharingCbUncheckTs(getActivity(), isChecked ? 0 : System.currentTimeMillis());
			}
		});

		checkSelectAll = findViewById(R.id.checkSelectAll, CheckBox.class);
		checkSelectAll
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// This event has this fragment as sender, so onSelectionChange ignores it;
						// the count is refreshed by the pages' own SelectionEvents.
						GlobalEventBus.get().post(
								new SelectionEvent(InviteFriendsFragment.this,
										isChecked));
					}
				});
		pager = findViewById(R.id.pager, ViewPager.class);

		imgLoading = findViewById(R.id.imgLoading, ImageView.class);
		if (imgLoading != null) {
			AnimationUtils.startAnimationDrawable(imgLoading);
		}
		txtMessage = findViewById(R.id.txtMessage, TextView.class);
		containerLoading = findViewById(R.id.containerLoading);
		btnGet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected the button does nothing; getFreeMagic repeats the check
				// and shows a toast.
				if (getCurrentSelected().size() > 0) {
					getFreeMagic();
				}
			}
		});

		bulletContainer = findViewById(R.id.bulletContainer);
		imgArrowLeft = findViewById(R.id.arrowLeft, ImageView.class);
		imgArrowRight = findViewById(R.id.arrowRight, ImageView.class);
		imgBulletLeft = findViewById(R.id.bulletLeft, ImageView.class);
		imgBulletRight = findViewById(R.id.bulletRight, ImageView.class);
		imgBulletCenter = findViewById(R.id.bulletCenter, ImageView.class);

		bullets[0] = imgBulletLeft;
		bullets[1] = imgBulletCenter;
		bullets[2] = imgBulletRight;

		seekBar = findViewById(R.id.seekBar, SeekBar.class);
		if (seekBar != null) {
			// Consuming every touch makes the seek bar display-only; it just mirrors the selection
			// set in updateSelectCount.
			seekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		// Sets the button label before any data has loaded.
		updateButtonGet();
	}

	ImageView imgArrowLeft;
	ImageView imgArrowRight;
	ImageView imgBulletLeft;
	ImageView imgBulletRight;
	ImageView imgBulletCenter;
	/**
	 * Page indicators in left, center, right order, filled in onViewCreated.
	 */
	private ImageView[] bullets = new ImageView[3];

	@Subscribe
	public void onFacebookPost(FacebookPostEvent event) {
		if (mPendingOgPost) onClose();
	}

	/**
	 * size is the last page index (count - 1), and the position is mapped proportionally onto at
	 * most three bullets. With 5 pages (size 4), position 1 gives ceil(0.25*2)=1 (center) and
	 * position 3 gives ceil(1.5)=2 (right). With no pages, size is -1, so maxBullet is -1 and
	 * every bullet and arrow is hidden.
	 */
	private void updateBullets(int position, int size) {
		int totalBullets = bullets.length - 1;
		int maxBullet = Math.min(size, totalBullets);
		int current = size == 0 ? 0 : (int) Math
				.ceil(((float) position / size) * (float) maxBullet);
		if (position <= 0) {
			current = 0;
		}
		if (position >= size) {
			current = maxBullet;
		}
		for (int i = 0; i < bullets.length; i++) {
			if (i > maxBullet) {
				bullets[i].setVisibility(View.GONE);
			} else {
				bullets[i].setVisibility(View.VISIBLE);
				if (i == current) {
					bullets[i].setImageResource(R.drawable.bullet_dark);
				} else {
					bullets[i].setImageResource(R.drawable.bullet_light);
				}
			}
		}
		if (position > 0) {
			imgArrowLeft.setVisibility(View.VISIBLE);
		} else {
			imgArrowLeft.setVisibility(View.INVISIBLE);
		}
		if (position < size) {
			imgArrowRight.setVisibility(View.VISIBLE);
		} else {
			imgArrowRight.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Union of selected uids over all visible pages; the set collapses a uid selected on two
	 * pages.
	 */
	private Set<String> getCurrentSelected() {
		Set<String> set = new HashSet<String>();
		for (FriendListFragment frag : visibleLists.values()) {
			if (frag != null) {
				set.addAll(frag.getSelectedUids());
			}
		}
		return set;
	}

	/**
	 * Sending is possible only with a live, unexpired token. A missing token, or showDialog
	 * returning false, ends in the failure toast. The outcome callback always tracks the invite
	 * count; only on success are friends removed from the list.
	 */
	private void getFreeMagic() {
		final Set<String> selectedFriends = getCurrentSelected();
		Logger.d("size " + selectedFriends.size() + " " + selectedFriends);

		if (selectedFriends.size() == 0) {
			Toast.makeText(getNavManager().getApplicationContext(),
					"No friends are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		final int numInvited = selectedFriends.size();
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		boolean result;
		if (accessToken == null || accessToken.isExpired()) {
			result = false;
		} else {
			result = FacebookInviteFriends
					.showDialog(
							getNavManager(),
							getResources().getString(
									R.string.invite_friends_message),
							selectedFriends, new FacebookInviteFriends.IOnFinish() {
								@Override
								public void onFinish(boolean result) {
									Logger.d("result: " + result);
									GoogleAnalyticsHandler.track(EventDefinitions.Category.invite_fb,
											EventDefinitions.ActionInvite.send.name(),
											EventDefinitions.LabelFriends.getNumValue(numInvited),
											numInvited);
									if (result) {
										ArrayList<SelectableFriend> remaining = new ArrayList<SelectableFriend>();
										if (Config.enabled(FeatureDef.FT_INVITE_FRIENDS_COOLDOWN_ON_INVITE)) {
											if (getNavManager() != null) {
												InviteFriendsCache inviteCache = InviteFriendsCache.get(getNavManager());
												// The cooldown cache is keyed by friend names,
												// matching the isOnCooldown(item.getName()) check in
												// parseResponse.
												Set<String> mNames = getNameSet(selectedFriends);
												inviteCache.onInvitedFriends(mNames);
											}
										}
										if (data != null) {
											for (SelectableFriend f : data) {
												if (!selectedFriends.contains(f
														.getUid())) {
													remaining.add(f);
												}
											}
											// The old pages are replaced by a new adapter, so
											// their entries are dropped to keep stale selections
											// out of getCurrentSelected.
											visibleLists.clear();
											onData(data = remaining);
										}
									}
								}
							});
		}
		if (!result) {
			Toast.makeText(getNavManager().getApplicationContext(),
					"Couldn't invite friends", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps selected uids back to names through data by a nested scan. Entries with a null uid or
	 * an empty name are skipped, and repeated names collapse; with null data the result is empty.
	 */
	private Set<String> getNameSet(Set<String> selectedFriends) {
		Set<String> mResult = new HashSet<>();
		if (data == null) return mResult;
		for (SelectableFriend f: data) {
			for (String uid: selectedFriends) {
				if (f.getUid() != null && f.getUid().equals(uid)) {
					if (!TextUtils.isEmpty(f.getName())) {
						mResult.add(f.getName());
					}
				}
			}
		}
		return mResult;
	}
	Button btnGet;
	CheckBox checkSelectAll;
	CheckBox checkShare;
	ImageView  imgLoading;

	TextView txtTitle;
	ViewPager pager;
	TextView txtMessage;
	TextView txtSelected;

	SeekBar seekBar;

	View containerLoading;
	View bulletContainer;

	/**
	 * Set when the first load could not start because Facebook permissions were missing.
	 */
	@SuppressWarnings({ "WeakerAccess", "FieldCanBeLocal" })
	private boolean waitingPermission;
	/**
	 * True once the app invite dialog has been shown, so the next FacebookPostEvent closes this
	 * screen.
	 */
	private boolean mPendingOgPost = false;

	/**
	 * false shows only the loading container. true shows the controls and the pager, but only if
	 * the adapter has at least one page. Otherwise the loading container is reused to show the
	 * not-available message, with the spinner hidden and select-all removed.
	 */
	private void show(boolean status) {

		int visibleContent = status ? View.VISIBLE : View.INVISIBLE, visiblePager = status ? View.VISIBLE
				: View.GONE, visibleLoading = status ? View.GONE : View.VISIBLE;

		btnGet.setVisibility(visibleContent);
		txtSelected.setVisibility(visibleContent);
		checkSelectAll.setVisibility(visibleContent);
		if (checkShare != null) checkShare.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
		containerLoading.setVisibility(visibleLoading);
		bulletContainer.setVisibility(visibleContent);
		if (visiblePager == View.VISIBLE) {
			if (pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
				pager.setVisibility(View.VISIBLE);
				containerLoading.setVisibility(View.GONE);
			}
			else {
				txtMessage.setText(R.string.invite_friends_not_available);
				pager.setVisibility(View.GONE);
				containerLoading.setVisibility(View.VISIBLE);
				imgLoading.setVisibility(View.INVISIBLE);
				checkSelectAll.setVisibility(View.GONE);
			}
		} else {
			pager.setVisibility(View.GONE);
		}

	}

	/**
	 * A null message hides the text. In both cases the spinner stops, and the controls stay hidden
	 * as show(false) left them.
	 */
	private void showError(String message) {
		if (message == null) {
			txtMessage.setVisibility(View.INVISIBLE);
		} else {
			txtMessage.setText(message);
		}
		imgLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Try app invites
		if (FacebookInviteFriends.showAppInviteDialog(getNavManager(), getNavManager().getCallbackManager(), getNavManager().getUser_2().getFacebookId())) {
			bodyContainer.setVisibility(View.INVISIBLE);
			mPendingOgPost = true;
			return;
		}

		try {
			// A failed title lookup is reported but does not stop the screen from loading.
			txtTitle.setText(TEXT_TITLE.get(getNavManager()));
		} catch (Exception e) {
			AnalyticsHelper.logCrashlyticsException(e);
		}
		if (data == null) {
			// requestData returns false when the user is not connected, the token is missing or
			// expired, or the request was not started. With permissions present, show(true) then
			// finds no adapter and shows the not-available message.
			boolean requested = requestData();
			if (!requested) {
				if (FacebookInviteFriends.hasPermissions(getActivity())) {
					show(true);
					Logger.d("not logged In");
				} else {
					Logger.d("don't have permissions");
					waitingPermission = true;
				}
			}

		} else {
			// Data supplied through setParams is shown without a network request.
			onData(data);
		}

	}

	private boolean requestData() {
		if (getNavManager().getUser_2().isFacebookConnected()) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null && !accessToken.isExpired()) {
				show(false);
				GraphRequest.Callback callback = new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						// On error the spinner stops and the message is shown. A successful
						// response is applied only while the fragment is still added, because
						// onData uses its views and fragment manager.
						if (response.getError() != null) {
							showError(response.getError().getErrorMessage());
							GoogleAnalyticsHandler.track(EventDefinitions.Category.grant_fb, EventDefinitions.LabelFriends.fail.name(), null, 0);
						} else if (isAdded()) {
							onResponse(response);
						}
					}
				};
				return FacebookInviteFriends.tryGetInvitableFriends(getNavManager(),
						accessToken, callback);
			}
		}
		return false;
	}

	private void onData(List<SelectableFriend> data) {
		if (data != null && data.size() > 0) {
			GoogleAnalyticsHandler.track(EventDefinitions.Category.grant_fb, EventDefinitions.LabelFriends.success.name(), null, data.size());
		}
		// A fresh adapter is built on every call, so the pages always reflect the current list.
		PageAdapter adapt = new PageAdapter(getFragmentManager());
		adapt.setData(data);
		pager.setAdapter(adapt);
		pager.setCurrentItem(0);
		updateBullets(pager.getCurrentItem(), pager.getAdapter()
				.getCount() - 1);
		updateSelectCount();
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateBullets(pager.getCurrentItem(), pager.getAdapter()
						.getCount() - 1);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				boolean idle = (state == ViewPager.SCROLL_STATE_IDLE);
				// Sending and select-all are blocked while a swipe is in progress. The count is
				// recomputed when scrolling settles, because page visibility changes during the
				// swipe.
				btnGet.setEnabled(idle);
				checkSelectAll.setEnabled(idle);
				if (idle) {
					updateSelectCount();
				}
			}
		});
		show(true);
	}

	private ArrayList<SelectableFriend> data;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under the same "data" key that setParams reads.
		if (savedInstanceState != null) {
			savedInstanceState.putParcelableArrayList("data", data);
			savedInstanceState.putBoolean("select_all",
					checkSelectAll.isChecked());
		}
	}

	/**
	 * Slices the friend list into chunkSize pages, each built as a new FriendListFragment.
	 */
	private class PageAdapter extends FragmentStatePagerAdapter {
		List data;

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The slice is [start, min(end, size)); for 95 friends, page 2 covers 80..95.
			int start = position * chunkSize, end = start + chunkSize;
			FriendListFragment frag = new FriendListFragment();
			List sub = data.subList(start, end > data.size() ? data.size()
					: end);
			frag.setData(sub, getNavManager().getLayoutInflater(),
					isSingle(getActivity()));
			frag.setPosition(position);
			// New pages take the current select-all state so they match the checkbox.
			frag.setSelectAll(checkSelectAll.isChecked());
			return frag;
		}

		@Override
		public int getCount() {
			if (data == null) {
				return 0;
			}
			// Ceiling division: 80 friends give 2 pages and 81 give 3.
			return (data.size() / chunkSize)
					+ ((data.size() % chunkSize) > 0 ? 1 : 0);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		public void setData(List data) {
			this.data = data;
		}
	};

	private void onResponse(GraphResponse response) {
		// Stores the parsed list in the field before rebuilding, so invites and saved state use
		// it.
		onData(data = parseResponse(response));
	}

	/**
	 * Label reads selected/total plus the button text, for example "3/95 ...". The seek bar uses
	 * the total as max and the selection as progress.
	 */
	private void updateSelectCount() {
		if (getActivity() != null && isAdded()) {
			int size = getDataSize(data);
			String str = String.format(Locale.US, "%d/%d %s",
					getCurrentSelected().size(), size, getString(R.string.button_free_magic));
			txtSelected.setText(str);
			if (seekBar != null) {
				seekBar.setMax(size);
				seekBar.setProgress(getCurrentSelected().size());
			}
			updateButtonGet();
		}
	}

	private void updateButtonGet() {
		// The button label switches between the get and continue strings depending on whether
		// anything is selected.
		boolean mAnySelected = getCurrentSelected().size() > 0;
		if (btnGet != null) btnGet.setText(getString(mAnySelected ? R.string.invite_friends_get : R.string.invite_friends_continue));
	}

	private int getDataSize(List<SelectableFriend> data) {
		if (data == null) {
			return 0;
		} else {
			return data.size();
		}
	}

	/**
	 * Reads the "data" array from the response. With the cooldown feature on, a friend is dropped
	 * if their name is on cooldown or there is no nav manager. A JSONException ends parsing and
	 * keeps the items read so far; a missing array gives an empty list.
	 */
	private ArrayList<SelectableFriend> parseResponse(GraphResponse response) {
		ArrayList<SelectableFriend> result = new ArrayList<SelectableFriend>();
		JSONObject json = response.getJSONObject();
		if (json != null) {
			try {
				if (json.optJSONArray("data") != null) {
					JSONArray array = json.getJSONArray("data");
					for (int i = 0; i < array.length(); ++i) {
						SelectableFriend item = SelectableFriend.make(array.getJSONObject(i));
						if (Config.enabled(FeatureDef.FT_INVITE_FRIENDS_COOLDOWN_ON_INVITE)) {
							if (getNavManager() != null && !InviteFriendsCache.get(getNavManager()).isOnCooldown(item.getName())) {
								result.add(item);
							} else {
								Logger.d("Already invited recently " + item.getName());
							}
						} else {
							result.add(item);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Portrait orientation counts as single.
	 */
	private boolean isSingle(Context context) {
		return !Utils.isLandscape(context);
	}

	@Override
	public boolean onBackPressed()
	{
		// With nothing selected this returns true directly and skips the superclass handling.
		if (getCurrentSelected().size() == 0) {
			return true;
		}
		return super.onBackPressed();
	}

	public static boolean isEnabled(boolean win) {
		// Requires the invite feature flag, plus the win flag after a win or the lose flag after a
		// loss.
		return Config.enabled(FeatureDef.FT_INVITE_FRIENDS) &&
				(win && Config.enabled(FeatureDef.FT_NAVIGATION_INVITE_ON_WIN) || (!win && Config.enabled(FeatureDef.FT_NAVIGATION_INVITE_ON_LOSE)));
	}
}
