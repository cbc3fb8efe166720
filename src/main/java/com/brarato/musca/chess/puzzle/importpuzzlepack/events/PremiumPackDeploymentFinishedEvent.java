/*
 * Event carrying a list of PuzzlePackItem entries in a final field. The getter returns that same
 * ArrayList instance, not a copy, so edits to it are visible to the sender too.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.PuzzlePackItem;

import java.util.ArrayList;

public class PremiumPackDeploymentFinishedEvent {

    private final ArrayList<PuzzlePackItem> puzzlePackItems;

    public PremiumPackDeploymentFinishedEvent(ArrayList<PuzzlePackItem> puzzlePackItems) {
        this.puzzlePackItems = puzzlePackItems;
    }

    public ArrayList<PuzzlePackItem> getPuzzlePackItems() {
        return puzzlePackItems;
    }
}
