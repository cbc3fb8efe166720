/*
 * Holds one engine flag in memory and mirrors it to a private shared preferences file. loadState
 * replaces the flag with the stored value, or false when none was saved. saveState writes the
 * current value in the background via apply. The field is volatile so writes from one thread are
 * seen by others.
 */
package com.brarato.musca.chess.puzzle.switchfeature;

import android.content.Context;
import android.content.SharedPreferences;

public class EnginePauseState {

    public static final String ENGINE_STATE_KEY = "engine_state";
    public volatile boolean engineState;

    {
        engineState = false;
    }

    public void loadState(final Context context) {

        SharedPreferences sharedPreferences = context
            .getSharedPreferences("engine_pause_state_internal", Context.MODE_PRIVATE);
        engineState = sharedPreferences.getBoolean(ENGINE_STATE_KEY, false);
    }

    public void saveState(final Context context) {

        SharedPreferences sharedPreferences = context
            .getSharedPreferences("engine_pause_state_internal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ENGINE_STATE_KEY, engineState);
        editor.apply();
    }
}
