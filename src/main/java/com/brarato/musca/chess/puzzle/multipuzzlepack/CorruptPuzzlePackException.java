/*
 * Unchecked exception that only carries a message, so code can throw it without declaring it.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack;

@SuppressWarnings("WeakerAccess")
public class CorruptPuzzlePackException extends RuntimeException {
    private static final long serialVersionUID = -1236311758173467591L;

    public CorruptPuzzlePackException(String message) {
        super(message);
    }
}
