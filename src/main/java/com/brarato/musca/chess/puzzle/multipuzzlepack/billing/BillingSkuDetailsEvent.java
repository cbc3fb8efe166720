/*
 * Carries a map of SKU details plus five readiness and feature flags as one event. The object is
 * built once by either constructor and then read through getters. The map reference is stored as
 * given, not copied, so later changes to the caller's map show through the getter.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.Map;

public class BillingSkuDetailsEvent {

    private final Map<String, SkuDetails> skuDetailsMap;

    private final boolean promoEnabled;

    private final boolean subscriptionsReady;

    private final boolean trialEnabled;

    private final boolean inAppReady;

    private final boolean purchaseRestored;

    /**
     * This short form sets every flag to false. Consumers will therefore see subscriptions and
     * in-app as not ready, and promo and trial as off.
     */
    public BillingSkuDetailsEvent(Map<String, SkuDetails> skuDetailsMap){
        this.skuDetailsMap = skuDetailsMap;
        promoEnabled = false;

        subscriptionsReady = false;

        trialEnabled = false;

        inAppReady = false;

        purchaseRestored = false;
    }

    public Map<String, SkuDetails> getSkuDetailsMap() {
        return skuDetailsMap;
    }

    public boolean getSubscriptionsReady(){
        return subscriptionsReady;
    }

    public boolean getInAppReady(){
        return inAppReady;
    }

    public boolean getPromoEnabled() {
        return promoEnabled;
    }

    public boolean getTrialEnabled() {
        return trialEnabled;
    }

    /**
     * Flags are taken in the order promo, subscriptions, trial, in-app, restored. Because all five
     * are booleans, swapping two of them still compiles without any warning.
     */
    public BillingSkuDetailsEvent(Map<String, SkuDetails> skuDetailsMap,
                                  boolean promoEnabled,
                                  boolean subscriptionsReady,
                                  boolean trialEnabled,
                                  boolean inAppReady,
                                  boolean purchaseRestored){
        this.skuDetailsMap = skuDetailsMap;
        this.promoEnabled = promoEnabled;
        this.subscriptionsReady = subscriptionsReady;
        this.trialEnabled = trialEnabled;
        this.inAppReady = inAppReady;
        this.purchaseRestored = purchaseRestored;
    }

}
