/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): a response code (one of
 * BillingClient.BillingResponseCode). Own code.
 */
package com.android.billingclient.api;

/**
 * Carries no debug message, unlike the library's BillingResult.
 */
public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
