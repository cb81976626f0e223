/*
 * Shows the leaderboard-reset winner modal: it grants a magic reward, highlights the reward amount
 * in the message and offers a Facebook share. onActivityCreated credits MAGIC_REWARD plus any
 * pending leaderboard reward once per fresh creation, keeps the total pending if crediting fails,
 * then overwrites the pending reset. The Facebook button's background follows the login state. It
 * is refreshed on activity creation, on every resume, and when FacebookHelper sends a user-details
 * change over the global event bus. Continue and back both close the dialog through onClose.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.social.facebook.og.StoryHandler;
import com.solvavex.solitaire.ui.views.FacebookProfileView;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

public class LeaderboardResetWinnerFragment extends BasicSharingFragment {

    /**
     * Fixed number of magic units granted to a winner, also shown highlighted in the reward
     * message.
     */
    public static final int MAGIC_REWARD = 5;

    Button btnFacebook;
    TextView btnContinue;
    TextView txtReward;

    FacebookProfileView imgAvatar;

    CheckBox checkShare;


    /**
     * A Facebook post event closes the dialog only while this is true.
     */
    private boolean mPendingOgPost = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ldb_reset_winner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgAvatar = findViewById(R.id.imgProfileView, FacebookProfileView.class);

        btnFacebook = (Button) findViewById(R.id.btnFbConnect);
        if (btnFacebook != null) {
            btnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the share without closing the dialog.
                    onShareFacebook();
                }
            });
        }

        btnContinue = findViewById(R.id.btnContinue, TextView.class);
        if (btnContinue != null) {
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        txtReward = findViewById(R.id.txtMessage2, TextView.class);
        if (txtReward != null) {
            String text = getString(R.string.ldb_reset_message_winner, MAGIC_REWARD);

            // highlight the first run of digits (the reward amount)
            int digitStart = -1;
            // digitEnd defaults to the full length, so a digit run that reaches the end of the
            // text still gets a closing index.
            int digitEnd = text.length();
            boolean digitFound = false;
            // Finds the first digit, then stops at the first non-digit after it. For "You won 5
            // magic" this gives digitStart 8 and digitEnd 9, and any later digits are ignored.
            for (int i = 0; i < text.length(); i++) {
                if (Character.isDigit(text.charAt(i))) {
                    if (!digitFound) {
                        digitFound = true;
                        digitStart = i;
                    }
                } else {
                    if (digitFound) {
                        digitEnd = i;
                        break;
                    }
                }
            }

            // If the localized text contains no digit, the plain string is shown unstyled.
            if (digitFound) {
                SpannableString spannable = new SpannableString(text);
                // The teal span covers characters from digitStart up to, but not including,
                // digitEnd, which is just the reward number.
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.button_teal)), digitStart, digitEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                txtReward.setText(spannable);
            } else {
                txtReward.setText(text);
            }
        }

        long uncheckShareTs = StoryHandler.getSharingCbUncheckTs(getActivity());
        boolean isChecked = System.currentTimeMillis() - uncheckShareTs > TimeUnit.DAYS.toMillis(1);

        checkShare = findViewById(R.id.unCheckShareOnFb, CheckBox.class);
        if (checkShare != null) {
            checkShare.setVisibility(View.INVISIBLE);
            checkShare.setChecked(isChecked);
            checkShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StoryHandler.setSharingCbUncheckTs(getActivity(), isChecked ? 0 : System.currentTimeMillis());
                }
            });
        }
    }

    private void shareAndClose() {
        onBackPressed();
    }

    @Override
    public void onShareFacebook() {
        String shareCaption = getString(R.string.share_caption);
        String shareLink = getString(R.string.share_link_universal);
        // When ReleaseConfig.isAmazon() is true, the alternate caption is used, and the link is
        // the alternate prefix followed by the app's package name.
        if (ReleaseConfig.isAmazon()) {
            shareCaption = getString(R.string.share_caption_amazon);
            shareLink = getString(R.string.share_link_amazon) + getNavManager().getPackageName();
        }
        FacebookHelper.doPostToFacebook(getNavManager(),
                getString(R.string.app_name), shareCaption,
                getString(R.string.share_description),
                shareLink, null);
        trackEvent(EventDefinitions.ActionShare.click, EventDefinitions.LabelShare.fb);
        trackShareIntention();
    }

    @Subscribe
    public void onFacebookPost(FacebookPostEvent event) {
        if (mPendingOgPost) {
            onBackPressed();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handleFacebookLoginState();
        // A recreation gets the saved state, from the platform or, on rotation, as arguments.
        boolean recreated = savedInstanceState != null
                || (getArguments() != null && getArguments().containsKey(STATE));
        // Skipping the reward on recreation keeps a rotation or restored state from crediting it
        // twice; the FT_LEADERBOARD_REWARD feature flag must also be on.
        if (!recreated && Config.enabled(FeatureDef.FT_LEADERBOARD_REWARD)) {
            // Adds any stored pending leaderboard reward, read with argument 1, to MAGIC_REWARD:
            // with 3 pending, 8 is credited.
            int rewardValue = MagicHelper.getPendingRewardLeaderboard(getActivity(), 1) + MAGIC_REWARD;
            boolean setReward = getNavManager().getMagicHelper().addReward(rewardValue, EventDefinitions.LabelMagicIn.reward_leaderboard);
            // On success the pending value becomes 0; on failure the whole sum, 8 in the example,
            // is saved so it is not lost.
            MagicHelper.setPendingRewardLeaderboard(getActivity(), 1, setReward ? 0 : rewardValue);
        }
        // Written on every activity creation, recreated or not, after the reward step.
        LeaderboardApiHelper.setPendingReset(getActivity(), "-1", "-1");
    }


    /**
     * Returns early without a navigation manager. Otherwise btnFacebook must already be bound,
     * which onViewCreated does before onActivityCreated and onResume run.
     */
    private void handleFacebookLoginState() {
        if (getNavManager() == null) {
            return;
        }
        // A connected user gets the share background and anyone else the connect background; the
        // avatar is refreshed in both cases.
        if (getNavManager().getUser_2().isFacebookConnected()) {
            btnFacebook.setBackgroundResource(R.drawable.bg_button_weekly_winner_facebook_share);
        } else {
            btnFacebook.setBackgroundResource(R.drawable.bg_button_weekly_winner_facebook_connect);
        }
        if (imgAvatar != null) {
            imgAvatar.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleFacebookLoginState();
    }

    @Override
    public String getScreenName() {
        return "Leaderboard Reset Winner";
    }

    @Override
    public boolean onBackPressed() {
        // Without a navigation manager, the press is not handled and onClose is not called.
        if (getNavManager() == null) {
            return false;
        }
        onClose();
        return true;
    }

    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent event) {
        // Only changes sent by FacebookHelper update the button and avatar; events from any other
        // sender are ignored.
        if (!(event.sender instanceof FacebookHelper)) {
            return;
        }
        handleFacebookLoginState();
    }

    @Override
    protected String getSharingMessage(String tag) {
        // Returns null for every tag.
        return null;
    }

    @Override
    protected void trackEvent(EventDefinitions.ActionShare action, EventDefinitions.LabelShare label) {

    }
}
