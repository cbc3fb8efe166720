/*
 * Logs a "failed_next_puzzle" analytics event carrying the exception's message and the stack trace
 * of its cause, and swallows any error raised while building or sending it, including one from a
 * null exception.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.extended.fs.ExceptionUtils;

public class FailedToGetNextPuzzleEventUtils {

    public static void logExceptionInNextPuzzleEvent(FirebaseAnalytics firebaseAnalytics, Exception ex) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("msg", ex.getMessage());
            // Only the cause's stack trace is recorded, not the trace of ex itself.
            bundle.putString("cause", ExceptionUtils.getStackTrace(ex.getCause()));
            firebaseAnalytics.logEvent("failed_next_puzzle", bundle);
        } catch (Exception ignore) {
            // errors in event logging are ignored
        }
    }

}
