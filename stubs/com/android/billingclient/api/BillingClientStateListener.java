/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): listener called by
 * BillingClient on the main thread. Own code.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
