/*
 * Holds one Glicko-2 rating as three public, mutable floats that are serializable and compared by
 * value.
 */
package com.brarato.musca.chess.puzzle.services.glicko2rating;

import java.io.Serializable;

public class Glicko2Rating implements Serializable {

    public float rating;
    public float ratingDeviation;
    public float volatility;

    /**
     * Defaults are the calculator's DEFAULT_ constants: rating 1500, deviation 350 and volatility
     * 0.06.
     */
    public Glicko2Rating() {
        this.rating = Glicko2RatingCalculator.DEFAULT_RATING;
        this.ratingDeviation = Glicko2RatingCalculator.DEFAULT_DEVIATION;
        this.volatility = Glicko2RatingCalculator.DEFAULT_VOLATILITY;
    }


    /**
     * Values are stored as given, with no range checks.
     */
    public Glicko2Rating(float rating, float ratingDeviation, float volatility) {
        this.rating = rating;
        this.ratingDeviation = ratingDeviation;
        this.volatility = volatility;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Glicko2Rating that = (Glicko2Rating) o;

        // Float.compare treats NaN as equal to itself and tells 0.0f from -0.0f, unlike the ==
        // operator.
        if (Float.compare(that.rating, rating) != 0) return false;
        if (Float.compare(that.ratingDeviation, ratingDeviation) != 0) return false;
        if (Float.compare(that.volatility, volatility) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // -0.0f == +0.0f, so both zeros hash to 0 while equals still separates them; that only
        // costs a hash collision, not consistency.
        int result = (rating != +0.0f ? Float.floatToIntBits(rating) : 0);
        result = 31 * result + (ratingDeviation != +0.0f ? Float.floatToIntBits(ratingDeviation) : 0);
        result = 31 * result + (volatility != +0.0f ? Float.floatToIntBits(volatility) : 0);
        return result;
    }
}
