/*
 * Turns a map of billing ProductDetails, keyed by product id, into StorePackItems sorted by name
 * for the store list. Name, puzzle count and difficulty come from BillingProducts lookups by id.
 * Description and formatted price come from the product details themselves.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.storeadapter;

import com.android.billingclient.api.ProductDetails;
import com.brarato.musca.chess.puzzle.multipuzzlepack.billing.BillingProducts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class StorePuzzlePackPresenter {


    /**
     * Fills every field except originalPrice, which stays null.
     */
    private StorePackItem createStorePackItem(ProductDetails productDetails, String name, String description, int puzzleCount, String difficulty, String price) {
        StorePackItem item = new StorePackItem();
        item.setProductDetails(productDetails);
        item.setName(name);
        item.setDescription(description);
        item.setPuzzleCount(puzzleCount);
        item.setDifficulty(difficulty);
        item.setPrice(price);

        return item;
    }

    /**
     * String.compareTo is case-sensitive, so uppercase letters sort before lowercase; for example,
     * "Zebra" comes before "apple".
     */
    private static int compareByName(StorePackItem item1, StorePackItem item2) {
        // Items without a name sort first
        if (item1.getName() == null) return -1;
        if (item2.getName() == null) return 1;

        // String comparison using natural ordering
        return item1.getName().compareTo(item2.getName());
    }


    public ArrayList<StorePackItem> refreshStoreItems(Map<String, ProductDetails> productDetails) {
        // A null map gives an empty list instead of throwing.
        if (productDetails == null) {
            return new ArrayList<>();
        }
        ArrayList<StorePackItem> storePackItemList = new ArrayList<>(productDetails.size());

        for (Map.Entry<String, ProductDetails> entry : productDetails.entrySet()) {
            String productId = entry.getKey();
            ProductDetails productDetail = entry.getValue();
            // The name is looked up with the id from the details object, while count and
            // difficulty use the map key. The price is the one-time purchase offer's formatted
            // price.
            StorePackItem item = createStorePackItem(productDetail,
                    BillingProducts.getPremiumPuzzlePackNameBasedOnSku(productDetail.getProductId()),
                    productDetail.getDescription(),
                    BillingProducts.getPuzzleCount(productId),
                    BillingProducts.getPuzzleDifficulty(productId),
                    productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());

            storePackItemList.add(item);
        }
        // Sorting after the loop makes the order independent of the map's iteration order, which a
        // Map does not guarantee in general.
        Collections.sort(storePackItemList, StorePuzzlePackPresenter::compareByName);
        return storePackItemList;

    }
}
