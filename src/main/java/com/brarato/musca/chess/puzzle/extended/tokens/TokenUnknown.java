package com.brarato.musca.chess.puzzle.extended.tokens;

/**
 * Unknown token, holding text that was not recognised as any other token.
 */
public class TokenUnknown extends Token {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = 2617710718499076996L;

    /**
     * The unknown token text.
     */
    private String tokenText;


    /**
     * Blank constructor.
     */
    public TokenUnknown() {
        // Nothing to do.
    }

    /**
     * Constructor for the token text.
     *
     * @param tokenText The unknown token text.
     */
    public TokenUnknown(final String tokenText) {
        this.tokenText = tokenText;
    }


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final TokenUnknown that = (TokenUnknown) o;

        // Text-only equality: the id is ignored and null matches only null.
        if ( tokenText != null ? !tokenText.equals(that.tokenText) : that.tokenText != null ) {
            return false;
        }

        return true;
    }

    /**
     * Getter for the token.
     *
     * @return The unknown token text.
     */
    public String getTokenText() {
        // The body writer writes this verbatim between separators, so the text reappears exactly
        // as stored.
        return tokenText;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: hashes the text alone, and 0 for null.
        return tokenText != null ? tokenText.hashCode() : 0;
    }

    /**
     * Setter for the token text.
     *
     * @param tokenText The unknown token text.
     */
    public void setTokenText(final String tokenText) {
        this.tokenText = tokenText;
    }
}
