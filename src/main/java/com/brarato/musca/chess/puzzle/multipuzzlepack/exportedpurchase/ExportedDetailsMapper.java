/*
 * Converts Billing Library purchases into the exportable ExportedPurchases wrapper, one
 * ExportedPurchase for each Purchase, kept in input order.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase;

import com.android.billingclient.api.Purchase;
import com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.serializationmodel.ExportedPurchase;
import com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.serializationmodel.ExportedPurchases;

import java.util.ArrayList;
import java.util.List;

public class ExportedDetailsMapper {

    /**
     * One ExportedPurchaseMapper is reused for every element. The list is pre-sized to the input
     * count, and an empty input gives an empty, non-null list rather than null.
     */
    public ExportedPurchases mapToExportedPurchases(List<Purchase> allPurchases) {
        ExportedPurchases exportedPurchases = new ExportedPurchases();
        ExportedPurchaseMapper detailsMapper = new ExportedPurchaseMapper();
        ArrayList<ExportedPurchase> list = new ArrayList<>(allPurchases.size());
        for (Purchase details : allPurchases) {
            list.add(detailsMapper.mapToExportedPurchase(details));
        }
        exportedPurchases.setPurchases(list);
        return exportedPurchases;
    }
}
