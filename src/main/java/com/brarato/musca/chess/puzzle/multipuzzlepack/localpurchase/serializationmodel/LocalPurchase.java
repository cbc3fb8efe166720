/*
 * Holds one stored purchase, with setters for every field and getters only for the token, the sku
 * and the acknowledged flag. Identity rests on four fields: equals and hashCode both use the order
 * id, token, sku and purchase time. Because the two agree, a set or map of stored purchases keeps
 * one entry per purchase, whatever its state or acknowledgement.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.serializationmodel;

import com.brarato.musca.chess.puzzle.utils.StringUtilities;

/**
 * A purchase as stored on the device. Gson writes these fields under their Java names, so
 * renaming one changes the keys in the stored JSON.
 */
public class LocalPurchase {

    private String orderId;
    private String purchaseToken;
    private long purchaseTime;
    private String sku;
    /**
     * Kept as given and never compared, so a state change alone does not make a new purchase.
     */
    private int purchaseState;
    private String packageName;
    private String developerPayload;
    private String signature;
    private boolean acknowledged;

    /**
     * Two purchases are equal when time, order id, token and sku match. State, acknowledgement and
     * the other details are left out, so an updated copy of a stored purchase replaces it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // LocalPurchase, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocalPurchase that = (LocalPurchase) o;
        return purchaseTime == that.purchaseTime &&
                StringUtilities.equals(orderId, that.orderId) &&
                StringUtilities.equals(purchaseToken, that.purchaseToken) &&
                StringUtilities.equals(sku, that.sku);
    }

    @Override
    public int hashCode() {
        // A null string counts as 0. The same four fields as equals are mixed with the usual
        // multiplier of 31, so equal purchases always get the same hash.
        int result = orderId != null ? orderId.hashCode() : 0;
        result = 31 * result + (purchaseToken != null ? purchaseToken.hashCode() : 0);
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        // Folds the 64-bit time into 32 bits by XOR of its high and low halves. For example, a
        // time of 2^32 + 5 has a high half of 1, and 1 XOR 5 gives 4.
        result = 31 * result + (int) (purchaseTime ^ (purchaseTime >>> 32));
        return result;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
