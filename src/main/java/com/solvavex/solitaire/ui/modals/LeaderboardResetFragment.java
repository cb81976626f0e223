/*
 * Shows the leaderboard-reset modal, which tells the player their last rank or, without one, a
 * generic reset notice. The static get factory packs rank and score into the arguments, setParams
 * reads them back into fields, and onViewCreated uses the rank to pick the message. Continue and
 * close both dismiss the dialog through onBackPressed, which hides it via the navigation manager.
 * Once the activity exists, the pending reset is overwritten through LeaderboardApiHelper, and the
 * fragment listens on the global event bus between onCreate and onDestroy.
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
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.social.facebook.og.StoryHandler;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

public class LeaderboardResetFragment extends AnalyticsFragment {

    private static final String ARG_RANK = "ldb_rank";
    private static final String ARG_SCORE = "ldb_score";

    Button btnContinue;

    TextView txtPosition;

    CheckBox checkShare;

    private long mRank;
    private int mScore;

    private boolean mPendingOgPost = false;

    /**
     * Builds the fragment with rank and score stored in its argument Bundle under ARG_RANK and
     * ARG_SCORE, so they travel with the fragment's arguments rather than only in fields.
     */
    public static LeaderboardResetFragment get(long rank, int score) {
        LeaderboardResetFragment frag = new LeaderboardResetFragment();
        Bundle b = new Bundle();
        b.putLong(ARG_RANK, rank);
        b.putInt(ARG_SCORE, score);
        frag.setArguments(b);
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ldb_reset_qualify;
    }

    @Override
    protected void setParams(Bundle args) {
        super.setParams(args);

        // Each value is read only when its key is present; a missing key leaves the field at its
        // default of 0.
        if (args.containsKey(ARG_RANK)) {
            mRank = args.getLong(ARG_RANK);
        }

        if (args.containsKey(ARG_SCORE)) {
            mScore = args.getInt(ARG_SCORE);
        }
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
            // A failing unregister is logged to Crashlytics rather than thrown from onDestroy.
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View btnClose = findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        btnContinue = findViewById(R.id.btnContinue, Button.class);
        if (btnContinue != null) {
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareAndClose();
                }
            });
        }

        txtPosition = findViewById(R.id.txtMessage2, TextView.class);

        if (txtPosition != null) {
            // A rank of 0, which includes the default when no rank argument was given, falls back
            // to the generic reset text; a rank of 12 shows the last-position string formatted
            // with 12.
            if (mRank != 0) {
                txtPosition.setText(getString(R.string.ldb_reset_message_last_position,
                        mRank));
            } else {
                txtPosition.setText(LeaderboardApiHelper.TEXT_NOTIFICATION_RESET_GENERIC.get(getNavManager()));
            }
        }

        long uncheckShareTs = StoryHandler.getSharingCbUncheckTs(getActivity());
        // True only when the stored uncheck time is more than one day (86,400,000 ms) in the past;
        // a stored 0 qualifies.
        boolean isChecked = System.currentTimeMillis()  - uncheckShareTs > TimeUnit.DAYS.toMillis(1) ;

        checkShare = findViewById(R.id.unCheckShareOnFb, CheckBox.class);
        if (checkShare != null) {
            // The box is configured and wired but kept invisible, so it still takes its space in
            // the layout.
            checkShare.setVisibility(View.INVISIBLE);
            checkShare.setChecked(isChecked);
            checkShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking stores 0 and unchecking stores the current time, restarting the
                    // one-day window read above.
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs on every activity creation, including after recreation, and writes "-1" for both
        // reset values.
        LeaderboardApiHelper.setPendingReset(getActivity(), "-1", "-1");
    }

    @Override
    public String getScreenName() {
        return "Leadeboard Reset Fragment";
    }

    @Override
    public boolean onBackPressed() {
        // Without a navigation manager, the press is reported as not handled and nothing is
        // hidden.
        if (getNavManager() == null) {
            return false;
        }
        getNavManager().hideDialogFragment();
        return true;
    }
}
