/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): one purchase history
 * entry, read from the same JSON as Purchase. Only the getters the app calls; own code.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lacks the library's getPurchaseTime, getQuantity and getDeveloperPayload.
 */
public class PurchaseHistoryRecord {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        return Purchase.readProducts(json);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
