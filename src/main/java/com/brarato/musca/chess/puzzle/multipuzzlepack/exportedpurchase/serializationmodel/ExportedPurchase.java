/*
 * Holds one exported purchase record for JSON serialization: purchase time, order ID, purchase
 * token and product ID. Equality is by value over all four fields.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.serializationmodel;

import com.brarato.musca.chess.puzzle.utils.StringUtilities;

public class ExportedPurchase {

    /**
     * Gson reads these private fields by name, and the service uses no naming policy, so the field
     * names are the keys in the exported JSON. Renaming a field changes the file format.
     */
    private long purchaseTime;
    private String orderId;
    private String purchaseToken;
    private String sku;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExportedPurchase that = (ExportedPurchase) o;
        // Two records are equal only when the times match and all three strings match, with each
        // string compared through StringUtilities.equals.
        return purchaseTime == that.purchaseTime &&
                StringUtilities.equals(orderId, that.orderId) &&
                StringUtilities.equals(purchaseToken, that.purchaseToken) &&
                StringUtilities.equals(sku, that.sku);
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public int hashCode() {

        int result = orderId != null ? orderId.hashCode() : 0;
        result = 31 * result + (purchaseToken != null ? purchaseToken.hashCode() : 0);
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        // Folds the 64-bit time into 32 bits by XOR-ing its high and low halves. For example,
        // 0x0000000100000005 gives 5 ^ 1 = 4.
        result = 31 * result + (int) (purchaseTime ^ (purchaseTime >>> 32));
        return result;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
