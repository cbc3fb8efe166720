/*
 * Logs Firebase Analytics events as a SELECT_CONTENT event whose ITEM_ID parameter carries the
 * given string. getFirebaseAnalyticsInstance returns null on any exception, and logEvent does
 * nothing for a null instance, so its result can be passed straight to logEvent.
 */
package com.brarato.musca.chess.puzzle.firebase;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseUtils {
    @NonNull
    private static Bundle createItemIdBundle(@NonNull final String itemId) {
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        return bundle;
    }

    @Nullable
    public static FirebaseAnalytics getFirebaseAnalyticsInstance(@NonNull final Context activityContext) {
        try {
            return FirebaseAnalytics.getInstance(activityContext);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void logEvent(@Nullable final FirebaseAnalytics firebaseAnalytics, @NonNull final String eventId) {
        if (firebaseAnalytics != null) {
            try {
                // Every event id shares this one event type; the id appears only in the ITEM_ID
                // parameter of the bundle.
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, createItemIdBundle(eventId));
            } catch (Exception ignored) {

            }
        }
    }
}
