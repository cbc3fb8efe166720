/*
 * Event bundling a pack name, a pack resource string and a progress Dialog, all set once in final
 * fields and exposed through getters.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

import android.app.Dialog;

public class ImportPuzzlePackEventStart {

    private final String puzzlePackName;

    private final String puzzlePackResource;

    /**
     * Passing the dialog instance itself lets a receiver act on the very dialog the sender
     * created, rather than a new one.
     */
    private final Dialog genericProgressDialog;

    public ImportPuzzlePackEventStart(String puzzlePackName, String puzzlePackResource, Dialog genericProgressDialog) {
        this.puzzlePackName = puzzlePackName;
        this.puzzlePackResource = puzzlePackResource;
        this.genericProgressDialog = genericProgressDialog;
    }

    public Dialog getGenericProgressDialog() {
        return genericProgressDialog;
    }

    public String getPuzzlePackName() {
        return puzzlePackName;
    }

    public String getPuzzlePackResource() {
        return puzzlePackResource;
    }
}
