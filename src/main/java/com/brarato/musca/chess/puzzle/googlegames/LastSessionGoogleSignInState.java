/*
 * Remembers whether the previous session was connected, using a private SharedPreferences file.
 * Set the field and call save before the app closes; call load on the next start to restore it.
 */
package com.brarato.musca.chess.puzzle.googlegames;

import android.content.Context;
import android.content.SharedPreferences;

public class LastSessionGoogleSignInState {

    /**
     * Volatile, so a value written on one thread is visible to readers on other threads.
     */
    public volatile boolean wasLastSessionConnected = false;

    public void loadLastSessionState(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(
                "last_session_google_state_internal", Context.MODE_PRIVATE);

        // Before the first save this reads as false, so a first launch counts as not previously
        // connected.
        wasLastSessionConnected = preferences.getBoolean(
                "was_last_session_connected",
                false /* default value */);

    }

    public void saveLastSessionState(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(
                "last_session_google_state_internal", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("was_last_session_connected", wasLastSessionConnected);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

}
