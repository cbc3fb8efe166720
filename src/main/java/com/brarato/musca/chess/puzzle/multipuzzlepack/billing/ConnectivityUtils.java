/*
 * Reports internet as available only when Android sees an active, connected network and a DNS
 * lookup of a fixed host name returns a non-empty name.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.billing;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.net.InetAddress;

public class ConnectivityUtils {
    private static boolean isInternetReachable() {
        try {
            // resolves a well-known host name to check that lookups succeed
            return !StringUtilities.equals(InetAddress.getByName("google.com").getCanonicalHostName(), "");
        } catch (Exception e) {
            // Any failure, including an unknown host, counts as unreachable.
            return false;
        }
    }

    private static boolean isNetworkConnected(@NonNull Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no active network, and the && keeps
        // isConnected from being called in that case.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static boolean isInternetAvailable(@NonNull Context context) {
        // The network state is checked first, so the blocking lookup is skipped when no network is
        // connected.
        return isNetworkConnected(context) && isInternetReachable();
    }
}
