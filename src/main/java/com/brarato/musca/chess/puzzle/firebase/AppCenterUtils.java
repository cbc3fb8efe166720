/*
 * Sends App Center analytics events of three kinds: a failed next-puzzle load with the exception's
 * message and its cause's stack trace, an invalid puzzle with its pack, FEN, id and message, and a
 * bare event name. Each method builds its property map first and then calls Analytics.trackEvent
 * inside a try block that discards any exception.
 */
package com.brarato.musca.chess.puzzle.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarato.musca.chess.puzzle.extended.fs.ExceptionUtils;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

public class AppCenterUtils {
    /**
     * Turns null into an empty string, so every property value put into the maps below is
     * non-null.
     */
    private static String nullToEmpty(@Nullable final String s) {
        return (s == null) ? "" : s;
    }

    public static void logExceptionInNextPuzzleEventAppCenter(@NonNull final Exception e) {
        final Map<String, String> properties = new HashMap<>();
        properties.put("msg", nullToEmpty(e.getMessage()));
        // Records the stack trace of the cause rather than of e itself; e's own text is kept
        // separately under msg.
        properties.put("cause", ExceptionUtils.getStackTrace(e.getCause()));

        try {
            Analytics.trackEvent("failed_next_puzzle", properties);
        } catch (Exception ignored) {

        }
    }

    public static void logInvalidPuzzleEventAppCenter(@Nullable final String pack, @Nullable final String fen, int id, @Nullable final String msg) {
        final Map<String, String> properties = new HashMap<>();
        properties.put("fen", nullToEmpty(fen));
        properties.put("pack", nullToEmpty(pack));
        // id is a primitive int, so it needs no null handling; String.valueOf turns 42 into "42".
        properties.put("id", String.valueOf(id));
        properties.put("msg", nullToEmpty(msg));

        try {
            Analytics.trackEvent("invalid_puzzle", properties);
        } catch (Exception ignored) {

        }
    }

    /**
     * Sends only the event name, with no properties attached.
     */
    public static void logTypicalEvent(@NonNull final String eventId) {
        try {
            Analytics.trackEvent(eventId);
        } catch (Exception ignored) {

        }
    }
}
