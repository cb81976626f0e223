/*
 * Shows a small volume slider popup that reads the sound manager's volume into a 0–15 seek bar and
 * writes it back when the user releases the bar. In portrait the panel is placed using the
 * "topMargin" argument, and in landscape it is centred at portrait width. Tapping outside the
 * panel, pressing the close button or pressing back hides the dialog through the navigation
 * manager. The sound manager is fetched in onActivityCreated, after onViewCreated has found the
 * views, so the slider listener is attached only once both are available.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.events.SoundChangedEvent;
import com.solvavex.solitaire.sounds.SoundPoolManager;
import com.solvavex.solitaire.ui.BaseFragment;

public class SoundFragment extends BaseFragment {

    private ImageView volumeIcon;
    private SeekBar volumeSeekBar;
    /**
     * Last slider step reported while dragging.
     */
    private float currentVolume;
    private SoundPoolManager mSoundPoolManager;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sound_slider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        //set top margin of UI element
        int topMargin = args.getInt("topMargin", 0);
        // The layout params are replaced as a whole, so the width and gravity (landscape) or the
        // top margin (portrait) set below are the only placement applied.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        View positioning = rootView.findViewById(R.id.soundFragmentLayoutPositioning);
        if (Utils.isLandscape(rootView.getContext())){
            params.width = Utils.getPortraitWidthPixels(rootView.getContext());
            params.gravity = Gravity.CENTER;
        } else {
            params.topMargin = topMargin;
        }
        // An empty click listener keeps taps inside the panel from falling through to the root
        // view's close-on-click handler.
        positioning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        positioning.setLayoutParams(params);
        // Simulate modal is filling whole screen
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so back never propagates; the dialog is hidden only when a
        // navigation manager is present.
        if (getNavManager() != null){
            getNavManager().hideDialogFragment();
        }

        return true;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        final View mBtnClose = findViewById(R.id.btnClose);

        volumeIcon = (ImageView) findViewById(R.id.icon_sound_on);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekBar_volume);

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The manager comes from the navigation manager, which this code only reaches once the
        // activity exists.
        mSoundPoolManager = getNavManager().getSoundManager();
        float volume = mSoundPoolManager.getVolume();
        // Maps the 0–1 volume onto 15 steps with truncation; for example a volume of 0.5 gives
        // 7.5, stored as progress 7.
        volumeSeekBar.setProgress((int)(volume * 15));
        volumeSeekBar.setMax(15);
        if (volume == 0.0f) {
            volumeIcon.setImageResource(R.drawable.icon_sound_off);
        } else {
            volumeIcon.setImageResource(R.drawable.icon_sound_on);
        }

        volumeSeekBar.setOnSeekBarChangeListener(new VolumeListener());
    }

    private class VolumeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // currentVolume holds the step (0..15), not the 0..1 volume; the volume is set from the
            // bar's own progress when the touch ends.
            if (progress == 0){
                currentVolume = progress;
                volumeIcon.setImageResource(R.drawable.icon_sound_off);
            } else {
                volumeIcon.setImageResource(R.drawable.icon_sound_on);
                currentVolume = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Converts the step back to volume, so progress 9 gives 0.6. It then plays a shuffle
            // sound as an audible preview and posts a SoundChangedEvent to the event bus.
            mSoundPoolManager.setVolume(seekBar.getProgress() / 15f);
            mSoundPoolManager.playSoundByName("cards_shuffle_mono");
            GlobalEventBus.get().post(new SoundChangedEvent(true));
        }
    }

}
