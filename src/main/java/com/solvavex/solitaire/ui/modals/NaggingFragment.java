/*
 * Shows the app-update notice. Each resume can start a six-second countdown that presses back at
 * zero. It then asks the Nagging behaviour for the update stage: NO_UPDATE finishes the screen,
 * Stage3 removes cancel and close, and Stage1 and Stage2 offer cancel. An optional remote
 * background image is loaded with Picasso and the dialog is resized to the image's aspect ratio,
 * and an HTML changelog from the config handler fills a WebView. Update opens the app store and,
 * except at Stage3, closes the notice and starts the nagging cooldown; cancel shows a confirmation
 * popup and then does the same.
 */
package com.solvavex.solitaire.ui.modals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.behaviour.update.Nagging;
import com.solvavex.solitaire.modules.ConfigHandler;
import com.solvavex.solitaire.navigation.NavDef;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

public class NaggingFragment extends AnalyticsFragment {
    public static final long WAIT_TIME_MS = 5000;
    public static final long COUNT_DOWN_INTERVAL = 1000;
    public static final long COUNT_DOWN_INTERVAL_REDUCED = 950;

    TextView txtCountdown;
    TextView txtTitle;
    TextView txtMessage;
    WebView txtChangelog;
    ImageView background;
    TextView btnUpdate;
    TextView btnCancel;
    TextView btnClose;
    ImageView imgPicture;

    private CountDownTimer countDownTimer;
    private Nagging.UpdateStage stage;

    /**
     * Comes from the "counter_enabled" argument and defaults to false. It selects the countdown or
     * the close button, is passed to getNaggingStage, and changes the screen name.
     */
    private boolean counterEnabled = false;

    /**
     * Builds the argument bundle that setParams reads back under the same key.
     */
    public static Bundle get(boolean counterEnabled) {
        Bundle b = new Bundle();
        b.putBoolean("counter_enabled", counterEnabled);
        return b;
    }

    @Override
    protected void setParams(Bundle bundle) {
        super.setParams(bundle);
        // When the key is absent, the current value stays as it is.
        if (bundle.containsKey("counter_enabled")) {
            counterEnabled = bundle.getBoolean("counter_enabled");
        }
    }

    private Nagging getNaggingBehaviour() {
        return Nagging.get(getNavManager());
    }

