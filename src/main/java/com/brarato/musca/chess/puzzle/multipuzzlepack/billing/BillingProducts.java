/*
 * Static catalogue of five in-app product ids, with lookups from an id to its display name, puzzle
 * count, difficulty text and raw puzzle file. Each lookup walks an if-chain comparing the id
 * through StringUtilities.equals, and an unrecognised id falls through to the final else.
 * getAllKnownProducts and getAllKnownSkus list the same ids in the same order, one as billing
 * query entries and one as plain strings. Adding a pack therefore means editing both lists, every
 * lookup and the raw resources.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.billing;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.multipuzzlepack.packdifficulty.PuzzlePackDifficulty;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class BillingProducts {
    /**
     * Each id matches the name of its raw resource, for example fcp_pro_premium_pack_1 and
     * R.raw.fcp_pro_premium_pack_1.
     */
    public static final String PREMIUM_PACK_1 = "fcp_pro_premium_pack_1";
    public static final String PREMIUM_PACK_2 = "fcp_pro_premium_pack_2";
    public static final String PREMIUM_PACK_3 = "fcp_pro_premium_pack_3";
    public static final String PREMIUM_PACK_4 = "fcp_pro_premium_pack_4";
    public static final String PREMIUM_PACK_5 = "fcp_pro_premium_pack_5";

    /**
     * The English names of EASY and MEDIUM joined by a comma and a space; every pack reports this
     * same text.
     */
    private static @NonNull String getSupportedDifficultiesText() {
        return PuzzlePackDifficulty.EASY.toEnglishString() + ", " + PuzzlePackDifficulty.MEDIUM.toEnglishString();
    }

    /**
     * INAPP marks the id as a one-time purchase rather than a subscription in the product-details
     * query.
     */
    private static @NonNull QueryProductDetailsParams.Product buildProduct(@NonNull String productId) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
    }

    public static @NonNull List<QueryProductDetailsParams.Product> getAllKnownProducts() {
        // Capacity matches the five ids added below.
        List<QueryProductDetailsParams.Product> allKnownProducts = new ArrayList<>(5);
        allKnownProducts.add(buildProduct(PREMIUM_PACK_1));
        allKnownProducts.add(buildProduct(PREMIUM_PACK_2));
        allKnownProducts.add(buildProduct(PREMIUM_PACK_3));
        allKnownProducts.add(buildProduct(PREMIUM_PACK_4));
        allKnownProducts.add(buildProduct(PREMIUM_PACK_5));
        return allKnownProducts;
    }

    public static @NonNull List<String> getAllKnownSkus() {
        List<String> allKnownSkus = new ArrayList<>(5);
        allKnownSkus.add(PREMIUM_PACK_1);
        allKnownSkus.add(PREMIUM_PACK_2);
        allKnownSkus.add(PREMIUM_PACK_3);
        allKnownSkus.add(PREMIUM_PACK_4);
        allKnownSkus.add(PREMIUM_PACK_5);
        return allKnownSkus;
    }

    /**
     * An id outside the five returns "Premium Pack ?" rather than throwing.
     */
    public static @NonNull String getPremiumPuzzlePackNameBasedOnSku(@NonNull String forSkuItem) {
        if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_1)) {
            return "Premium Pack 1";
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_2)) {
            return "Premium Pack 2";
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_3)) {
            return "Premium Pack 3";
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_4)) {
            return "Premium Pack 4";
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_5)) {
            return "Premium Pack 5";
        } else {
            return "Premium Pack ?";
        }
    }

    /**
     * All six branches return 500, so the count is the same for any id, known or not.
     */
    public static int getPuzzleCount(@NonNull String forSkuItem) {
        if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_1)) {
            return 500;
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_2)) {
            return 500;
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_3)) {
            return 500;
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_4)) {
            return 500;
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_5)) {
            return 500;
        } else {
            return 500;
        }
    }

    /**
     * All six branches return the same text, so the id never changes the result.
     */
    public static @NonNull String getPuzzleDifficulty(@NonNull String forSkuItem) {
        if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_1)) {
            return getSupportedDifficultiesText();
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_2)) {
            return getSupportedDifficultiesText();
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_3)) {
            return getSupportedDifficultiesText();
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_4)) {
            return getSupportedDifficultiesText();
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_5)) {
            return getSupportedDifficultiesText();
        } else {
            return getSupportedDifficultiesText();
        }
    }

    /**
     * An unknown id falls back to pack 1's resource, so it loads that pack's puzzles.
     */
    @RawRes public static int getPuzzlePackResource(@NonNull String forSkuItem) {
        if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_1)) {
            return R.raw.fcp_pro_premium_pack_1;
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_2)) {
            return R.raw.fcp_pro_premium_pack_2;
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_3)) {
            return R.raw.fcp_pro_premium_pack_3;
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_4)) {
            return R.raw.fcp_pro_premium_pack_4;
        } else if (StringUtilities.equals(forSkuItem, PREMIUM_PACK_5)) {
            return R.raw.fcp_pro_premium_pack_5;
        } else {
            return R.raw.fcp_pro_premium_pack_1;
        }
    }
}
