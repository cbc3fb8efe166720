/*
 * Reports an invalid puzzle to Firebase Analytics as one invalid_puzzle event. Its bundle holds
 * the FEN, pack, puzzle number and message, plus three combined strings built from them. A null
 * FEN or message becomes an empty string first, and any exception thrown while logging is
 * swallowed, so reporting never reaches the caller.
 */
package com.brarato.musca.chess.puzzle.invalidpuzzle;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class InvalidPuzzleUtils {

    private static String nullToEmpty(String text) {
        if (text == null) {
            return "";
        }
        return text;
    }

    /**
     * @param firebaseAnalytics - the FirebaseAnalytics object
     * @param resource          - the pack
     * @param fen                - the fen
     * @param puzzleNumber       - puzzle number
     * @param message            - the error message
     */
    public static void logInvalidPuzzleEvent(FirebaseAnalytics firebaseAnalytics, String resource, String fen, int puzzleNumber, String message) {
        if (fen == null) {
            fen = "";
        }
        String idString = String.valueOf(puzzleNumber);
        String eventMessage = nullToEmpty(message);

        Bundle bundle = new Bundle();
        bundle.putString("fen", fen);
        bundle.putString("pack", resource);
        bundle.putString("id", idString);
        bundle.putString("message", eventMessage);

        // combined parameters
        bundle.putString("fen", fen);
        // For FEN X, puzzle 12 and message M, all_1 is f=X|i=12|m=M, all_2 drops the FEN part, and
        // all_3 keeps only i=12.
        bundle.putString("all_1", "f=" + fen + "|i=" + idString + "|m=" + eventMessage);
        bundle.putString("all_2", "i=" + idString + "|m=" + eventMessage);
        bundle.putString("all_3", "i=" + idString);

        try {
            firebaseAnalytics.logEvent("invalid_puzzle", bundle);
        } catch (Exception ignored) {
            // ignored
        }
    }
}
