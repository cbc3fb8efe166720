package com.brarato.musca.chess.puzzle.enhancedpuzzlereader;

import java.util.ArrayList;

public class PuzzlesStateHolder {
    /**
     * addState is synchronized because several PuzzleCheckerRunnable tasks can add to one holder.
     * The constructor size is only an initial capacity.
     */
    private final ArrayList<OnePuzzleLineState> puzzlesPass1 ;

    public PuzzlesStateHolder(int maxAllowedPuzzles) {
        puzzlesPass1 = new ArrayList<>(maxAllowedPuzzles);
    }

    /**
     * @param encryptedPuzzleLine the Base64 text of the encrypted puzzle PGN
     * @param puzzleRating the puzzle rating
     */
    public synchronized void addState(String encryptedPuzzleLine, Float puzzleRating, int puzzleId) {

        // save the puzzle into the list
        this.puzzlesPass1.add(new OnePuzzleLineState(encryptedPuzzleLine, puzzleRating, puzzleId));
    }
    public ArrayList<OnePuzzleLineState> getPuzzleLineStates() {
        return puzzlesPass1;
    }
}
