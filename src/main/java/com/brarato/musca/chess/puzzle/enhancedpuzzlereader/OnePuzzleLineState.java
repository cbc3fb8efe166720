/*
 * An immutable holder of one converted puzzle; all three fields are set once in the constructor
 * and only read back through the getters.
 */
package com.brarato.musca.chess.puzzle.enhancedpuzzlereader;

/**
 * One converted puzzle: its encrypted, Base64 line as written to the .fcp file, its rating and the
 * number of the source game it came from.
 */
public class OnePuzzleLineState {
    private final String encryptedPuzzleLine;
    private final float rating;
    private final int gameNumber;

    /**
     * @param encryptedPuzzleLine the Base64 text of the encrypted puzzle PGN
     * @param puzzleRating the puzzle rating
     * @param puzzleId the number of the source game
     */
    public OnePuzzleLineState(String encryptedPuzzleLine, Float puzzleRating, int puzzleId) {
        this.encryptedPuzzleLine = encryptedPuzzleLine;
        // The Float is unboxed here, so a null rating throws NullPointerException at construction.
        this.rating = puzzleRating;
        this.gameNumber = puzzleId;
    }

    public String getEncryptedPuzzleLine() {
        return encryptedPuzzleLine;
    }

    public float getRating() {
        return rating;
    }

    public int getGameNumber() {
        return gameNumber;
    }
}
