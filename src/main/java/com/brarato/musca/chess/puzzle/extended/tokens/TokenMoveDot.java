package com.brarato.musca.chess.puzzle.extended.tokens;

/**
 * Class for the dot(s) following a move number:
 * '1. e4'
 * '1... e5'
 */
public class TokenMoveDot extends Token {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -2308485341311106074L;

    /**
     * The actual dot string, e.g. '.' or '...'.
     */
    private String dot;


    /**
     * Blank constructor.
     */
    public TokenMoveDot() {
        // Nothing to do.
    }

    /**
     * Constructor for setting the dot string.
     *
     * @param dot The dot ('.' or '...' or something else).
     */
    public TokenMoveDot(final String dot) {
        this.dot = dot;
    }


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final TokenMoveDot that = (TokenMoveDot) o;

        // Equality rests on the dot string alone and the id is ignored, so every '.' token equals
        // every other '.' token.
        if ( dot != null ? !dot.equals(that.dot) : that.dot != null ) {
            return false;
        }

        return true;
    }

    /**
     * A property returning the dot ('.' or '...' or something else).
     *
     * @return The dot string.
     */
    public String getDot() {
        // Written verbatim with no blank before it, so it joins the preceding move number, as in
        // "1." or "1...".
        return dot;
    }

    @Override
    public int hashCode() {
        // Null-safe text hash, matching equals.
        return dot != null ? dot.hashCode() : 0;
    }

    /**
     * A property setting the dot ('.' or '...' or something else).
     *
     * @param dot The dot string.
     */
    public void setDot(final String dot) {
        this.dot = dot;
    }
}
