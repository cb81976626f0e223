/*
 * Shows a tourney cooldown modal with a countdown. On each resume, setupCountdown starts a
 * CountDownTimer for the time left until an end time fixed on the first resume. Each second it
 * writes the time as mm:ss and moves the circle, and onPause cancels the timer. The end time uses
 * SystemClock.elapsedRealtime, so it keeps counting through device sleep. onCreateView binds the
 * views, wires both buttons to empty handlers and logs the device id from IDManager.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavex.android.util.IDManager;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.BaseFragment;
import com.solvavex.solitaire.ui.views.MainMenuCooldownCircle;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class MainMenuCooldown extends BaseFragment {

    TextView txtCountdown;
    private CountDownTimer countDownTimer;
    /**
     * 0 means no end time yet. It is an instance field, so a new fragment instance starts a full
     * countdown.
     */
    private long countdownEndTime;
    MainMenuCooldownCircle countdownCircle;
    View btnCooldownStartTourney;
    ImageView btnCloseCooldownModal;
    private IDManager idManager;


    @Override
    protected int getLayoutId() {
        return R.layout.main_menu_cooldown;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        countdownCircle = (MainMenuCooldownCircle) view.findViewById(R.id.countdownCircle);
        btnCooldownStartTourney = view.findViewById(R.id.btnCooldownStartTourney);
        btnCooldownStartTourney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnCloseCooldownModal = (ImageView) view.findViewById(R.id.btnCloseCooldownModal);
        btnCloseCooldownModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        idManager = new IDManager(getNavManager());
        Logger.d("Device id is " + idManager.getUniqueDeviceID(IDManager.Strategy.FALLBACK));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupCountdown();
    }

    @Override
    public void onPause() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onPause();
    }

    private void setupCountdown() {
        // The text view is looked up here rather than in onCreateView. This needs getView to be
        // non-null, which holds when it is called from onResume.
        txtCountdown = (TextView) getView().findViewById(R.id.mainMenuCooldownCountdownText);
        // Any previous timer is stopped first, so two timers never write to the same views.
        if(countDownTimer != null)
            countDownTimer.cancel();

        // 15 min = 900,000 ms, ending at a time fixed on the first resume, so a later resume
        // goes on with what is left.
        long durationMilliseconds = TourneyHelper.TOURNEY_WAIT_MS;
        if (countdownEndTime == 0) countdownEndTime = SystemClock.elapsedRealtime() + durationMilliseconds;
        // Clamped at 0, so a resume after the end time starts a zero-length timer that goes
        // straight to onFinish.
        long remainingMilliseconds = Math.max(0, countdownEndTime - SystemClock.elapsedRealtime());
        setCountdownText(remainingMilliseconds);

        countDownTimer = new CountDownTimer(remainingMilliseconds, 1000) {
            public void onTick(long millisUntilFinished) {
                setCountdownText(millisUntilFinished);
                // The circle progress is in degrees, 360 times the fraction of time left. For
                // example, half the duration left gives 180, and it falls toward 0 as time runs
                // out.
                float animationDuration = millisUntilFinished * 360.0F / durationMilliseconds;
                countdownCircle.setCircleAnimationProgress(animationDuration);
            }

            public void onFinish() {
                onCounterFinished();
                countdownCircle.setCircleAnimationProgress(0);
            }
        };
        countDownTimer.start();
    }

    protected void setCountdownText(long millisUntilFinished) {
        // Timer ticks can arrive after the fragment is removed, so nothing is written unless it is
        // still added.
        if (!isAdded()) return;
        // The seconds are the total seconds minus whole minutes. For example, 125,000 ms gives 2
        // minutes and 125 - 120 = 5 seconds, shown as "02:05". Minutes are not capped at 59.
        String timeLeft = String.format(Locale.getDefault(), "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
        );

        txtCountdown.setText(timeLeft);
    }

    /**
     * The finish text is fixed rather than formatted, so it always reads "00:00" whatever the last
     * tick showed.
     */
    protected void onCounterFinished() {
        txtCountdown.setText("00:00");
    }

    private void setResources() {

    }
}
