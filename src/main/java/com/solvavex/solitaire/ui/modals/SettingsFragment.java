/*
 * Builds the settings screen and wires its buttons. onViewCreated inflates the store, Play Games,
 * leaderboard, stats, Facebook and FAQ buttons into up to three weighted rows. The arrangement
 * depends on whether this is an Amazon build and on orientation. The same method fills in the
 * version and device-ID texts and attaches click handlers. The Facebook toggle connects when
 * unchecked; when checked it disconnects, refusing in World Tour and first syncing any unsynced
 * World Tour progress. setFacebookStatus re-reads the connection from User, and runs after view
 * setup, after each disconnect and 200 ms after every resume.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnSuccessListener;
import com.solvavex.android.util.IDManager;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.Utils;
import com.solvavex.async.IOnFinish;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.worldtour.model.WorldTourPlayerInfo;

import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.Notifier;

public class SettingsFragment extends AnalyticsFragment
{

    private ToggleButton fbToggle;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        // Emptying the rows first leaves each row holding only the buttons added below.
        LinearLayout row1 = (LinearLayout)findViewById(R.id.buttonRow1);
        LinearLayout row2 = (LinearLayout)findViewById(R.id.buttonRow2);
        LinearLayout row3 = (LinearLayout)findViewById(R.id.buttonRow3);

        row1.removeAllViews();
        row2.removeAllViews();
        row3.removeAllViews();

        // Amazon builds get no Play Games button. Landscape puts 3 buttons in row 1 and 2 in row
        // 2. With weightSum 3, the two buttons in row 2 each take a third of the width and a third
        // stays empty. Portrait uses rows of 2, 2 and 1, and the lone FAQ button takes half of row
        // 3.
        if(ReleaseConfig.isAmazon())
        {
            if(Utils.isLandscape(getContext()))
            {
                addButton(R.layout.btn_settings_store, row1);
                addButton(R.layout.btn_settings_leaderboard, row1);
                addButton(R.layout.btn_settings_stats, row1);

                addButton(R.layout.btn_settings_facebook, row2);
                addButton(R.layout.btn_settings_faq, row2);

                row1.setWeightSum(3);
                row2.setWeightSum(3);

                row1.setVisibility(View.VISIBLE);
                row2.setVisibility(View.VISIBLE);
                row3.setVisibility(View.GONE);
            }
            else    //Portrait mode
            {
                addButton(R.layout.btn_settings_store, row1);
                addButton(R.layout.btn_settings_leaderboard, row1);

                addButton(R.layout.btn_settings_stats, row2);
                addButton(R.layout.btn_settings_facebook, row2);

                addButton(R.layout.btn_settings_faq, row3);

                row1.setWeightSum(2);
                row2.setWeightSum(2);
                row3.setWeightSum(2);

                row1.setVisibility(View.VISIBLE);
                row2.setVisibility(View.VISIBLE);
                row3.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Other builds add Play Games, giving 3 and 3 buttons in landscape and 2, 2 and 2 in
            // portrait, so every row is filled.
            if(Utils.isLandscape(getContext()))
            {
                addButton(R.layout.btn_settings_store, row1);
                addButton(R.layout.btn_settings_playgames, row1);
                addButton(R.layout.btn_settings_leaderboard, row1);

                addButton(R.layout.btn_settings_stats, row2);
                addButton(R.layout.btn_settings_facebook, row2);
                addButton(R.layout.btn_settings_faq, row2);

                row1.setWeightSum(3);
                row2.setWeightSum(3);

                row1.setVisibility(View.VISIBLE);
                row2.setVisibility(View.VISIBLE);
                row3.setVisibility(View.GONE);
            }
            else    //Portrait mode
            {
                addButton(R.layout.btn_settings_store, row1);
                addButton(R.layout.btn_settings_playgames, row1);

                addButton(R.layout.btn_settings_leaderboard, row2);
                addButton(R.layout.btn_settings_stats, row2);

                addButton(R.layout.btn_settings_facebook, row3);
                addButton(R.layout.btn_settings_faq, row3);

                row1.setWeightSum(2);
                row2.setWeightSum(2);
                row3.setWeightSum(2);

                row1.setVisibility(View.VISIBLE);
                row2.setVisibility(View.VISIBLE);
                row3.setVisibility(View.VISIBLE);
            }
        }

        fbToggle = findViewById(R.id.btnFbToggle, ToggleButton.class);

        // The version and user-ID texts are filled only when the current layout contains those
        // views.
        if(findViewById(R.id.textVersion) != null)
        {
            TextView textVersion = (TextView) findViewById(R.id.textVersion);
            PackageManager pm = getNavManager().getPackageManager();
            if (pm != null)
            {
                String version = "";
                PackageInfo info;
                try
                {
                    // If the package lookup throws, version stays "" and the label reads "Build
                    // Version: ".
                    info = pm.getPackageInfo(getNavManager().getPackageName(), 0);
                    version = info.versionName;
                }
                catch (PackageManager.NameNotFoundException e) { /*Couldn't get the version name*/ }
                textVersion.setText("Build Version: " + version);
            }
        }

        if(findViewById(R.id.textUserId) != null)
        {
            TextView textUserId = (TextView) findViewById(R.id.textUserId);
            textUserId.setText("User ID: " + IDManager.getDeviceId(getContext()));
        }

        findViewById(R.id.btnFbToggleContainer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toggle mirrors the current connection state, so an unchecked toggle means a
                // tap should connect.
                if (!fbToggle.isChecked())
                    performFacebookConnect();
                else
                {
                    if(isWorldTour())
                    {
                        Notifier.alert(getActivity(), getString(R.string.wt_cannot_disconnect_fb));
                        return;
                    }

                    User user = new User(getActivity());
                    // With unsynced progress for this Facebook ID, the disconnect waits for a
                    // sync. A null sync result shows the disconnect popup and keeps the account
                    // connected; only a successful sync disconnects and refreshes the toggle.
                    if(getNavManager().getWorldTour().getDbHelper().hasUnsyncedProgress(user.getFacebookId()))
                    {
                        getNavManager().getWorldTour().makeSyncRequest(SettingsFragment.this.getContext(), new IOnFinish<WorldTourPlayerInfo>()
                        {
                            @Override
                            public void onFinish(WorldTourPlayerInfo val)
                            {
                                if(val == null)
                                {
                                    Logger.d("wt progress sync failed ");
                                    getNavManager().wtFacebookDisconnectPopup();
                                    return;
                                }

                                getNavManager().disconnectFacebook();
                                setFacebookStatus();
                            }
                        });
                    }
                    else
                    {
                        getNavManager().disconnectFacebook();
                        setFacebookStatus();
                    }
                }
            }
        });

        findViewById(R.id.btnFaqContainer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                navigationEvent(NavDef.Event.faq);
            }
        });

        findViewById(R.id.btnMagicStoreContainer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getNavManager().showMagicStore(false);
            }
        });

        // The Play Games button is inflated only in non-Amazon builds, so its container may be
        // absent and is looked up with a null check first.
        if(findViewById(R.id.btnPlayGamesContainer) != null)
        {
            findViewById(R.id.btnPlayGamesContainer).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(ReleaseConfig.isPlay())
                        onGameServices();
                }
            });
        }

        findViewById(R.id.btnLeaderboardsContainer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the leaderboard feature is off, a short toast replaces navigation.
                if(Config.enabled(FeatureDef.FT_LEADERBOAR_API))
                    navigationEvent(NavDef.Event.leaderboard);
                else
                    Toast.makeText(getNavManager(), getString(R.string.leaderboard_not_available), Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btnStatsContainer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(Config.enabled(FeatureDef.FT_STATISTICS))
                    navigationEvent(NavDef.Event.stats);
                else
                    Toast.makeText(getNavManager(), getString(R.string.stats_not_available), Toast.LENGTH_SHORT).show();
            }
        });

        // Closing goes through onBackPressed so it follows the same exit path as the system Back
        // key.
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        setFacebookStatus();
    }

    /**
     * Request code passed to startActivityForResult when the achievements screen is opened.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    public static final int REQUEST_LEADERBOARD = 0;

    /**
     * Inflating against the parent without attaching yields LinearLayout.LayoutParams, which the
     * cast needs. Width 0 with weight 1 splits the row by its weightSum; for example, weightSum 2
     * gives each button half the width. The button is attached only after its params are changed.
     */
    private View addButton(int layout, ViewGroup parent)
    {
        View child = getActivity().getLayoutInflater().inflate(layout, parent, false);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
        params.width = 0;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.weight = 1;
        parent.addView(child);
        return child;
    }

    public void onGameServices()
    {
        // The achievements intent arrives asynchronously; the sign-in flow starts only when the
        // player is signed out.
        if(getNavManager().isSignedIn())
        {
            // A SecurityException from the achievements client ends the tap with no UI shown.
            try
            {
                // show list of achievements
                PlayGames.getAchievementsClient(getActivity())
                        .getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>()
                        {
                            @Override
                            public void onSuccess(Intent intent)
                            {
                                startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                            }
                        });
            }
            catch (SecurityException e)
            {
                return;
            }
        }
        else
            getNavManager().onUserInitiatedSignInConnectPlayGames();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The status is refreshed again 200 ms after resume, on the inherited handler.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setFacebookStatus();
            }
        }, 200);
    }

    public void setFacebookStatus()
    {
        // The delayed refresh and the sync callback can run after the fragment is detached, so
        // nothing is touched then.
        if (getActivity() == null || !isAdded())
            return;

        User user = new User(getActivity());
        // The checked state and the label text both follow the user's connection state, so they
        // always show the same state.
        fbToggle.setChecked(user.isFacebookConnected());
        findViewById(R.id.textFbToggle, TextView.class).setText(
            getString(user.isFacebookConnected() ? R.string.settings_button_fb_disconnect : R.string.settings_button_fb_connect));
    }

    @Override
    public String getScreenName()
    {
        return "Settings";
    }
}
