package com.brarato.musca.chess.puzzle.extended.tokens;

import com.brarato.musca.chess.puzzle.extended.SanResult;

/**
 * Token for '1/2-1/2', '1-0', '0-1' and '*'
 */
public class TokenResult extends Token {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -283417818647039134L;

    /**
     * The SAN result.
     */
    private SanResult sanResult;


    /**
     * Blank Constructor.
     */
    public TokenResult() {
        // Nothing to do.
    }

    /**
     * Constructor for the SAN result.
     *
     * @param sanResult The SAN result.
     */
    public TokenResult(final SanResult sanResult) {
        this.sanResult = sanResult;
    }


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final TokenResult that = (TokenResult) o;

        // Compares by reference with !=, not equals(), and the inherited id is ignored.
        if ( sanResult != that.sanResult ) {
            return false;
        }

        return true;
    }

    /**
     * Getter for the SAN result.
     *
     * @return The SAN result.
     */
    public SanResult getSanResult() {
        // The body writer calls getResult() on this value directly, so any token it writes must
        // have a result set or a NullPointerException follows.
        return sanResult;
    }

    @Override
    public int hashCode() {
        // Null-safe hash; 0 when no result is set.
        return sanResult != null ? sanResult.hashCode() : 0;
    }

    /**
     * Setter for the SAN result.
     *
     * @param sanResult The SAN result to set.
     */
    public void setSanResult(final SanResult sanResult) {
        this.sanResult = sanResult;
    }
}
