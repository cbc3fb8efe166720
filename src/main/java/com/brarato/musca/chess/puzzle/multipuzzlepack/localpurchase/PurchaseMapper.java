/*
 * Copies a Play Billing Purchase field by field into a LocalPurchase, the record
 * LocalPurchaseService stores.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase;

import com.android.billingclient.api.Purchase;
import com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.serializationmodel.LocalPurchase;

public class PurchaseMapper {

    public LocalPurchase mapToLocalPurchase(Purchase purchase) {
        // Only the first product id becomes the sku; a purchase listing no products gets a null
        // sku, and any further products are dropped.
        String sku = purchase.getProducts().isEmpty() ? null
                : purchase.getProducts().get(0);

        LocalPurchase localPurchase = new LocalPurchase();
        localPurchase.setOrderId(purchase.getOrderId());
        localPurchase.setPurchaseToken(purchase.getPurchaseToken());
        localPurchase.setPurchaseTime(purchase.getPurchaseTime());
        localPurchase.setSku(sku);
        localPurchase.setPurchaseState(purchase.getPurchaseState());
        localPurchase.setPackageName(purchase.getPackageName());
        localPurchase.setDeveloperPayload(purchase.getDeveloperPayload());
        localPurchase.setSignature(purchase.getSignature());
        // The acknowledged flag is copied as reported; updatePurchaseAcknowledgeFlag can set it
        // later.
        localPurchase.setAcknowledged(purchase.isAcknowledged());

        return localPurchase;
    }
}
