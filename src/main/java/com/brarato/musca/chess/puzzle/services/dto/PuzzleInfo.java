/*
 * Value holder for a puzzle's rating and rating deviation, compared by value.
 */
package com.brarato.musca.chess.puzzle.services.dto;

public class PuzzleInfo {
    public float puzzleRating;
    public float puzzleRatingDeviation;

    public PuzzleInfo(float puzzleRating, float puzzleRatingDeviation) {
        this.puzzleRating = puzzleRating;
        this.puzzleRatingDeviation = puzzleRatingDeviation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PuzzleInfo puzzleInfo = (PuzzleInfo) o;

        // Float.compare treats NaN as equal to NaN and tells 0.0f apart from -0.0f, unlike ==.
        return Float.compare(puzzleInfo.puzzleRating, this.puzzleRating) == 0 && Float.compare(puzzleInfo.puzzleRatingDeviation, this.puzzleRatingDeviation) == 0;
    }

    @Override
    public int hashCode() {
        // Both 0.0f and -0.0f hash to 0 here, since -0.0f != 0.0F is false; every other value uses
        // its bit pattern.
        int result = this.puzzleRating != 0.0F ? Float.floatToIntBits(this.puzzleRating) : 0;
        result = 31 * result + (this.puzzleRatingDeviation != 0.0F ? Float.floatToIntBits(this.puzzleRatingDeviation) : 0);
        return result;
    }
}
