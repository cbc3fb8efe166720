/*
 * Puzzle occurrence, meaning a number and a count, that also carries the puzzle's rating info,
 * with equality and hash extended to include it.
 */
package com.brarato.musca.chess.puzzle.services.dto;

public class PuzzleExtendedOccurrence extends PuzzleOccurrence {
    public PuzzleInfo puzzleInfo;

    public PuzzleExtendedOccurrence(int puzzleNumber, int nrTimes, PuzzleInfo puzzleInfo) {
        super(puzzleNumber, nrTimes);
        this.puzzleInfo = puzzleInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The parent check compares number and count; only if those match is puzzleInfo compared,
        // with two nulls counting as equal.
        if (!super.equals(o)) return false;

        PuzzleExtendedOccurrence that = (PuzzleExtendedOccurrence) o;

        return puzzleInfo != null ? puzzleInfo.equals(that.puzzleInfo) : that.puzzleInfo == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (puzzleInfo != null ? puzzleInfo.hashCode() : 0);
        return result;
    }
}
