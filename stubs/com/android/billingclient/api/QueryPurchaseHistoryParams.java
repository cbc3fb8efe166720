/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): the product type whose
 * purchase history is asked for. The stand-in sells one-time products only. Own code.
 */
package com.android.billingclient.api;

public class QueryPurchaseHistoryParams {

    /**
     * The type is stored but never read, so the history query is not filtered by product type.
     */
    private final String productType;

    private QueryPurchaseHistoryParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams(productType);
        }
    }
}
