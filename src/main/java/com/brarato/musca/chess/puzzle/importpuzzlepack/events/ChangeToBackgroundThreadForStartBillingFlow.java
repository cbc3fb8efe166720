/*
 * Event pairing a sku string with the billing flow parameters built for it, so a receiver gets
 * both values at once; each is kept in a final field and returned unchanged.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

import com.android.billingclient.api.BillingFlowParams;

public class ChangeToBackgroundThreadForStartBillingFlow {

    private final String sku;

    private final BillingFlowParams billingFlowParams;

    public ChangeToBackgroundThreadForStartBillingFlow(String sku, BillingFlowParams billingFlowParams) {
        this.sku = sku;
        this.billingFlowParams = billingFlowParams;
    }

    public BillingFlowParams getBillingFlowParams() {
        return billingFlowParams;
    }

    public String getSku() {
        return sku;
    }
}
