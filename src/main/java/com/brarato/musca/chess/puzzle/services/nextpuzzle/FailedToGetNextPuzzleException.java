/*
 * Unchecked exception that loadPuzzleByKey wraps every load failure in, so that
 * getNextPuzzleEnhancedV2 can tell a failed load apart and retry it.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle;

public class FailedToGetNextPuzzleException extends RuntimeException {
    public FailedToGetNextPuzzleException() {
    }

    public FailedToGetNextPuzzleException(String message) {
        super(message);
    }

    public FailedToGetNextPuzzleException(String message, Throwable cause) {
        super(message, cause);
    }

    public FailedToGetNextPuzzleException(Throwable cause) {
        super(cause);
    }
}
