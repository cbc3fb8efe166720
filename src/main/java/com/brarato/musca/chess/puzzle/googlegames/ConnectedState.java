/*
 * Holds whether the user connected to the game service as one flag, kept in its own private
 * SharedPreferences file; loadOptions reads it back (false if never saved) and saveOptions writes
 * it.
 */
package com.brarato.musca.chess.puzzle.googlegames;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps track if the user connected to Google Games or not.
 */
public class ConnectedState {

    private static final String CONNECTED_STATE_INTERNAL = "connected_state_internal";
    private static final String KEY_CONNECTED = "was_connected";

    /**
     * Volatile so a value set on one thread is seen by others without locking; changes stay in
     * memory until saveOptions is called.
     */
    public volatile boolean connected = false;

    public ConnectedState() {
    }

    public void loadOptions(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CONNECTED_STATE_INTERNAL, Context.MODE_PRIVATE);

        connected = sp.getBoolean(KEY_CONNECTED, false);
    }

    public void saveOptions(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CONNECTED_STATE_INTERNAL, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(KEY_CONNECTED, connected);

        editor.apply();
    }
}
