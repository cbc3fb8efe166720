/*
 * Stand-in for the Play Games Services SDK (com.google.android.gms.games): sign-in and games
 * services are not rebuilt here. initialize does nothing.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
    }
}
