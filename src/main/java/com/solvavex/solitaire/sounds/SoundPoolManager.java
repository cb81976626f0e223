/*
 * Plays short game sound effects through an Android SoundPool and keeps the sound switch and user
 * volume in shared preferences. The constructor loads each clip into the pool, maps its name to
 * the returned sound id, and then restores the stored enabled flag. Callers then play by name: the
 * sounds feature flag is checked, the id is looked up and passed to one of two playSoundById
 * overloads. The default overload scales the device music stream level by the user volume, which
 * is read from preferences once and then cached in mVolume.
 */
package com.solvavex.solitaire.sounds;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

import net.zenvevik.android.utils.Logger;

public class SoundPoolManager extends SharedPreferencesHelper {
    AudioManager mAudioManager;
    public static final String SOUND_ENEMY_DESTINATION = "enemy_destination_mono";
    public static final String SOUND_CARD_DRAW = "cards_shuffle_mono";
    public static final String SOUND_CARD_SHUFFLE = "cards_shuffle_mono";
    public static final String SOUND_CARDS_PLACE = "cards_shuffle_mono";
    public static final String SOUND_GAME_WIN = "game_win_mono";
    public static final String SOUND_GAME_LOST = "game_lost_mono";
    public static final String SOUND_CARD_INVALID_MOVE = "invalid_move_mono";
    public static final String SOUND_SUCCESS_LOW = "cards_success_low_mono";
    public static final String SOUND_COUNTDOWN = "countdown";

    public static final String PREF_NAME_SOUND_ENABLED = "sound_enabled";
    public static final String PREF_NAME_VOLUME = "volume";

    /**
     * At most four clips play at once, on the music stream, which is the same stream the
     * constructor binds to the hardware volume keys.
     */
    private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);

    Map<String, Integer> soundMap = new HashMap<>();

    private boolean mSoundEnabled;

    public SoundPoolManager(Context context) {
        super(context);
        // Clips are loaded first. The stored flag (default true) is then written back by
        // setSoundEnabled and copied into mSoundEnabled, which both play paths check.
        init();
        setSoundEnabled(ismSoundEnabled());

        // make sure the hardware volumes apply to this activity
        if (context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    public static final float DEFAULT_VOLUME = 1.0f;

    /**
     * A negative value means the volume has not been read yet; getVolume loads the stored value on
     * its first call.
     */
    private float mVolume= -1;


    private void init() {
        // SoundPool.load returns an id right away while decoding continues in the background, so a
        // play issued just after construction may not be heard.
        soundMap.put(SOUND_CARD_SHUFFLE, soundPool.load(getContext(), R.raw.cards_shuffle_mono, 1));
        soundMap.put(SOUND_COUNTDOWN, soundPool.load(getContext(), R.raw.countdown, 1));
        soundMap.put(SOUND_CARD_DRAW, soundPool.load(getContext(), R.raw.draw_card, 1));
        soundMap.put(SOUND_ENEMY_DESTINATION, soundPool.load(getContext(), R.raw.enemy_destination_mono, 1));
        soundMap.put(SOUND_GAME_LOST, soundPool.load(getContext(), R.raw.game_lost_mono, 1));
        soundMap.put(SOUND_GAME_WIN, soundPool.load(getContext(), R.raw.game_win_mono, 1));
        soundMap.put(SOUND_CARD_INVALID_MOVE, soundPool.load(getContext(), R.raw.invalid_move_mono, 1));
        soundMap.put(SOUND_CARD_SHUFFLE, soundPool.load(getContext(), R.raw.place_cards, 1));
        soundMap.put(SOUND_SUCCESS_LOW, soundPool.load(getContext(), R.raw.success_low_mono, 1));
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Called only to prime the mVolume cache; the result is discarded.
        getVolume();
    }

    public void playSoundById(int sound_id) {
        if (!mSoundEnabled) {
            return;
        }
        if(mAudioManager == null) {
            return;
        }
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, stream level 10 of max 15 with user volume 0.5 gives 10 * 0.5 / 15 ≈ 0.33
        // for both channels.
        streamVolume = streamVolume * getVolume() / maxVolume;
        soundPool.play(sound_id, streamVolume, streamVolume, 1, 0, 1f);
    }

    /**
     * Plays at the given volume as is, ignoring the stream level and stored user volume, and does
     * not consult the AudioManager.
     */
    private void playSoundById(int sound_id, float volume) {
        if (!mSoundEnabled) {
            return;
        }
        soundPool.play(sound_id, volume, volume, 1, 0, 1f);
    }

    public void playSoundByName(String soundName) {
        // The global feature flag is checked here, before the per-instance mSoundEnabled flag
        // checked in playSoundById.
        if(!Config.enabled(FeatureDef.FT_SOUNDS)) {
            return;
        }
        playSoundById(soundMap.get(soundName));
    }

    //use this method to play a sound with an explicit volume
    public void playSoundByName(String soundName, float volume) {
        if(!Config.enabled(FeatureDef.FT_SOUNDS)) {
            return;
        }
        playSoundById(soundMap.get(soundName), volume);
    }

    public void setSoundEnabled(boolean mSoundEnabled) {
        getSharedPrefs().edit().putBoolean(PREF_NAME_SOUND_ENABLED, mSoundEnabled).apply();
        this.mSoundEnabled = mSoundEnabled;
    }

    public boolean ismSoundEnabled() {
        return getSharedPrefs().getBoolean(PREF_NAME_SOUND_ENABLED, true);
    }

    /**
     * Supplies the preferences file name to the base helper, so these settings stay apart from
     * other helper files.
     */
    @Override
    public String getFile() {
        return "sounds";
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    public float getVolume() {
        // Reads the preference only while the cache still holds the negative sentinel. A stored
        // value missing falls back to DEFAULT_VOLUME.
        if(mVolume < 0) {
            mVolume = getSharedPrefs().getFloat(PREF_NAME_VOLUME, DEFAULT_VOLUME);
        }
        Logger.d(""+ mVolume );
        return mVolume;
    }
    public boolean isMinVolume() {
        // Exact comparison with zero, so this is true only when the volume was stored or set as 0.
        return getVolume() == 0.0f;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        getSharedPrefs().edit().putFloat(PREF_NAME_VOLUME, validVolume(volume)).apply();
        Logger.d("The seek bar value is set" + validVolume(volume));
    }

    /**
     * Clamps into 0..1; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    public float validVolume(float volume) {
        return Math.max(0.0f, Math.min(DEFAULT_VOLUME, volume));
    }

}
