package com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase;

public class ExportPersistenceException extends RuntimeException {

    /**
     * Constructs a new {@code ExportPersistenceException} that includes the current stack trace.
     */
    public ExportPersistenceException(String message) {
        // Unchecked, so callers of exportPurchases need not declare it. It carries the message
        // only.
        super(message);
    }
}
