/*
 * Static helpers that build an AdMob AdRequest and start loading it into an interstitial,
 * swallowing failures so the caller never has to handle them.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdUtils {

    private AdUtils() {
    }

    public static void loadAdWithExtras(Bundle extras, InterstitialAd ad){
        try {
            // The extras bundle is attached only for the AdMob adapter class, so it applies to
            // requests served through that adapter.
            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            ad.loadAd(request);
        }
        catch (Exception e){
            // load failures are ignored
        }
    }

    public static void loadAd(InterstitialAd ad){
        try {
            AdRequest request = new AdRequest.Builder()
                    .build();

            ad.loadAd(request);
        }
        catch (Throwable e){
            // load failures are ignored
        }
    }

    public enum AdLoadState{
        PRIMARY_AD_LOADED, FALLBACK_AD_LOADED, NO_AD_LOADED
    }
}
