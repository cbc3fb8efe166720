/*
 * Mutable holder for one PuzzlePackInfo; the field stays null until the setter runs, and the
 * getter returns it exactly as stored.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack;

import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackInfo;

public class FullMultiPackMetadata {
    private PuzzlePackInfo puzzlePackInfo;

    public PuzzlePackInfo getPuzzlePackInfo() {
        return puzzlePackInfo;
    }

    public void setPuzzlePackInfo(PuzzlePackInfo puzzlePackInfo) {
        this.puzzlePackInfo = puzzlePackInfo;
    }
}
