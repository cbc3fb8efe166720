/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics): analytics is a service that is
 * not rebuilt here. logEvent writes each event, with its parameters, to the Android log under the
 * tag "FirebaseAnalytics". Only the members and names the app calls; own code.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs e.g. "select_content {item_id=remove_puzzle_pack}".
     */
    public void logEvent(String name, Bundle params) {
        final StringBuilder text = new StringBuilder(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : params.keySet()) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        // Nothing is queued or uploaded here, unlike Firebase, which sends logged events to its
        // service.
        Log.i(TAG, text.append('}').toString());
    }
}
