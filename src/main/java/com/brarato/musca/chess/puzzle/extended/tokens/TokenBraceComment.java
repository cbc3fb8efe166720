package com.brarato.musca.chess.puzzle.extended.tokens;

/**
 * Class for comment of type 1: {This is a comment}
 */
public class TokenBraceComment extends Token {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -2674413844788781343L;

    /**
     * The comment text.
     */
    private String comment;


    /**
     * Blank constructor.
     */
    public TokenBraceComment() {
        // Nothing to do.
    }

    /**
     * Constructor setting comment.
     *
     * @param comment The comment text.
     */
    public TokenBraceComment(final String comment) {
        this.comment = comment;
    }


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final TokenBraceComment that = (TokenBraceComment) o;

        // Only the text is compared and the inherited id is ignored, so two brace comments with
        // equal text are equal whatever their ids. A null comment equals only another null
        // comment.
        if ( comment != null ? !comment.equals(that.comment) : that.comment != null ) {
            return false;
        }

        return true;
    }

    /**
     * Getter for the comment text.
     *
     * @return The comment inside braces.
     */
    public String getComment() {
        return comment;
    }

    @Override
    public int hashCode() {
        // Hashes the text alone so it stays consistent with equals; null text hashes to 0.
        return comment != null ? comment.hashCode() : 0;
    }

    /**
     * Setter for the comment text.
     *
     * @param comment The comment inside braces.
     */
    public void setComment(final String comment) {
        this.comment = comment;
    }
}
