/*
 * Shows a modal that credits the pending invite reward and then closes. On claim, rewardMagic adds
 * the pending amount through the navigation manager's magic helper, then shareAndClose dismisses
 * the screen through onBackPressed. The fragment stays registered on the global event bus from
 * onCreate until onDestroy, so onFacebookPost can receive post events while it lives.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.social.facebook.og.StoryHandler;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

public class InviteRewardFragment extends AnalyticsFragment {

    CheckBox checkShare;

    /**
     * A Facebook post event closes the screen only while this is true.
     */
    private boolean mPendingOgPost = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invite_reward;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failing unregister is reported to Crashlytics rather than thrown out of onDestroy.
        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button btn = findViewById(R.id.btnClaim, Button.class);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The credit runs before closing, so the reward is applied even though the
                    // screen goes away right after.
                    rewardMagic();
                    shareAndClose();
                }
            });
        }

        View btnClose = findViewById(R.id.btnClose);

        checkShare = findViewById(R.id.unCheckShareOnFb, CheckBox.class);

        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        TextView txt = findViewById(R.id.txtMessage1, TextView.class);
        if (txt != null) {
            // The message is formatted with the same pending amount that rewardMagic will credit.
            txt.setText(getString(R.string.invite_friends_reward, MagicHelper.getPendingRewardInvite(txt.getContext())));
        }

        long uncheckShareTs = StoryHandler.getSharingCbUncheckTs(getActivity());
        // True when the box was last unchecked more than a day ago. A stored 0 gives a huge gap
        // and checks it, while an uncheck 12 hours earlier leaves 43,200,000 ms, under 86,400,000,
        // so the box starts unchecked.
        boolean isChecked = System.currentTimeMillis()  - uncheckShareTs > TimeUnit.DAYS.toMillis(1) ;

        findViewById(R.id.btnClose).setVisibility(View.GONE);
        if (checkShare != null) {
            checkShare.setVisibility(View.INVISIBLE);
            checkShare.setChecked(isChecked);
            checkShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking stores 0 and unchecking stores the current time, which the next
                    // opening compares against the one-day window.
                    StoryHandler.setSharingCbUncheckTs(getActivity(), isChecked ? 0 : System.currentTimeMillis());
                }
            });
        }
    }

    private void shareAndClose() {
        onBackPressed();
    }

    @Subscribe
    public void onFacebookPost(FacebookPostEvent event) {
        if (mPendingOgPost) {
            onBackPressed();
        }
    }

    private void rewardMagic() {
        int rewardValue = MagicHelper.getPendingRewardInvite(getActivity());
        // A zero or negative pending reward credits nothing and leaves the stored value untouched.
        if (rewardValue <= 0) {
            return;
        }
        boolean setReward = getNavManager().getMagicHelper().addReward(rewardValue, EventDefinitions.LabelMagicIn.reward_invite);
        // The stored amount is reset only when addReward reports success, so a failed credit stays
        // pending for a later claim.
        if (setReward) {
            MagicHelper.setPendingRewardInvite(getActivity(), 0);
        }
    }

    @Override
    public String getScreenName() {
        return "Reward Invite";
    }
}
