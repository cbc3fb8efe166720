/*
 * Each constant carries the exact PGN token, so callers write getResult() rather than the enum
 * name.
 */
package com.brarato.musca.chess.puzzle.extended;

/**
 * The game results a PGN movetext can end with, holding the text written for each.
 */
public enum SanResult {
    WHITE_WINS("1-0"),
    BLACK_WINS("0-1"),
    DRAW("1/2-1/2"),
    /**
     * "*" is PGN's token for a game with no known result.
     */
    UNKNOWN("*");

    private final String result;

    SanResult(final String result) {
        this.result = result;
    }

    /**
     * @return the PGN text of the result, for example "1/2-1/2"
     */
    public String getResult() {
        return result;
    }
}
