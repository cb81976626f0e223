/*
 * Runs the cooldown screen shown between tournaments, which offers ways to start a new tourney:
 * watching a rewarded video, spending magic, a free start, or waiting out the countdown.
 * onCreateView binds the buttons and calls setupOptions, which shows either the options container
 * or the plain free-start container. In the options case it also requests a video ad, refreshes
 * the video buttons and registers the fragment as the ad manager's video callback.
 * setupVideoButton picks which of the three video-related buttons is visible from the network
 * state, whether the user already watched a video, and the ad manager's fill and playing state.
 * The video callbacks then clear pendingWatchAd, restore rotation and refresh those buttons; event
 * bus registration runs from onActivityCreated to onDetach.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.AdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.ads.inter.IVideoProvider;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.ui.IOnFocusListenable;
import com.squareup.otto.Subscribe;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

public class CooldownOptionsFragment extends CooldownFragment implements IVideoProvider.VideoAdCallback, IOnFocusListenable {

    /**
     * Minimum gap between two magic uses, checked against tsMagicUsed, so a quick double tap
     * spends only one magic.
     */
    private static final long MAGIC_USE_COOLDOWN_MS = 1000;

    private SharedPreferencesHelper preferencesHelper;
    private AdManager adManager;
    /**
     * Set when showVideoAd is called and cleared in onVideoFinished; while it is true, doPlayVideo
     * returns at once, so a second tap cannot launch another ad.
     */
    private boolean pendingWatchAd;

    //region Views
    View containerOptions;
    View containerStartFree;
    View mPlayVideo;
    View startTourneyNoAds;
    View imgLock;
    View btnStartTourneyMagic;
    View btnStartTourneyVideo;
    View btnStartTourneyFree;
    View imgOrWaitTime;
    //endregion

    private Runnable setupVideoButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // This runnable is posted with a delay, so the fragment may be detached or its view
            // gone when it fires; setupVideoButton touches view fields, so it stops here.
            if (isDetached() || getView() == null) {
                return;
            }

            setupVideoButton();
        }
    };
    private Runnable skipRunnable;

