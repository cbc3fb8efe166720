/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): listener called by
 * BillingClient on the main thread. Own code.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
