/*
 * Shows the end-of-game result modal and builds the text used when sharing the result. A caller
 * creates it with get(), and setParams reads those arguments back as the round number and the win
 * flag. onViewCreated then looks up the views, wires the buttons and calls setupViews, which shows
 * the tournament-win panel for a win in round 3 and the plain won or lost panel otherwise. Between
 * onActivityCreated and onDetach the fragment is registered on the global event bus, so Facebook
 * post events reach the share handling of the superclass. The round and the win flag also feed the
 * analytics calls, the screen name and the sharing message.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.events.FacebookPostEvent;
import com.solvavex.solitaire.ui.views.FontButton;
import com.squareup.otto.Subscribe;

public class SharingFragment extends BasicSharingFragment {
    Button btnFacebook;
    Button btnContinue;
    CheckBox checkShare;

    ImageView mImageHeader;
    ImageView mImageCenter;

    ImageView mBackgroundImage;
    ImageView mBackgroundImageSharp;

    View mContainerWon;
    View mContainerLost;
    View mContainerWonTournament;

    View mContainerTop;
    View mContainerBottom;

    View mViewSepparator;


    /**
     * Round the game ended in; round 3 together with a win counts as a tournament win.
     */
    int roundNumber;
    boolean mPlayerWin;                    // True if player wins and false otherwise

    boolean DEBUG = false;

    /**
     * Tracks whether a Facebook share is waiting to be completed.
     */
    boolean mFacebookSharePending = false;

    @Override
    protected int getLayoutId(){
        return R.layout.fragment_sharing;
    }

    @Override
    protected void setParams(Bundle a) {
        super.setParams(a);
        // Reads back the keys written by getArgs; the current field values serve as defaults when
        // a key is missing.
        roundNumber = a.getInt("round", roundNumber);
        mPlayerWin = a.getBoolean("is_win", mPlayerWin);
    }


    /**
     * Factory that stores the result in the arguments, so the values can be restored through
     * setParams when the fragment is recreated.
     */
    public static SharingFragment get(boolean playerWin, int round){
        SharingFragment fr = new SharingFragment();
        fr.setArguments(getArgs(playerWin, round));
        return fr;
    }

    public static Bundle getArgs(boolean playerWin, int round){
        Bundle a = new Bundle();
        a.putInt("round", round);
        a.putBoolean("is_win", playerWin);
        return a;
    }

    /**
     * Returns this so the call can be chained after get().
     */
    public SharingFragment setDebug(boolean debug){
        DEBUG = debug;
        return this;
    }

    /**
     * Selects the tournament panel; for example get(true, 3) gives true, while get(true, 2) or
     * get(false, 3) gives false.
     */
    private boolean isTourneyWin(){
        return roundNumber == 3 && mPlayerWin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        btnFacebook = findViewById(R.id.btnShareFacebook, Button.class);
        btnContinue = findViewById(R.id.btnContinue, FontButton.class);

        checkShare = findViewById(R.id.unCheckShareOnFb, CheckBox.class);

        mBackgroundImage = findViewById(R.id.imgBackground, ImageView.class);
        mBackgroundImageSharp = findViewById(R.id.imgBackgroundSharpCorners, ImageView.class);
        mContainerTop = findViewById(R.id.containerTop);
        mContainerBottom = findViewById(R.id.containerBottom);

        // All three result containers start hidden so that setupViews makes exactly one of them
        // visible.
        mContainerWon = findViewById(R.id.container_won);
        mContainerWon.setVisibility(View.GONE);

        mContainerLost = findViewById(R.id.container_lost);
        mContainerLost.setVisibility(View.GONE);

        mContainerWonTournament = findViewById(R.id.container_won_torunament);
        mContainerWonTournament.setVisibility(View.GONE);

        mViewSepparator = findViewById(R.id.viewSeparator);

        mImageHeader = findViewById(R.id.imgHeader, ImageView.class);
        mImageCenter = findViewById(R.id.imgCenter, ImageView.class);

        // The buttons are null-checked, so a layout without one of them still works.
        if (btnFacebook != null) {
            btnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShareFacebook();
                }
            });
        }
        if (btnContinue != null) {
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareAndClose();
                }
            });
        }

        View mBtnClose = findViewById(R.id.btnClose);
        if (mBtnClose != null) {
            mBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes through onBackPressed, so a visible continue button also makes the
                    // close button consume the tap here.
                    onBackPressed();
                }
            });
        }



        setupViews();
    }

    /**
     * Handler for the continue button; it ends in the inherited onClose.
     */
    private void shareAndClose() {
        Config.enabled(FeatureDef.FT_OG_STORY_TOURNEY_WIN);
        Config.enabled(FeatureDef.FT_OG_STORY_TOURNEY_LOSE);

        onClose();


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration lets the @Subscribe method below receive FacebookPostEvent; the matching
        // unregister happens in onDetach.
        GlobalEventBus.get().register(this);
        getNavManager().clearTouchInterceptListeners();// make sure touch events pass
        getNavManager().setDisableTouchEvents(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GlobalEventBus.get().unregister(this);
    }


    public void setupViews(){
        if (isTourneyWin()){
            setTourneyWin();

        }else {
            setEndGame(mPlayerWin);
        }

    }

    private void setTourneyWin() {
        // If the background image could not be loaded, the drawable modal backgrounds are used in
        // its place.
        boolean hasBackground = setBackgroundImage();
        if (!hasBackground){
            mContainerBottom.setBackgroundResource(R.drawable.bg_modal_body);
            mContainerTop.setBackgroundResource(R.drawable.bg_modal_row);
        }

        mImageCenter.setVisibility(View.GONE);

        mContainerWonTournament.setVisibility(View.VISIBLE);
        mContainerWon.setVisibility(View.GONE);
        mContainerLost.setVisibility(View.GONE);

        // With the image shown, the containers are made transparent so the picture shows through
        // behind them.
        if (hasBackground){
            mContainerBottom.setBackgroundColor(getResources().getColor(R.color.transparrent));
            mContainerTop.setBackgroundColor(getResources().getColor(R.color.transparrent));
        }

        if (mImageHeader != null){
            mImageHeader.setVisibility(View.GONE);
        }
        // The tournament panel shows the cup header in place of the regular header icon.
        View mImgHeaderCup = findViewById(R.id.imgHeaderCup);
        if (mImgHeaderCup != null){
            mImgHeaderCup.setVisibility(View.VISIBLE);
        }

        mViewSepparator.setBackgroundColor(getResources().getColor(R.color.text_black));
        if (Config.enabled(FeatureDef.FT_GUI_WIN_SHARE_HEADER)){
            View headerCenter = findViewById(R.id.headerCenter);
            if (headerCenter != null){
                headerCenter.setBackgroundResource(R.drawable.bg_modal_header_wt);
            }
            View headerBackGround = findViewById(R.id.headerBackGround);
            if (headerBackGround != null){
                headerBackGround.setBackgroundResource(R.drawable.bg_modal_header_wt_straight);
            }
        }


        showContinue();
    }

    /**
     * Returns true when the tournament background is set on one of the two image views: the
     * rounded one when the round-corners feature is on, the sharp-cornered one otherwise.
     */
    private boolean setBackgroundImage(){
        try {
            if (Config.enabled(FeatureDef.FT_GUI_WIN_SHARE_ROUND_CORNERS)) {
                mBackgroundImage.setImageResource(R.drawable.bg_share_won_tourney);
                mBackgroundImage.setVisibility(View.VISIBLE);
            }else {
                mBackgroundImageSharp.setImageResource(R.drawable.bg_share_won_tourney);
                mBackgroundImageSharp.setVisibility(View.VISIBLE);
            }
            return true;
        } catch (OutOfMemoryError e) {
            AnalyticsHelper.logCrashlyticsException(new RuntimeException("OutOfMemoryError " +e.getMessage()));
            mBackgroundImage.setVisibility(View.GONE);
            mBackgroundImageSharp.setVisibility(View.GONE);
            return false;
        }
    }

    private void showContinue() {
    }

    /**
     * Shows the won panel with a like icon or the lost panel with an unlike icon, then applies the
     * plain modal backgrounds and hides the tournament images.
     */
    private void setEndGame(boolean playerWin){
        if(playerWin){
            mContainerWon.setVisibility(View.VISIBLE);
            if (mImageHeader != null){
                mImageHeader.setImageResource(R.drawable.ic_like);
            }

        }else {
            mContainerLost.setVisibility(View.VISIBLE);
            showContinue();
            if (mImageHeader != null){
                mImageHeader.setImageResource(R.drawable.ic_unlike);
            }
        }
        mContainerBottom.setBackgroundResource(R.drawable.bg_modal_body);
        mContainerTop.setBackgroundResource(R.drawable.bg_modal_row);
        mBackgroundImage.setVisibility(View.GONE);
        mBackgroundImageSharp.setVisibility(View.GONE);
        mImageCenter.setVisibility(View.GONE);
        mViewSepparator.setBackgroundColor(getResources().getColor(R.color.dark_separator));
    }

    @Subscribe
    public void onFacebookPost(FacebookPostEvent event){
        // Passes the event's gesture on to the superclass overload that carries on the share.
        onFacebookPost(event.getGesture());
    }

    @Override
    protected void trackEvent(EventDefinitions.ActionShare action, EventDefinitions.LabelShare label) {
        // Logs the share to two analytics backends; any exception is caught and logged, so a
        // tracking failure does not interrupt the sharing flow.
        try {
            AnalyticsHelper.logEvent("share", AnalyticsHelper.getSharingParams(roundNumber, mPlayerWin, label.name()), false);
            GoogleAnalyticsHandler.trackShareEndGame(roundNumber, action, label);
        } catch (Exception e){
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the continue button is visible the back press is consumed without delegating, so
        // the modal stays open.
        if (btnContinue != null && btnContinue.getVisibility() == View.VISIBLE){
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public String getScreenName() {
        // For example, a loss in round 2 gives "Sharing Screen round 2 win false".
        return "Sharing Screen round "+roundNumber+" win "+mPlayerWin;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getSharingMessage(String url) {
        // A null url becomes empty, which leaves two spaces between the message and the universal
        // link text.
        if (url == null){
            url = "";
        }
        // The tournament text is the default; a loss switches to the lost text, and a win in any
        // round other than 3 switches to the won text.
        String message = getString(R.string.sharing_text_won_tourney);
        if (!mPlayerWin){
            message = getString(R.string.sharing_text_lost);
        } else {
            if (roundNumber != 3){
                message = getString(R.string.sharing_text_won);
            }
        }

        return message +" "+ url+" "+getString(R.string.share_link_universal);
    }
}
