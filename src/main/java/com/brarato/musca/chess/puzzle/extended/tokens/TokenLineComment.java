package com.brarato.musca.chess.puzzle.extended.tokens;

/**
 * A line comment, which ends with a newline.
 */
public class TokenLineComment extends Token {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -8191776782240264215L;

    /**
     * The comment text.
     */
    private String lineComment;


    /**
     * Blank constructor.
     */
    public TokenLineComment() {
        // Nothing to do.
    }

    /**
     * Constructor setting the line comment.
     *
     * @param lineComment The comment text.
     */
    public TokenLineComment(final String lineComment) {
        this.lineComment = lineComment;
    }


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final TokenLineComment that = (TokenLineComment) o;

        // Only the text decides equality. The inherited id is not compared, and a null text equals
        // only another null text.
        if ( lineComment != null ? !lineComment.equals(that.lineComment) : that.lineComment != null ) {
            return false;
        }

        return true;
    }

    /**
     * Getter for the line comment.
     *
     * @return The comment text.
     */
    public String getLineComment() {
        // The body writer appends its own newline after this text and measures the next line from
        // that newline.
        return lineComment;
    }

    @Override
    public int hashCode() {
        // Text-only hash, consistent with equals; 0 for null.
        return lineComment != null ? lineComment.hashCode() : 0;
    }

    /**
     * Set the comment's text.
     *
     * @param lineComment The comment text to set.
     */
    public void setLineComment(final String lineComment) {
        this.lineComment = lineComment;
    }
}
