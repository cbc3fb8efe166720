/*
 * Event carrying a single message string, set once at construction and returned unchanged by its
 * getter.
 */
package com.brarato.musca.chess.puzzle.importpuzzlepack.events;

public class CloseProgressDialogForGrantFinishedEvent {

    private final String message;

    public CloseProgressDialogForGrantFinishedEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
