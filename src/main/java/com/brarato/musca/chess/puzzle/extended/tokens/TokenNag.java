package com.brarato.musca.chess.puzzle.extended.tokens;

/**
 * NAG = Numeric Annotation Glyph.
 */
public class TokenNag extends Token {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -4954608698834986986L;

    /**
     * The NAG code number.
     */
    private int nagCode;


    /**
     * Blank constructor.
     */
    public TokenNag() {
        // Nothing to do.
    }

    /**
     * Constructor for the NAG code, as a number.
     *
     * @param nagCode The NAG code, as a number.
     */
    public TokenNag(final int nagCode) {
        this.nagCode = nagCode;
    }


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final TokenNag tokenNag = (TokenNag) o;

        // Only the code counts and the inherited id is ignored, so tokens with equal codes are
        // equal.
        if ( nagCode != tokenNag.nagCode ) {
            return false;
        }

        return true;
    }

    /**
     * Getter for the NAG code, as a number.
     *
     * @return The NAG code, as a number.
     */
    public int getNagCode() {
        // The body writer emits this after '$' with no space, e.g. code 14 gives "$14".
        return nagCode;
    }

    @Override
    public int hashCode() {
        // The code itself serves as the hash, matching equals.
        return nagCode;
    }

    /**
     * Setter for the NAG code, as a number.
     *
     * @param nagCode The NAG code, as a number.
     */
    public void setNagCode(final int nagCode) {
        this.nagCode = nagCode;
    }
}
