/*
 * Event wrapping one Exception, kept in a final field and returned unchanged by its getter.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

public class ImportPuzzlePackEventFinishedWithError {

    private final Exception ex;

    public ImportPuzzlePackEventFinishedWithError(Exception ex) {
        this.ex = ex;
    }

    public Exception getEx() {
        return ex;
    }
}
