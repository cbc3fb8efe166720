/*
 * Immutable event carrying product details keyed by string, together with five flags that say
 * which billing error, if any, to show.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class BillingProductDetailsEvent {
    /**
     * Stored by reference and not copied, so later changes to the caller's map are visible through
     * the getter.
     */
    @NonNull private final Map<String, ProductDetails> productDetailsMap;
    private final boolean showGooglePlayStoreNotConnectedError;
    private final boolean showBillingUnavailableError;
    private final boolean showNoInternetError;
    private final boolean showFeatureNotSupportedError;
    private final boolean showUnknownError;

    /**
     * Success form: every error flag is false.
     */
    public BillingProductDetailsEvent(@NonNull Map<String, ProductDetails> productDetailsMap) {
        this.productDetailsMap = productDetailsMap;
        this.showGooglePlayStoreNotConnectedError = false;
        this.showBillingUnavailableError = false;
        this.showNoInternetError = false;
        this.showFeatureNotSupportedError = false;
        this.showUnknownError = false;
    }

    /**
     * Error form: each flag is set on its own, so several can be true at once, and a non-null map
     * must still be given.
     */
    public BillingProductDetailsEvent(@NonNull Map<String, ProductDetails> productDetailsMap, boolean showGooglePlayStoreNotConnectedError, boolean showBillingUnavailableError, boolean showNoInternetError, boolean showFeatureNotSupportedError, boolean showUnknownError) {
        this.productDetailsMap = productDetailsMap;
        this.showGooglePlayStoreNotConnectedError = showGooglePlayStoreNotConnectedError;
        this.showBillingUnavailableError = showBillingUnavailableError;
        this.showNoInternetError = showNoInternetError;
        this.showFeatureNotSupportedError = showFeatureNotSupportedError;
        this.showUnknownError = showUnknownError;
    }

    @NonNull public Map<String, ProductDetails> getProductDetailsMap() {
        return productDetailsMap;
    }

    public boolean isShowBillingUnavailableError() {
        return showBillingUnavailableError;
    }

    public boolean isShowFeatureNotSupportedError() {
        return showFeatureNotSupportedError;
    }

    public boolean isShowGooglePlayStoreNotConnectedError() {
        return showGooglePlayStoreNotConnectedError;
    }

    public boolean isShowNoInternetError() {
        return showNoInternetError;
    }

    public boolean isShowUnknownError() {
        return showUnknownError;
    }
}
