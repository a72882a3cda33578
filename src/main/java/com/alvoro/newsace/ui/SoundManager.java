/*
 * Plays short sound effects from a SoundPool, keyed by caller-chosen indexes such as the SOUND_
 * constants. initSounds must run before addSound or playSound, because it creates the pool and
 * maps they use. Playback and stopping do nothing until setPlaySoundEnabled(true) is called.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * @brief Sound effect pool manager 
 * 
 */
public class SoundManager {

    private SoundPool mSoundPool;

    private AudioManager mAudioManager;

    private Context mContext;

    private HashMap<Integer, Integer> mSoundPoolMap;

    // Index to the stream id that play returned last, which is what stop takes.
    private HashMap<Integer, Integer> mStreamIdMap;
    
    private boolean mPlaySoundEnabled = false;

    public static final int SOUND_OPEN_BOOK_SHELF = 0;

    public static final int SOUND_SLIDE_BOOK_SHELF = 1;

    public static final int SOUND_SLIDE_NEWSPAPER = 2;

    public void initSounds(Context context) {

        this.mContext = context;
        // At most four streams play at once, on the music stream.
        this.mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        this.mSoundPoolMap = new HashMap<Integer, Integer>();
        this.mStreamIdMap = new HashMap<Integer, Integer>();
        this.mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addSound(int Index, int SoundId) {

        mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundId, 1));
    }

    public void playSound(int Index) {
        if (mPlaySoundEnabled) {
            int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The index must have been registered by addSound; otherwise the lookup returns null
            // and unboxing it throws NullPointerException.
            mStreamIdMap.put(Index, mSoundPool.play(mSoundPoolMap.get(Index), streamVolume, streamVolume, 1, 0, 1.0f));
        }
    }

    public void stopSound(int Index) {
        // Only the stream from the latest play of this index is stopped; earlier overlapping plays
        // of the same sound keep going.
        if (mPlaySoundEnabled && mStreamIdMap.containsKey(Index))
        mSoundPool.stop(mStreamIdMap.get(Index));
    }

    public void setPlaySoundEnabled(boolean enabled) {
    	mPlaySoundEnabled = enabled;
    }
    
}
