package com.brarato.musca.chess.puzzle.extended.tokens;

/**
 * A SAN move composed of piece, capture information, target square, promotion information and checks or checkmates.
 */
public class TokenSanMove extends Token {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -5600441727894402661L;

    /**
     * The move represented by an integer.
     */
    private int move;

    /**
     * Raw move string.
     */
    private String moveString;

    /**
     * The push count for this move.
     */
    private int pushTimes;

    /**
     * The id of the sequence where this move was found.
     */
    private int sequenceId;


    /**
     * Blank constructor.
     */
    public TokenSanMove() {
        // Nothing to do.
    }

    /**
     * Constructor for setting the move string.
     *
     * @param moveString The raw move string.
     */
    public TokenSanMove(final String moveString) {
        // Only the text is set here. Move, push count and sequence id stay 0, and id stays 0 until
        // the token goes through TokenSequence.addToken.
        this.moveString = moveString;
    }


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        // Unlike most token types, the inherited id takes part in equality, so two moves with
        // identical fields but different ids are not equal.
        if ( !super.equals(o) ) {
            return false;
        }

        final TokenSanMove that = (TokenSanMove) o;

        if ( move != that.move ) {
            return false;
        }
        if ( pushTimes != that.pushTimes ) {
            return false;
        }
        if ( sequenceId != that.sequenceId ) {
            return false;
        }
        if ( moveString != null ? !moveString.equals(that.moveString) : that.moveString != null ) {
            return false;
        }

        return true;
    }

    /**
     * Getter for the move, as an integer.
     *
     * @return The move, as an integer.
     */
    public int getMove() {
        return move;
    }

    /**
     * Getter for the raw move string.
     *
     * @return The move string.
     */
    public String getMoveString() {
        // The body writer writes this verbatim, with a separator on each side.
        return moveString;
    }

    /**
     * Getter for the push count.
     *
     * @return The push count for this move.
     */
    public int getPushTimes() {
        return pushTimes;
    }

    /**
     * Getter for the id of the sequence where this move was found.
     *
     * @return The sequence id where this move was found.
     */
    public int getSequenceId() {
        return sequenceId;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, starting from the id and multiplying by 31 at each
        // step. The hash changes whenever addToken assigns an id or a setter runs, so the token
        // must not be changed while it sits in a hash-based collection.
        int result = super.hashCode();
        result = 31 * result + move;
        result = 31 * result + (moveString != null ? moveString.hashCode() : 0);
        result = 31 * result + pushTimes;
        result = 31 * result + sequenceId;
        return result;
    }

    /**
     * Setter for the move, as an integer.
     *
     * @param move The move to set, as an integer.
     */
    public void setMove(final int move) {
        this.move = move;
    }

    /**
     * Setter for the raw move string.
     *
     * @param moveString The move string to set.
     */
    public void setMoveString(final String moveString) {
        this.moveString = moveString;
    }

    /**
     * Setter for the push count.
     *
     * @param pushTimes The push count for this move.
     */
    public void setPushTimes(final int pushTimes) {
        this.pushTimes = pushTimes;
    }

    /**
     * Setter for the id of the sequence where this move was found.
     *
     * @param sequenceId The move sequence id where this move was found.
     */
    public void setSequenceId(final int sequenceId) {
        this.sequenceId = sequenceId;
    }
}
