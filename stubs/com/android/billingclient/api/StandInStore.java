/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): the stand-in's own data,
 * not part of the library. The product table (the five premium packs with title, description and
 * one-time price) and the purchases that tests recorded, shared by every BillingClient in the
 * process as a Play account would be.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class StandInStore {

    /** Stand-in purchases carry no real signature. */
    static final String SIGNATURE = "";

    private static final String[][] PRODUCTS = {
            // product id, title, description, formatted one-time price
            {"fcp_pro_premium_pack_1", "Premium Pack 1", "500 premium puzzles, easy and medium.", "$0.99"},
            {"fcp_pro_premium_pack_2", "Premium Pack 2", "500 more premium puzzles, easy and medium.", "$1.49"},
            {"fcp_pro_premium_pack_3", "Premium Pack 3", "500 premium puzzles for steady practice.", "$1.99"},
            {"fcp_pro_premium_pack_4", "Premium Pack 4", "500 premium puzzles to sharpen tactics.", "$2.49"},
            {"fcp_pro_premium_pack_5", "Premium Pack 5", "500 premium puzzles for a final test.", "$2.99"},
    };

    private static final class RecordedPurchase {
        final String productId;
        final String orderId;
        final String purchaseToken;
        final long purchaseTime;
        boolean acknowledged;

        RecordedPurchase(String productId, String orderId, String purchaseToken, long purchaseTime) {
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseToken = purchaseToken;
            this.purchaseTime = purchaseTime;
        }
    }

    private static final List<RecordedPurchase> purchases = new ArrayList<>();

    private StandInStore() {
    }

    /**
     * Returns null for an id the table does not know.
     */
    static ProductDetails findProductDetails(String productId) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(productId)) {
                return new ProductDetails(product[0], product[1], product[1], product[2],
                        new ProductDetails.OneTimePurchaseOfferDetails(product[3]));
            }
        }
        return null;
    }

    static synchronized String recordPurchase(String productId) {
        final String token = "standin-token-" + UUID.randomUUID();
        final String orderId = "STANDIN." + (purchases.size() + 1);
        purchases.add(new RecordedPurchase(productId, orderId, token, System.currentTimeMillis()));
        return token;
    }

    static synchronized void clearPurchases() {
        purchases.clear();
    }

    static synchronized List<String> purchasesAsJson(String packageName) {
        final List<String> list = new ArrayList<>();
        for (RecordedPurchase purchase : purchases) {
            list.add(toJson(purchase, packageName));
        }
        return list;
    }

    /**
     * The latest recorded purchase of productId as JSON, or null when there is none.
     */
    static synchronized String latestPurchaseAsJson(String productId, String packageName) {
        for (int i = purchases.size() - 1; i >= 0; i--) {
            if (purchases.get(i).productId.equals(productId)) {
                return toJson(purchases.get(i), packageName);
            }
        }
        return null;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (RecordedPurchase purchase : purchases) {
            if (purchase.purchaseToken.equals(purchaseToken)) {
                purchase.acknowledged = true;
                return true;
            }
        }
        return false;
    }

    /**
     * The JSON that Purchase and PurchaseHistoryRecord read; purchaseState holds a
     * Purchase.PurchaseState value.
     */
    private static String toJson(RecordedPurchase purchase, String packageName) {
        try {
            return new JSONObject()
                    .put("orderId", purchase.orderId)
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray().put(purchase.productId))
                    .put("purchaseTime", purchase.purchaseTime)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", purchase.purchaseToken)
                    .put("quantity", 1)
                    .put("acknowledged", purchase.acknowledged)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
