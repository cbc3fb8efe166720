/*
 * Stand-in for the Play Billing Library (com.android.billingclient.api): billing is a service that
 * cannot be had here. Only the classes and members the app calls; own code written from the
 * callers.
 *
 * The connection sets up OK. queryProductDetailsAsync answers each product id asked for from the
 * stand-in's own table (StandInStore; an unknown id gets nothing). It answers unpaid: a billing
 * flow completes no purchase (onPurchasesUpdated with USER_CANCELED and a null list) and the
 * purchase history is empty. Only a test's own call to recordTestPurchase records a purchase;
 * after it the purchase history and a later billing flow for that product report it as PURCHASED
 * with a token. acknowledgePurchase acknowledges a recorded purchase.
 *
 * As with the library, every listener is called later on the main thread (a main-looper Handler),
 * whichever thread made the call.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepted as the app calls it; the stand-in never reports a pending purchase.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases, whereas the library's
         * build throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Test-only: records that the user bought productId and returns the new purchase token.
     * Nothing in the app calls this; it is the only way a purchase comes into being here.
     */
    public static String recordTestPurchase(String productId) {
        return StandInStore.recordPurchase(productId);
    }

    /**
     * Test-only: forgets every recorded purchase, so each test starts unpaid.
     */
    public static void clearTestPurchases() {
        StandInStore.clearPurchases();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The client is ready at once; the listener then hears that setup finished OK.
     */
    public void startConnection(BillingClientStateListener listener) {
        // Unlike the library, isReady is true before the setup callback runs, and
        // onBillingServiceDisconnected is never called.
        ready = true;
        final BillingResult ok = new BillingResult(BillingResponseCode.OK);
        mainHandler.post(() -> listener.onBillingSetupFinished(ok));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers each product asked for that the stand-in's table knows, in the order asked.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            final BillingResult disconnected = disconnected();
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected, new ArrayList<>()));
            return;
        }
        final List<ProductDetails> details = new ArrayList<>();
        // The product type of each entry is ignored, so products are looked up by id alone.
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            final ProductDetails productDetails = StandInStore.findProductDetails(product.getProductId());
            if (productDetails != null) {
                details.add(productDetails);
            }
        }
        final BillingResult ok = new BillingResult(BillingResponseCode.OK);
        mainHandler.post(() -> listener.onProductDetailsResponse(ok, details));
    }

    /**
     * Lists the purchases a test recorded; empty when there are none.
     */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            final BillingResult disconnected = disconnected();
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected, null));
            return;
        }
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            // Lists every recorded purchase, including repeats of one product, and ignores the
            // product type, whereas the library returns only the most recent purchase of each
            // product.
            for (String json : StandInStore.purchasesAsJson(packageName)) {
                records.add(new PurchaseHistoryRecord(json, StandInStore.SIGNATURE));
            }
        } catch (JSONException e) {
            // the store writes well-formed JSON
            throw new IllegalStateException(e);
        }
        final BillingResult ok = new BillingResult(BillingResponseCode.OK);
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(ok, records));
    }

    /**
     * Nobody pays here: the flow ends with USER_CANCELED and no purchases, unless a test recorded
     * a purchase of the product, which the flow then reports as OK with that purchase. The flow
     * itself is reported as launched (OK).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        // Only the first product is read and the activity is not used, so no purchase screen is
        // shown.
        final String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        final String json = StandInStore.latestPurchaseAsJson(productId, packageName);
        if (json == null) {
            final BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(canceled, null));
        } else {
            final Purchase purchase;
            try {
                purchase = new Purchase(json, StandInStore.SIGNATURE);
            } catch (JSONException e) {
                // the store writes well-formed JSON
                throw new IllegalStateException(e);
            }
            final BillingResult ok = new BillingResult(BillingResponseCode.OK);
            // A product bought before is reported again as a new OK purchase, whereas the library
            // answers ITEM_ALREADY_OWNED.
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(ok, Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Marks the recorded purchase with this token acknowledged; a token that no recorded purchase
     * has gets ITEM_NOT_OWNED.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        if (!ready) {
            result = disconnected();
        } else if (StandInStore.acknowledge(params.getPurchaseToken())) {
            result = new BillingResult(BillingResponseCode.OK);
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
