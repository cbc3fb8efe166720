/*
 * Event carrying one PuzzlePackItem, stored in a final field at construction and handed back
 * unchanged by its getter; it holds no other data.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.PuzzlePackItem;

public class ImportPuzzlePackEventFinishSuccessfully {

    private final PuzzlePackItem puzzlePackItem;

    public ImportPuzzlePackEventFinishSuccessfully(PuzzlePackItem puzzlePackItem) {
        this.puzzlePackItem = puzzlePackItem;
    }

    public PuzzlePackItem getPuzzlePackItem() {
        return puzzlePackItem;
    }
}
