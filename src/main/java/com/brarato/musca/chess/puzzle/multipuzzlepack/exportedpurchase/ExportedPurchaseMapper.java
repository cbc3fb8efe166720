/*
 * Copies the export-relevant fields of one Billing Library Purchase into a new ExportedPurchase.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase;

import com.android.billingclient.api.Purchase;
import com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.serializationmodel.ExportedPurchase;

public class ExportedPurchaseMapper {

    public ExportedPurchase mapToExportedPurchase(Purchase purchase) {

        // Only the first product ID is kept as the sku, so a purchase that covers several products
        // exports just one of them. A purchase with no products gets a null sku.
        String sku = purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0);

        ExportedPurchase exportedPurchase = new ExportedPurchase();
        exportedPurchase.setOrderId(purchase.getOrderId());
        exportedPurchase.setPurchaseToken(purchase.getPurchaseToken());
        exportedPurchase.setSku(sku);
        exportedPurchase.setPurchaseTime(purchase.getPurchaseTime());
        return exportedPurchase;
    }
}
