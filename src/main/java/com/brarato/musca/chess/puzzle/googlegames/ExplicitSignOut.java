/*
 * Keeps one sign-out flag across app launches in a private SharedPreferences file. Callers set the
 * public field and then call save; load reads the stored value back into the field.
 */
package com.brarato.musca.chess.puzzle.googlegames;

import android.content.Context;
import android.content.SharedPreferences;

public class ExplicitSignOut {

    /**
     * Volatile, so a value loaded on one thread is seen by others without locking.
     */
    public volatile boolean wasSignedOut = false;

    public void loadSignOutState(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(
                "sign_out_internal", Context.MODE_PRIVATE);

        // With no stored value, such as on a fresh install, the flag reads as false.
        wasSignedOut = preferences.getBoolean("was_sign_out",
                false /* default value */);
    }

    public void saveSignOutState(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(
                "sign_out_internal", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("was_sign_out", wasSignedOut);
        editor.apply();
    }

}
