/*
 * Event pairing a full list of PuzzlePackItem entries with one separate item marked as the
 * imported pack.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.PuzzlePackItem;

import java.util.ArrayList;

public class ImportSuccessfulEventRefreshList {
    /**
     * Both references are stored as given and returned without copying, so a later change to the
     * list is seen by every holder of this event.
     */
    private final ArrayList<PuzzlePackItem> allPuzzlePacks;
    private final PuzzlePackItem importedPuzzlePack;

    public ImportSuccessfulEventRefreshList(ArrayList<PuzzlePackItem> allPuzzlePacks, PuzzlePackItem importedPuzzlePack) {
        this.allPuzzlePacks = allPuzzlePacks;
        this.importedPuzzlePack = importedPuzzlePack;
    }

    public ArrayList<PuzzlePackItem> getAllPuzzlePacks() {
        return allPuzzlePacks;
    }

    public PuzzlePackItem getImportedPuzzlePack() {
        return importedPuzzlePack;
    }
}
