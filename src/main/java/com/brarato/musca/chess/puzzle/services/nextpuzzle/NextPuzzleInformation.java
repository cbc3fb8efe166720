/*
 * Holds the mutable inputs for choosing the next puzzle: rating lookups, play history, current
 * rating, the previous puzzle and the puzzle count. getNextPuzzleEnhancedV2 refreshes the history,
 * then BestNextPuzzleStrategy reads the rest.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle;

import java.util.LinkedHashSet;

public class NextPuzzleInformation {
    public MultiPackPuzzleRatingInfo puzzleInfo;
    /**
     * Overwritten from the play sequence service on each getNextPuzzleEnhancedV2 call; the
     * strategy skips any key found here.
     */
    public LinkedHashSet<String> puzzleSequenceHistory;
    public float crtRating;
    /**
     * Joined with prevPuzzlePackName as "<pack>-<index>" to find and avoid the puzzle just played.
     */
    public int prevPuzzle;
    public int totalPuzzleCount;
    public String prevPuzzlePackName;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NextPuzzleInformation that = (NextPuzzleInformation) o;

        if (Float.compare(that.crtRating, crtRating) != 0) return false;
        if (prevPuzzle != that.prevPuzzle) return false;
        if (totalPuzzleCount != that.totalPuzzleCount) return false;
        // MultiPackPuzzleRatingInfo does not override equals, so this compares puzzleInfo by
        // reference.
        if (puzzleInfo != null ? !puzzleInfo.equals(that.puzzleInfo) : that.puzzleInfo != null)
            return false;
        if (puzzleSequenceHistory != null ? !puzzleSequenceHistory.equals(that.puzzleSequenceHistory) : that.puzzleSequenceHistory != null)
            return false;
        return prevPuzzlePackName != null ? prevPuzzlePackName.equals(that.prevPuzzlePackName) : that.prevPuzzlePackName == null;
    }

    @Override
    public int hashCode() {
        int result = puzzleInfo != null ? puzzleInfo.hashCode() : 0;
        result = 31 * result + (puzzleSequenceHistory != null ? puzzleSequenceHistory.hashCode() : 0);
        // -0.0f also hashes to 0 here; Float.compare in equals treats it as unequal to +0.0f,
        // which keeps equal objects on equal hashes.
        result = 31 * result + (crtRating != +0.0f ? Float.floatToIntBits(crtRating) : 0);
        result = 31 * result + prevPuzzle;
        result = 31 * result + totalPuzzleCount;
        result = 31 * result + (prevPuzzlePackName != null ? prevPuzzlePackName.hashCode() : 0);
        return result;
    }
}
