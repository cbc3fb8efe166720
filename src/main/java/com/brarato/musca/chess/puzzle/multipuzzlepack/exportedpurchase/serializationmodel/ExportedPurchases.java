/*
 * Wraps the purchase list so that Gson writes an object with a single purchases array. The list
 * stays null until setPurchases is called.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.serializationmodel;

import java.util.ArrayList;

public class ExportedPurchases {

    private ArrayList<ExportedPurchase> purchases;

    public ArrayList<ExportedPurchase> getPurchases() {
        return purchases;
    }

    public void setPurchases(ArrayList<ExportedPurchase> purchases) {
        this.purchases = purchases;
    }
}
