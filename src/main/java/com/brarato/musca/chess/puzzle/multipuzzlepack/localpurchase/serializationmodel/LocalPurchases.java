/*
 * Container that Gson writes and reads as the single document of stored purchases.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.serializationmodel;

import java.util.ArrayList;

public class LocalPurchases {
    /**
     * Starts null, so addPurchase throws until setPurchases supplies a list.
     */
    private ArrayList<LocalPurchase> purchases;

    public void addPurchase(LocalPurchase purchase) {
        this.purchases.add(purchase);
    }

    public ArrayList<LocalPurchase> getPurchases() {
        return this.purchases;
    }

    public void setPurchases(ArrayList<LocalPurchase> list) {
        this.purchases = list;
    }
}
