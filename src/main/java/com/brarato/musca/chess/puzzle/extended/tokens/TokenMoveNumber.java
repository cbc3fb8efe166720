package com.brarato.musca.chess.puzzle.extended.tokens;

import java.math.BigInteger;

/**
 * Token representing a move number.
 */
public class TokenMoveNumber extends Token {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -73635886690375672L;

    /**
     * The move number, stored as a BigInteger.
     */
    private BigInteger moveIndicator;


    /**
     * Blank constructor.
     */
    public TokenMoveNumber() {
        // Nothing to do.
    }

    /**
     * Constructor for the move indicator, set as a BigInteger.
     *
     * @param moveIndicator The BigInteger move indicator number.
     */
    public TokenMoveNumber(final BigInteger moveIndicator) {
        this.moveIndicator = moveIndicator;
    }

    /**
     * Constructor for the move indicator, set as an int.
     *
     * @param i The integer move indicator.
     */
    public TokenMoveNumber(final int i) {
        // Built from the decimal text of the int, so any int, including 0 or a negative one, is
        // stored unchanged. For example, 12 becomes BigInteger 12.
        moveIndicator = new BigInteger(String.valueOf(i), 10);
    }


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final TokenMoveNumber that = (TokenMoveNumber) o;

        // Compares numeric values; the inherited id is ignored.
        if ( moveIndicator != null ? !moveIndicator.equals(that.moveIndicator) : that.moveIndicator != null ) {
            return false;
        }

        return true;
    }

    /**
     * The move indicator as an int.
     *
     * @return The move indicator number, as an int.
     */
    public int getMoveIndicator() {
        // intValue keeps only the low 32 bits, so a number outside the int range passed to the
        // BigInteger constructor comes back changed. Throws NullPointerException if no number was
        // ever set.
        return moveIndicator.intValue();
    }

    @Override
    public int hashCode() {
        return moveIndicator != null ? moveIndicator.hashCode() : 0;
    }

    /**
     * Set the move indicator number, as an int.
     *
     * @param i The move indicator.
     */
    public void setMoveIndicator(final int i) {
        moveIndicator = new BigInteger(String.valueOf(i), 10);
    }
}
