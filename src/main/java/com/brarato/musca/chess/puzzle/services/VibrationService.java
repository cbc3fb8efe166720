/*
 * Gives haptic feedback for a lost or solved puzzle, but only when the "pref_vibrate" preference
 * is true and the device reports a vibrator. Both public methods post the vibrate call to a
 * Handler and swallow every exception, so a missing service or a refused call never reaches the
 * caller.
 */
package com.brarato.musca.chess.puzzle.services;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class VibrationService {
     public static final long VIB = 130 * 2L;
     /**
      * VIB is 130 * 2 = 260 ms; GAP is 260 * 7 / 13 = 140 ms in integer arithmetic.
      */
     public static final long GAP = VIB * 7L / 13L;
     /**
      * The pattern alternates off and on times: no initial delay, then three 260 ms pulses
      * separated by 140 ms pauses.
      */
     public static final long[] VIBRATION_LOSS = {0L, VIB, GAP, VIB, GAP, VIB};
     /**
      * A single buzz of 530 * 2 = 1060 ms.
      */
     public static final long VIBRATION_WIN = 530L * 2;
    private final Handler handler = new Handler();

    private boolean isVibrationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_vibrate", false);
    }

    public void vibrateForLoss(Context context) {
        try {
            if (isVibrationEnabled(context)) {
                final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Repeat index -1 plays the pattern once without looping.
                                vibrator.vibrate(VIBRATION_LOSS, -1);
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            //ignore
        }
    }

    public void vibrateForWin(Context context) {
        try {
            if (isVibrationEnabled(context)) {
                final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                vibrator.vibrate(VIBRATION_WIN);
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            //ignore
        }
    }
}
