/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): a purchase read from its
 * JSON, as the app builds it (new Purchase(json, signature)). Only the getters the app calls; own
 * code. The JSON fields read are orderId, packageName, productIds (or a single productId),
 * purchaseTime, purchaseState (a PurchaseState value), purchaseToken, developerPayload and
 * acknowledged. A Purchase is a snapshot: acknowledging it later shows in purchases read afterwards.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the library's getQuantity, isAutoRenewing and getAccountIdentifiers.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        return readProducts(json);
    }

    /**
     * An absent or unknown state reads as UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        final int state = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
        if (state == PurchaseState.PURCHASED || state == PurchaseState.PENDING) {
            return state;
        }
        return PurchaseState.UNSPECIFIED_STATE;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPackageName() {
        return json.optString("packageName", null);
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload", "");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * The productIds array, else the single productId, else an empty list.
     */
    static List<String> readProducts(JSONObject json) {
        final List<String> products = new ArrayList<>();
        final JSONArray array = json.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                products.add(array.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }
}
