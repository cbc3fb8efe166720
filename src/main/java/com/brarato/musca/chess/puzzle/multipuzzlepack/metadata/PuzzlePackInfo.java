/*
 * Per-pack metadata holding the pack's resource, active and premium flags, a count and a list of
 * ratings, which PuzzlePackMetadataService stores as JSON.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.metadata;

import java.io.Serializable;
import java.util.ArrayList;

public class PuzzlePackInfo implements Serializable {
    private static final long serialVersionUID = 8391034542125944938L;
    private PuzzlePackResource resource;
    private boolean active;
    private boolean premium;
    private int count;
    private ArrayList<Float> ratings = new ArrayList<>();

    private boolean isDoubleType(Object value) {
        return value != null && value instanceof Double;
    }

    private boolean isFloatType(Object value) {
        // Counts null as a Float, so null entries pass through getRatings as null elements.
        return value == null || value instanceof Float;
    }

    public int getCount() {
        return count;
    }

    // Stored ratings may have been deserialized as Double values; convert them to Float.
    public ArrayList<Float> getRatings() {
        // A null field, for example after setRatings(null), yields an empty list instead of null.
        if (ratings == null) {
            return new ArrayList<>(0);
        }

        // Builds a new list on each call, so changing the result leaves the stored ratings as they
        // are.
        ArrayList<Float> ratings = new ArrayList<>();
        // Entries that are neither Float, Double nor null are skipped; a Double such as 4.5
        // becomes 4.5f.
        for(Object rating : this.ratings) {
            if (isFloatType(rating)) {
                ratings.add((Float)rating);
            } else if (isDoubleType(rating)) {
                ratings.add(((Double)rating).floatValue());
            }
        }

        return ratings;
    }

    public PuzzlePackResource getResource() {
        return resource;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPremium() {return premium;}

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPremium(boolean premium) { this.premium = premium; }

    public void setRatings(ArrayList<Float> ratings) {
        this.ratings = ratings;
    }

    public void setResource(PuzzlePackResource resource) {
        this.resource = resource;
    }
}
