/*
 * Immutable pair of a puzzle number and how many times it occurs; two pairs are equal when both
 * values match.
 */
package com.brarato.musca.chess.puzzle.services.dto;

public class PuzzleOccurrence {
    public final int puzzleNumber;
    public final int nrTimes;

    public PuzzleOccurrence(int puzzleNumber, int nrTimes) {
        this.puzzleNumber = puzzleNumber;
        this.nrTimes = nrTimes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PuzzleOccurrence that = (PuzzleOccurrence) o;

        return puzzleNumber == that.puzzleNumber && nrTimes == that.nrTimes;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash: number 5 with count 2 gives 5 * 31 + 2 = 157.
        int result = puzzleNumber;
        result = 31 * result + nrTimes;
        return result;
    }
}
