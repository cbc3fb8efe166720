/*
 * Logs a "next_puzzle_info" analytics event with the pack name and puzzle id. Nulls become empty
 * strings first, and only the logEvent call is guarded, so its errors are ignored.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class NextPuzzleWithDataEventUtils {

    public static void logPuzzleInfoEvent(FirebaseAnalytics firebaseAnalytics, String packName, String id) {
        packName = nullToEmpty(packName);
        id = nullToEmpty(id);

        Bundle bundle = new Bundle();
        bundle.putString("pack", packName);
        bundle.putString("id", id);
        try {
            firebaseAnalytics.logEvent("next_puzzle_info", bundle);
        } catch (Exception ignore) {
            // errors in event logging are ignored
        }
    }

    private static String nullToEmpty(String val) {
        return val != null ? val : "";
    }
}
