/*
 * Holds a billing result together with a list of purchase history records, so both travel as one
 * event object; the list reference is stored and returned as given, without any copy.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public class ChangeToBackgroundThreadForBillingResults {

    private final BillingResult billingResult;

    private final List list;

    public ChangeToBackgroundThreadForBillingResults(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        this.billingResult = billingResult;
        this.list = list;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public List<PurchaseHistoryRecord> getList() {
        return list;
    }
}
