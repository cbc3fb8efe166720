/*
 * Event carrying a list of PuzzlePackItem entries and a message string, both fixed at
 * construction.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.PuzzlePackItem;

import java.util.ArrayList;

public class OperationRemoveUseSuccessfulEventRefreshList {

    /**
     * The list reference is kept as passed in and returned as is, so the sender and any receiver
     * share the same ArrayList.
     */
    private final ArrayList<PuzzlePackItem> allPuzzlePacks;

    private final String message;

    public OperationRemoveUseSuccessfulEventRefreshList(ArrayList<PuzzlePackItem> allPuzzlePacks, String message) {
        this.allPuzzlePacks = allPuzzlePacks;
        this.message = message;
    }

    public ArrayList<PuzzlePackItem> getAllPuzzlePacks() {
        return allPuzzlePacks;
    }

    public String getMessage() {
        return message;
    }
}
