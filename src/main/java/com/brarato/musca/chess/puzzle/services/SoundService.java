/*
 * Plays short game sounds through one shared SoundPool. The constructor builds the pool and a
 * Handler, asyncLoadAllSounds then fills the three sample ids on background threads, and each
 * startPlaySound call checks the "pref_sound" preference before posting the play call to the
 * Handler. Exceptions during setup and loading are swallowed, which leaves the affected fields at
 * their defaults.
 */
package com.brarato.musca.chess.puzzle.services;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.brarato.musca.chess.puzzle.R;

public class SoundService {

    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load; each one stays 0 until its load call returns.
     */
    private int winSoundId;
    private int pieceMoveSoundId;
    private int lossSoundId;
    /**
     * Built with no looper argument, so posted playback runs on the looper of the thread that
     * constructed this service.
     */
    private Handler handler;

    public SoundService() {
        try {
            initSoundPool();

            soundPool.setOnLoadCompleteListener(SoundService::onSoundLoadComplete);
            this.handler = new Handler();
        } catch (Exception e) {
            //ignore
        }
    }

    private void initSoundPool() {
        // At most 10 streams play at once, and the game usage with sonification content marks them
        // as game sound effects for the system's audio handling.
        soundPool = new SoundPool.Builder().setMaxStreams(10)
                .setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_GAME).build()).build();
    }

    private void loadWinSound(Context context) {
        try {
            winSoundId = soundPool.load(context, R.raw.win, 1);
        } catch (Exception e) {
            //ignore
        }
    }

    private void loadPieceMoveSound(Context context) {
        try {
            pieceMoveSoundId = soundPool.load(context, R.raw.piece_move, 1);
        } catch (Exception e) {
            //ignore
        }
    }

    private void loadLossSound(Context context) {
        try {
            lossSoundId = soundPool.load(context, R.raw.loss, 1);
        } catch (Exception e) {
            //ignore
        }
    }

    private static void onSoundLoadComplete (SoundPool soundPool, int sampleId, int status) {
        //ignore
    }

    private void startThread(Thread thread) {
        try {
            thread.start();
        } catch (Exception e) {
            //ignore
        }
    }

    public void asyncLoadAllSounds(Context context) {
        // Each sample loads on its own thread, so the loads may finish in any order and this
        // method returns before any of them is done.
        Thread t1 = new Thread(() -> loadWinSound(context));
        Thread t2 = new Thread(() -> loadPieceMoveSound(context));
        Thread t3 = new Thread(() -> loadLossSound(context));
        startThread(t1);
        startThread(t2);
        startThread(t3);
    }

    /**
     * soundType 1 plays the win sample at 0.75 volume, 2 plays the piece move at 0.9 and 3 plays
     * the loss at 1; other values play nothing.
     */
    public void startPlaySound(Context context, int soundType) {
        boolean soundOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_sound", false);
        if (soundOn) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (soundType == 1) {
                        // Arguments are left and right volume, priority 1, loop 0 so the sound
                        // plays once, and rate 1 for normal speed.
                        soundPool.play(winSoundId, 0.75f, 0.75f, 1, 0, 1);
                    } else if (soundType == 2) {
                        soundPool.play(pieceMoveSoundId, 0.9f, 0.9f, 1, 0, 1);
                    } else if (soundType == 3) {
                        soundPool.play(lossSoundId, 1f, 1f, 1, 0, 1);
                    }
                }
            });
        }
    }
}