    public boolean isCounterEnabled() {
        return counterEnabled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtCountdown = findViewById(R.id.txtCountdown, TextView.class);
        txtTitle = findViewById(R.id.txtTitle, TextView.class);
        txtMessage = findViewById(R.id.txtMessage, TextView.class);
        txtChangelog = findViewById(R.id.webViewChangeLog, WebView.class);
        background = findViewById(R.id.background, ImageView.class);
        imgPicture = findViewById(R.id.imgPicture, ImageView.class);

        btnUpdate = findViewById(R.id.btnUpdate, TextView.class);
        btnCancel = findViewById(R.id.btnCancel, TextView.class);
        btnClose = findViewById(R.id.btnClose, TextView.class);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
                GoogleAnalyticsHandler.track(EventDefinitions.Category.update_notice, EventDefinitions.ActionUpdateNotice.cancel.name(), null, 0);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
                GoogleAnalyticsHandler.track(EventDefinitions.Category.update_notice, EventDefinitions.ActionUpdateNotice.cancel.name(), null, 0);
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdate();
                GoogleAnalyticsHandler.track(EventDefinitions.Category.update_notice, EventDefinitions.ActionUpdateNotice.update.name(), null, 0);
            }
        });

        // Counter mode shows the countdown instead of the close button. applyStage later hides the
        // close button for Stages 1 to 3 anyway.
        getView().findViewById(R.id.txtCountdown).setVisibility(isCounterEnabled() ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.btnClose).setVisibility(isCounterEnabled() ? View.GONE : View.VISIBLE);
    }

    private void setBackgroundImage(final String imageUrl) {
        Picasso.with(getActivity())
                .load(Uri.parse(imageUrl))
                .into(background, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // The load finishes asynchronously, so the fragment may already be gone by
                        // then.
                        if (isDetached() || getView() == null) return; // trying to avoid not attached to activity exception

                        // The whole load is repeated every 500 ms until the view holds a drawable,
                        // with the same attachment checks before each retry.
                        if (background.getDrawable() == null) {
                            // drawable not ready yet, try again shortly
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isDetached() || getView() == null)
                                        return; // trying to avoid not attached to activity exception

                                    setBackgroundImage(imageUrl);
                                }
                            }, 500);
                        } else {
                            // The drawable is read as a BitmapDrawable to get the image's pixel
                            // size, which the dialog shape below is based on.
                            Bitmap bmp = ((BitmapDrawable) background.getDrawable()).getBitmap();
                            ViewGroup.LayoutParams params = findViewById(R.id.prompt_dialog).getLayoutParams();

                            int fullsize = getResources().getDimensionPixelSize(R.dimen.padding_modal_full_screen);
                            int imageMargin = getResources().getDimensionPixelSize(R.dimen.margin_content_from_frame);

                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int displayHeight = displayMetrics.heightPixels;
                            int maxScreenHeight = displayHeight - fullsize * 2;

                            // Height is the inner width scaled by the image's aspect ratio, plus
                            // the margins, using integer division. For example, width 600, margin
                            // 20 and a 400x300 image give 560*300/400 + 40 = 460.
                            params.height = ((params.width - imageMargin * 2) * bmp.getHeight() / bmp.getWidth()) + imageMargin * 2;
                            // The dialog may not exceed the display height minus the full-screen
                            // padding on both sides, for example 1000 - 2*100 = 800. When capped,
                            // the width is recomputed from the capped height to keep the image's
                            // ratio.
                            if (params.height > maxScreenHeight) {
                                params.height = maxScreenHeight;
                                params.width = ((params.height - imageMargin * 2) * bmp.getWidth() / bmp.getHeight()) + imageMargin * 2;
                            }
                            findViewById(R.id.prompt_dialog).setLayoutParams(params);
                            //hide the image container, the dialog now shows the image
                            findViewById(R.id.imgContainer).setVisibility(View.GONE);

                            //after we shape the modal, shrink the buttons if they are wider than its content
                            ViewGroup.LayoutParams btnParams = btnUpdate.getLayoutParams();
                            // Buttons must fit in the dialog width minus four margins. For
                            // example, width 460 and margin 20 leave 380, so a 500 px button
                            // shrinks its text by 380/500 and its height follows the panel
                            // dimension ratio. Cancel is given the same size.
                            if (btnParams.width > params.width - imageMargin * 4) {
                                btnUpdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnUpdate.getTextSize() * (params.width - imageMargin * 4) / btnParams.width);
                                btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnCancel.getTextSize() * (params.width - imageMargin * 4) / btnParams.width);
                                btnParams.width = (params.width - imageMargin * 4);
                                btnParams.height = (btnParams.width * getResources().getDimensionPixelSize(R.dimen.blue_btn_panel_height)) / getResources().getDimensionPixelSize(R.dimen.blue_btn_panel_width);
                                ViewGroup.LayoutParams cancelParams = btnCancel.getLayoutParams();
                                cancelParams.width = btnParams.width;
                                cancelParams.height = btnParams.height;
                                btnCancel.setLayoutParams(cancelParams);
                            }
                            // The update button's params are set back in both cases, changed or
                            // not.
                            btnUpdate.setLayoutParams(btnParams);
                        }
                    }

                    @Override
                    public void onError() {
                        //No need to handle this currently
                    }
                });

    }

    /**
     * Without a Nagging behaviour, the stage is NO_UPDATE and the screen finishes.
     */
    private Nagging.UpdateStage getNaggingStage() {

        Nagging nagging = getNaggingBehaviour();

        if (nagging != null) {
            return nagging.getNaggingStage(counterEnabled);
        }

        return Nagging.UpdateStage.NO_UPDATE;
    }

    private void applyStage() {
        Nagging nagging = getNaggingBehaviour();

        if (nagging != null) {
            // The background image is optional; without a URL the layout's own image container
            // stays in use.
            if (nagging.getImageUrl() != null) {
                setBackgroundImage(nagging.getImageUrl());
            }
            txtTitle.setVisibility(View.GONE);

            stage = getNaggingStage();

            switch (stage) {
                case NO_UPDATE:
                    // NO_UPDATE leaves at once and skips the changelog and the screen-view report
                    // below.
                    navigationEvent(NavDef.Event.finish);
                    break;
                // At Stage3 only the update button is left, so the notice cannot be dismissed
                // through its buttons.
                case Stage3:
                    getNaggingBehaviour().applyNagging();
                    txtMessage.setText(R.string.nagging_message_block);
                    btnClose.setVisibility(View.GONE);
                    btnCancel.setVisibility(View.GONE);
                    GoogleAnalyticsHandler.track(EventDefinitions.Category.update_notice, EventDefinitions.ActionUpdateNotice.shown.name(), null, 0);
                    break;
                case Stage2:
                case Stage1:
                    getNaggingBehaviour().applyNagging();
                    // On Wi-Fi the message suggests using the existing connection; otherwise the
                    // layout's message is kept.
                    if (ConnectivityUtils.hasWifiConnection(getNavManager())) {
                        if (txtMessage != null) {
                            txtMessage.setText(R.string.nagging_use_existing_wifi);
                        }
                    }
                    btnClose.setVisibility(View.GONE);
                    btnCancel.setVisibility(View.VISIBLE);
                    GoogleAnalyticsHandler.track(EventDefinitions.Category.update_notice, EventDefinitions.ActionUpdateNotice.shown.name(), null, 0);
                    break;
                default:
                    break;
            }

            if (stage != Nagging.UpdateStage.NO_UPDATE) {
                showChangelog(true);
                nagging.onScreenView(ConnectivityUtils.hasWifiConnection(getNavManager()));
            }
        }
    }

    private void showChangelog(boolean show) {
        // Returns early when the layout has no changelog view.
        if(txtChangelog == null) return;
        boolean visible = show;

        if (visible) {
            String changelog = getChangelog(true);
            // With no changelog text, the view is hidden rather than shown empty.
            if ((changelog) != null) {
                Logger.d(changelog);
                txtChangelog.loadData(changelog, "text/html", "UTF-8");
            } else {
                visible = false;
            }
        }

        txtChangelog.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private String getChangelog(boolean html) {

        // Returns null when there is no nav manager, no config object, or no update flagged.
        // Otherwise the description is chosen by the app version name and the ISO3 language code
        // of the current locale.
        if (getNavManager() == null) return null;
        ConfigHandler configHandler = getNavManager().getControlHandler();

        if (configHandler != null
                && configHandler.getConfigObject() != null
                && configHandler.getConfigObject().hasUpdate()) {
            return configHandler.getConfigObject().getDescription(
                    Utils.getAppVersionName(getNavManager()),
                    getResources().getConfiguration().locale.getISO3Language(), html);
        }
        return null;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_nagging_dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The timer is also cancelled on detach, so onFinish cannot press back on a detached
        // fragment.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only counter mode has a timer to stop.
        if (isCounterEnabled()) {
            if (countDownTimer != null)
                countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isCounterEnabled()) {
            // Each resume starts a new six-second countdown from the start, not from the time
            // left.
            setupCountdown();
        }

        // The stage and the view setup run again on every resume, so a stage change is applied
        // when the user returns.
        applyStage();
    }

    private void setupCountdown() {
        txtCountdown = (TextView) getView().findViewById(R.id.txtCountdown);
        // Six seconds with one-second ticks. toSeconds truncates, so 5,999 ms shows "5".
        long durationMilliseconds = 6000;
        setCountdownText(durationMilliseconds);
        countDownTimer = new CountDownTimer(durationMilliseconds, COUNT_DOWN_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                setCountdownText(millisUntilFinished);
            }

            public void onFinish() {
                txtCountdown.setText("0");
                // When time runs out, the text shows "0" and the screen backs out as if back were
                // pressed.
                onBackPressed();
            }
        };
        countDownTimer.start();
    }

    private void setCountdownText(long millisUntilFinished) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        String timeLeft = String.format(Locale.US, "%d",
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));
        txtCountdown.setText(timeLeft);
    }

    @Override
    protected void onClose() {
        getNavManager();
    }

    public void onUpdate() {
        // The app store opens before the stage check, so Stage3 opens it as well but stays on
        // screen.
        getNavManager().showAppStore();

        //stage 3 nagging stays open
        if (getNaggingStage() != Nagging.UpdateStage.Stage3) {
            //close nagging back into the main menu via menu popup
            getNavManager().closeNaggingFragment();
            //begin nagging cooldown
            getNaggingBehaviour().closeNagging();
        }
    }

    public void onCancel() {
        // The confirmation popup is shown first, then the notice is closed and the cooldown
        // started, so the popup appears over the main menu.
        NaggingConfirmFragment fragment = new NaggingConfirmFragment();
        getNavManager().showDialogFragmentPopup(fragment);
        //close nagging back into the main menu via menu popup
        getNavManager().closeNaggingFragment();
        //begin nagging cooldown
        getNaggingBehaviour().closeNagging();
    }

    @Override
    public String getScreenName() {
        // Gives "Nagging", or "Naggingcounter" in counter mode, so the two variants report as
        // separate screens.
        return "Nagging".concat(counterEnabled ? "counter" : "");
    }
}