//region Factory and layout

    public static CooldownOptionsFragment get(boolean showSale) {
        // The flag goes into the arguments Bundle, which Android keeps when it recreates the
        // fragment, unlike a constructor parameter.
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_sale", showSale);
        CooldownOptionsFragment fragment = new CooldownOptionsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cooldown;
    }

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, group, savedInstanceState);

        // Binds the preferences helper to the "cooldown" file by overriding getFile.
        preferencesHelper = new SharedPreferencesHelper(getNavManager()) {
            @Override
            public String getFile() {
                return "cooldown";
            }
        };

        // Reset each time the view is built, so a flag left from an earlier view cannot block the
        // watch button.
        pendingWatchAd = false;

        mPlayVideo = v.findViewById(R.id.btnWatchAds);
        imgOrWaitTime = v.findViewById(R.id.textOr2);
        mPlayVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPlayVideo();
                GoogleAnalyticsHandler.trackButtonClick(EventDefinitions.Category.cooldown_winners, "video");
            }
        });

        btnStartTourneyVideo = v.findViewById(R.id.btnStartTourneyVideo);
        btnStartTourneyVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewTourney();

                // The tourney has already started, so an analytics failure is logged to crash
                // reporting rather than thrown out of the click handler.
                try {
                    GoogleAnalyticsHandler.trackTournament(EventDefinitions.ActionTournament.start, EventDefinitions.LabelTournament.free);
                } catch (Exception ex) {
                    AnalyticsHelper.logCrashlyticsException(ex);
                }
            }
        });

        btnStartTourneyFree = v.findViewById(R.id.btnStartTourneyFree);
        btnStartTourneyFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The free start records a successful "free" skip before it starts the tourney.
                trackSkipCooldown("free", true);
                GoogleAnalyticsHandler.trackTournament(EventDefinitions.ActionTournament.start, EventDefinitions.LabelTournament.free);
                startNewTourney();
            }
        });

        btnStartTourneyMagic = v.findViewById(R.id.btnStartTourneyMagic);
        if (btnStartTourneyMagic != null) {
            btnStartTourneyMagic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The countdown is cancelled before the magic check, so it also stops on the
                    // branch that only opens the store.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    if (getNavManager().getMagicHelper().getAvailableMagic() > 0) {
                        // The first use always passes because tsMagicUsed starts at or below zero.
                        // With tsMagicUsed = 10000, a tap at 10400 gives 400 < 1000 and is
                        // ignored, while a tap at 11200 goes ahead.
                        if (tsMagicUsed > 0 && System.currentTimeMillis() - tsMagicUsed < MAGIC_USE_COOLDOWN_MS) {
                            return;
                        }
                        tsMagicUsed = System.currentTimeMillis();

                        getNavManager().getMagicHelper().useMagic("skip_cooldown", "misc");
                        trackSkipCooldown("magic", true);
                        GoogleAnalyticsHandler.trackMagicOut(EventDefinitions.Category.magic,
                                isTourneyWon() ? EventDefinitions.LabelMagicOut.start_tourney_won : EventDefinitions.LabelMagicOut.start_tourney_lost, 1);
                        // World Tour games log the same magic spend a second time, under their own
                        // category.
                        if (isWorldTour()) {
                            GoogleAnalyticsHandler.trackMagicOut(EventDefinitions.Category.magic_wt,
                                    isTourneyWon() ? EventDefinitions.LabelMagicOut.start_tourney_won : EventDefinitions.LabelMagicOut.start_tourney_lost, 1);
                        }

                        GoogleAnalyticsHandler.trackTournament(EventDefinitions.ActionTournament.start, EventDefinitions.LabelTournament.with_magic);
                        startNewTourney();
                    } else {
                        // With no magic left, the attempt is logged as a failed skip and the store
                        // opens; no tourney starts.
                        trackSkipCooldown("magic", false);

                        getNavManager().showMagicStore(true);
                    }
                }
            });
        }

        // The countdown button may be absent from the layout; when it is present, tapping it
        // starts the tourney directly.
        if (btnStartTourneyCountdown != null) {
            btnStartTourneyCountdown.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startNewTourney();
                }
            });
        }

        startTourneyNoAds = v.findViewById(R.id.btnStartTourneyFreeNoAds);
        imgLock = v.findViewById(R.id.imgLock);
        containerOptions = v.findViewById(R.id.containerOptions);
        containerStartFree = v.findViewById(R.id.containerStartFree);

        // The ad manager is cached here for callback registration in setupOptions and onDetach;
        // the query helpers below fetch it again through getNavManager each time.
        adManager = getNavManager().getAdProvider();

        boolean hasCountdownOption = hasCountdownOption();

        // The same setup runs again in onResume, since the countdown state can change while the
        // screen is away.
        setupOptions(hasCountdownOption);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registration on the bus lets the @Subscribe method onFacebookPost receive post events.
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (adManager != null) {
            // Hands null to the ad manager in place of this fragment, undoing the registration
            // made in setupOptions.
            adManager.registerVideoCallback(null);
        }

        // An IllegalArgumentException from unregistering is caught and logged, so a detach without
        // a prior registration does not crash.
        try {
            GlobalEventBus.get().unregister(this);
        } catch (IllegalArgumentException ex) {
            AnalyticsHelper.logCrashlyticsException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupOptions(hasCountdownOption());

        // A pending skip action is posted once and then cleared, so later resumes do not repeat
        // it.
        if (skipRunnable != null) {
            handler.post(skipRunnable);
            skipRunnable = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus stops the timer. Regaining it while not paused re-runs onResume, which
        // rebuilds the options and replays any pending skip.
        if (hasFocus == false) {
            cancelTimer();
        } else {
            if (hasFocus && paused == false) {
                onResume();
            }
        }
    }

    @Subscribe
    public void onFacebookPost(FacebookPostEvent event) {
        // Forwards the gesture carried by the bus event to the inherited handler.
        onFacebookPost(((FacebookPostEvent) event).getGesture());
    }

    private void setupVideoButton() {
        // Dropping any queued refresh first keeps at most one delayed setupVideoButton pending,
        // whichever path called this method.
        handler.removeCallbacks(setupVideoButtonRunnable);

        boolean userHasWatchedVideo = getNavManager().getTourneyHelper().getUserHasWatchedVideo();
        // Offline and no video watched: the watch button shows disabled at alpha 128 of 255, and
        // this check is repeated every 1000 ms until the network returns or the view goes away.
        if (ConnectivityUtils.hasNetworkConnection(getNavManager()) == false && userHasWatchedVideo == false) {
            mPlayVideo.setEnabled(false);
            mPlayVideo.setBackgroundResource(R.drawable.blue_btn_start_tournament_watchads_normal);
            mPlayVideo.getBackground().setAlpha(128);
            mPlayVideo.setVisibility(View.VISIBLE);
            startTourneyNoAds.setVisibility(View.GONE);
            btnStartTourneyVideo.setVisibility(View.GONE);
            handler.postDelayed(setupVideoButtonRunnable, 1000);
        } else if (userHasWatchedVideo == false) {
            btnStartTourneyVideo.setVisibility(View.GONE);

            if (hasVideo()) {
                mPlayVideo.setEnabled(true);
                mPlayVideo.setBackgroundResource(R.drawable.blue_btn_start_tournament_watchads);
                mPlayVideo.getBackground().setAlpha(255);
                mPlayVideo.setVisibility(View.VISIBLE);
                startTourneyNoAds.setVisibility(View.GONE);
            } else {
                if (isPendingVideoFill() || isVideoPlaying()) {
                    mPlayVideo.setEnabled(false);
                    mPlayVideo.setBackgroundResource(R.drawable.blue_btn_start_tournament_watchads_normal);
                    mPlayVideo.getBackground().setAlpha(128);
                    mPlayVideo.setVisibility(View.VISIBLE);
                    startTourneyNoAds.setVisibility(View.GONE);
                } else {
                    startTourneyNoAds.setVisibility(View.VISIBLE);
                    mPlayVideo.setVisibility(View.GONE);
                }
            }
        } else {
            // Once a video has been watched, only the start-after-video button is visible.
            mPlayVideo.setVisibility(View.GONE);
            startTourneyNoAds.setVisibility(View.GONE);
            btnStartTourneyVideo.setVisibility(View.VISIBLE);
        }
    }

    private void setupOptions(boolean hasCountdownOption) {
        //region Setup view visibility options

        if (hasCountdownOption) {
            if (imgLock != null) {
                imgLock.setVisibility(View.VISIBLE);
            }
            containerOptions.setVisibility(View.VISIBLE);
            containerStartFree.setVisibility(View.GONE);

            requestVideoAd();
            setupVideoButton();

            if (adManager != null) {
                adManager.registerVideoCallback(this);
            }
        } else {
            if (imgLock != null) {
                imgLock.setVisibility(View.GONE);
            }
            containerOptions.setVisibility(View.GONE);
            containerStartFree.setVisibility(View.VISIBLE);
        }

        //endregion
    }

    @Override
    protected void onFacebookPostFinished(boolean success) {
        // A failed post clears the skip label only when it was "facebook"; a successful post
        // starts the tourney.
        if (success == false && ("facebook".equals(mSkipLabel))) {
            mSkipLabel = null;
        }
        if (success) {
            startNewTourney();
        }
    }

    @Override
    protected boolean checkClosePending() {
        // A pending close is handled by starting the tourney, and true tells the caller that it
        // was consumed.
        if (isClosePending()) {
            startNewTourney();
            return true;
        }
        return false;
    }

    protected void requestVideoAd() {
        // Does nothing if the navigation manager or its ad provider is not available yet.
        if (getNavManager() == null) {
            return;
        }

        if (getNavManager().getAdProvider() == null) {
            return;
        }

        getNavManager().getAdProvider().requestVideoAd(false);
    }

    /**
     * Each ad query below returns false when the navigation manager or ad provider is missing, so
     * callers treat that as "no video".
     */
    protected boolean hasVideo() {
        if (getNavManager() == null) {
            return false;
        }

        AdManager adProvider = getNavManager().getAdProvider();
        if (adProvider == null) {
            return false;
        }

        return adProvider.isVideoAvailable();
    }

    protected boolean isRequestingVideo() {
        if (getNavManager() == null) {
            return false;
        }

        AdManager adProvider = getNavManager().getAdProvider();
        if (adProvider == null) {
            return false;
        }

        return adProvider.isRequestingVideo();
    }

    protected boolean isVideoPlaying() {
        if (getNavManager() == null) {
            return false;
        }

        AdManager adProvider = getNavManager().getAdProvider();
        if (adProvider == null) {
            return false;
        }

        return adProvider.isVideoPlaying();
    }

    protected boolean isPendingVideoFill() {
        if (getNavManager() == null) {
            return false;
        }

        AdManager adProvider = getNavManager().getAdProvider();
        if (adProvider == null) {
            return false;
        }

        // Loading means not playing and either requesting or SDK not ready. For example, playing
        // false, requesting false and SDK not ready gives true, which keeps the button dimmed
        // rather than showing the no-ads start.
        return adProvider.isVideoPlaying() == false && (adProvider.isRequestingVideo() || adProvider.isSDKReady() == false);
    }

    protected void doPlayVideo() {
        if (pendingWatchAd) {
            return;
        }

        // Both a ready ad and a live connection are required. Rotation is locked until
        // onVideoFinished turns it back on.
        if (hasVideo() && ConnectivityUtils.hasNetworkConnection(getNavManager())) {
            setCanRotate(false);
            getNavManager().getAdProvider().showVideoAd(IAdProvider.AdUnitType.MainMenu, 0);
            pendingWatchAd = true;
        } else {
            Toast.makeText(getNavManager(), "No video available", Toast.LENGTH_SHORT).show();
        }

        // The buttons are refreshed on both branches so they reflect the new ad state at once.
        setupVideoButton();
    }

    @Override
    protected void setCountdownText(long millis) {
        if (txtCountdown == null) {
            return;
        }

        if (isAdded() == false) {
            return;
        }

        // Minutes are not capped at 59. For example, 125000 ms gives 2 minutes and 125 - 120 = 5
        // seconds, so "02:05", and 3600000 ms gives "60:00".
        String hms = String.format(Locale.getDefault(), "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        // The localized label and the time are joined with a fixed US-locale pattern.
        txtCountdown.setText(String.format(Locale.US, "%s %s", getString(R.string.cooldown_wait_time), hms));
    }

    @Override
    protected void startNewTourney() {
        super.startNewTourney();
    }

    //region Ads

    @Override
    public void onVideoAvailable() {
        setupVideoButton();
    }

    @Override
    public void onVideoFinished(boolean fullyWatched, String placement) {
        // The finish is logged before the null check, so every callback is recorded even after the
        // fragment has lost its navigation manager.
        AnalyticsHelper.logEvent("Skip_cooldown", AnalyticsHelper.getVideoFinished(placement, fullyWatched));
        pendingWatchAd = false;
        setCanRotate(true);

        if (getNavManager() == null) {
            return;
        }

        Logger.d("onVideoFinished " + fullyWatched);
        // After a full watch, the watched flag is set on the handler so the start-after-video
        // button appears. After a partial watch, it waits 2000 ms, asks for a new ad and refreshes
        // the buttons.
        if (fullyWatched) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getNavManager().getTourneyHelper().setUserHasWatchedVideo(true);
                    setupVideoButton();
                }
            });
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestVideoAd();
                    setupVideoButton();
                }
            }, 2000);
        }
        // Undoes the pause set in onVideoStarted, so the ads timeout runs again once the video
        // ends.
        setAdsTimeoutPaused(false);
    }

    @Override
    public void onVideoStarted() {
        if (getNavManager() == null) {
            return;
        }

        setAdsTimeoutPaused(true);
    }

    //endregion

    //region Share

    @Override
    protected String getSharingMessage(String msg) {
        // A null message is treated as empty, so the shared text still holds the content string
        // and the universal link.
        if (msg == null) {
            msg = "";
        }
        return getString(R.string.share_message_content, msg) + " " + getString(R.string.share_link_universal);
    }

    //endregion

    @Override
    public String getScreenName() {
        // The screen counts as the cooldown winner screen when options are offered or a cooldown
        // is still running, and as the free-start screen otherwise.
        return hasCountdownOption() || isCooldownRunning() ? "Cooldown Winner" : "Start Free";
    }

    @Override
    protected void trackEvent(EventDefinitions.ActionShare action, EventDefinitions.LabelShare label) {
        // Events are sent only when both action and label are present, and any analytics failure
        // is dropped without stopping the share flow.
        if (action != null && label != null) {
            try {
                AnalyticsHelper.logEvent("share", AnalyticsHelper.getSharingParams(3, true, action + " " + label + " cooldown"));
                GoogleAnalyticsHandler.trackShareCooldown(action, label);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected boolean trackSkipCooldown(String skipSource, boolean success) {
        // The inherited tracking always runs. This method then returns false for an empty source
        // or a logging failure, and true only once the extra event is logged.
        super.trackSkipCooldown(skipSource, success);

        if (TextUtils.isEmpty(skipSource)) {
            return false;
        }
        try {
            AnalyticsHelper.logEvent("Skip_cooldown", AnalyticsHelper.getNoCooldownOptionsParams(skipSource, success));
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
