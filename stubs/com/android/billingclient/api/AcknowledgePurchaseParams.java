/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): the token of the purchase
 * to acknowledge. Own code.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // Builds even when no token was set, whereas the library's build throws
            // IllegalArgumentException for a missing purchase token.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
