/*
 * Holds one store entry: the billing library's ProductDetails plus display strings and a puzzle
 * count. StorePuzzlePackPresenter fills it through setters and StorePackListAdapter reads it when
 * binding a row. No field is required; unset strings stay null and the count stays 0.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.storeadapter;

import com.android.billingclient.api.ProductDetails;

public class StorePackItem {
    private ProductDetails productDetails;
    private String name;
    private String description;
    private int puzzleCount;
    /**
     * Difficulty is kept as display text, not as a PuzzlePackDifficulty, and the adapter places it
     * directly into a format string.
     */
    private String difficulty;
    /**
     * Price is the offer's already formatted string and is shown as the buy button's label.
     */
    private String price;
    private String originalPrice;

    public String getDescription() {
        return description;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public String getName() {
        return name;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getPrice() {
        return price;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public int getPuzzleCount() {
        return puzzleCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public void setPuzzleCount(int puzzleCount) {
        this.puzzleCount = puzzleCount;
    }


}
