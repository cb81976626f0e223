/*
 * Shows the tournament-win modal and wires its three buttons: Share posts to Facebook, New Tourney
 * posts a navigation flow event, and Close acts like Back. Each time the view is created, the
 * fragment resumes or a user-details change sent by FacebookHelper arrives,
 * handleFacebookLoginState redraws the player's profile view and picks the Share button artwork.
 * Both depend on whether the user is Facebook-connected. A connected user gets an avatar and a
 * country on the profile view, and everyone else gets the default avatar. The button fields are
 * assigned in onViewCreated, and handleFacebookLoginState uses btnShare, so it relies on that step
 * having run.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.build.Config;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.tourney.avatar.AvatarHelper;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.ui.views.ProfileView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;

public class TourneyWinFragment extends BasicSharingFragment {
    /**
     * Assigned in onViewCreated. btnShare is also restyled on every login-state refresh.
     */
    protected Button btnShare;
    protected Button btnNewTourney;
    protected Button btnClose;
    ProfileView playerProfileView;



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_win;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        btnShare = (Button) findViewById(R.id.btnShare);
        btnShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToFacebook();
            }
        });

        btnNewTourney = (Button) findViewById(R.id.btnNewTourney);
        btnNewTourney.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the step list of the FLOW_TOURNEY_WIN_START flow and is handed
                // to NavManager, which routes it.
                final NavEvent ev = new NavEvent(this);
                ev.add(NavDef.Event.fromArray(NavDef.FLOW_TOURNEY_WIN_START.getArray()));
                NavManager.post(ev);
            }
        });

        btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close reuses the fragment's back handling rather than dismissing itself
                // separately.
                onBackPressed();
            }
        });

        playerProfileView = findViewById(R.id.imgPlayer, ProfileView.class);
        // Drawing right after the views are found makes the profile and Share button match the
        // current login state on first display.
        handleFacebookLoginState();
    }


    /**
     * Logs a non-fatal exception and returns false when the profile view or nav manager is
     * missing, otherwise draws and returns true. Connected users get an avatar loaded into the
     * image view, large on large tablets and small elsewhere. The load callback ignores both
     * outcomes.
     */
    private boolean drawProfileView() {
        Player player = getNavManager().getUser_2();
        int defaultIcon = R.drawable.avatar_player;

        if (playerProfileView  == null) {
            AnalyticsHelper.logCrashlyticsException(new RuntimeException("null profileView " ));
            return false;
        }

        if (getNavManager()   == null) {
            AnalyticsHelper.logCrashlyticsException(new RuntimeException("no  context " ));
            return false;
        }



        if (getNavManager().getUser_2().isFacebookConnected()) {
                IAvatar.ProfileSize profileSize = Config.isUiTabletLarge(getNavManager()) ? IAvatar.ProfileSize.large : IAvatar.ProfileSize.small;
                AvatarHelper.getHandler(player, getNavManager(), profileSize).load(playerProfileView .getImageView(), new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });


            TelephonyManager manager = (TelephonyManager) getNavManager().getSystemService(Context.TELEPHONY_SERVICE);
            // A negative id means the player has no stored country. For example, with -1 and a SIM
            // country of "fr", "FR" is looked up as an ISO-2 code, and only if that also fails is
            // the locale's ISO-3 country tried.
            int countryId = player.getCountry();
            // fall back to the SIM country, then to the locale's country
            if(countryId < 0 && manager != null)
                countryId = getNavManager().getCountryHelper().
                        getCountryIdIso2(manager.getSimCountryIso().toUpperCase());


            if(countryId < 0)
                countryId = getNavManager().getCountryHelper().
                        getCountryIdIso3(getResources().getConfiguration().locale.getISO3Country());



            // Only positive ids are applied, so zero or a failed lookup leaves the country unset.
            if(countryId >0)
                playerProfileView.setCountry(countryId);

        }
        else {
            playerProfileView.getImageView().setImageResource(defaultIcon);
        }

        // The outline and visibility are applied on both the connected and default-avatar paths.
        playerProfileView.setProfileOutline(true, true);
        playerProfileView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Uses the universal caption and link by default. Amazon builds switch to the Amazon caption
     * and append the package name to the Amazon link prefix. The post uses the app name as its
     * title plus the share description, then records the click and the share intention.
     */
    private void shareToFacebook() {
        String caption = getString(R.string.share_caption);
        String link = getString(R.string.share_link_universal);
        if(ReleaseConfig.isAmazon()) {
            caption = getString(R.string.share_caption_amazon);
            link = getString(R.string.share_link_amazon)+getNavManager().getPackageName();
        }

        FacebookHelper.doPostToFacebook(getNavManager(), getString(R.string.app_name), caption,  getString(R.string.share_description), link, null);
        trackEvent(EventDefinitions.ActionShare.click, EventDefinitions.LabelShare.fb);
        trackShareIntention();
    }


    @Override
    protected void trackEvent(EventDefinitions.ActionShare type, EventDefinitions.LabelShare label) {
    }


    @Override
    protected String getSharingMessage(String text) {
        return null;
    }

    @Override
    public String getScreenName() {
        return "Tourney Win";
    }



    @Override
    public void onResume() {
        super.onResume();
        handleFacebookLoginState();
    }

    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent e) {
        // Only changes sent by FacebookHelper trigger a redraw, and other user-detail updates are
        // ignored.
        if (!(e.sender instanceof FacebookHelper))
            return;
        handleFacebookLoginState();
    }


    /**
     * Returns silently when there is no nav manager.
     */
    private void handleFacebookLoginState() {
        if (getNavManager() == null)
            return;
        drawProfileView();


        // The same button serves both states: connected users see share artwork, others see
        // connect artwork. Clicking it calls shareToFacebook either way.
        if (getNavManager().getUser_2().isFacebookConnected()) {
            btnShare.setBackgroundResource(R.drawable.blue_btn_fbshare);
        } else {
            btnShare.setBackgroundResource(R.drawable.blue_btn_fbconnect);
        }
    }
}
