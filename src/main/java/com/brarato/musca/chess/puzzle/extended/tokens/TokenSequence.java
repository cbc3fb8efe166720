package com.brarato.musca.chess.puzzle.extended.tokens;

import com.brarato.musca.chess.puzzle.extended.parser.TokenIdGeneratorService;

import java.util.ArrayList;

/**
 * A sequence is a collection of tokens.
 * A sequence can be a simple list of moves 1. e4 e5 2. Nf3 Nc6 ...
 * In this case it is the root sequence. (parent id = -1)
 * A sequence may also contain sub-sequences, which represent variations; those hold the id of their parent sequence.
 */
public class TokenSequence extends Token {
    /**
     * Constant to mark a parent id as invalid, due to the root sequence.
     */
    public static final int PARENT_INVALID_ROOT = -1;

    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -8651681201635522772L;

    /**
     * The id of the parent sequence, or PARENT_INVALID_ROOT for the root sequence.
     */
    private int parentSequenceId;

    /**
     * The token collection.
     */
    private ArrayList<Token> tokens = new ArrayList<>();


    /**
     * Blank constructor.
     * It initially sets the parent Id to -1 making it a root sequence.
     */
    public TokenSequence() {
        this.parentSequenceId = PARENT_INVALID_ROOT;
    }

    /**
     * Constructor for parent Id.
     *
     * @param parentSequenceId The parent sequence Id.
     */
    public TokenSequence(final int parentSequenceId) {
        this.parentSequenceId = parentSequenceId;
    }


    /**
     * Add a token to the sequence, using the service to generate a new unique id.
     *
     * @param token          The token to add.
     * @param idGeneratorSvc The Token id generator service.
     */
    public void addToken(final Token token, final TokenIdGeneratorService idGeneratorSvc) {
        // Overwrites any id the token already had. A token added twice keeps only the later id,
        // yet appears in the list twice.
        token.id = idGeneratorSvc.getNextId();
        tokens.add(token);
    }

    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        // The sequence's own id is part of equality, in addition to the parent id and the tokens.
        if ( !super.equals(o) ) {
            return false;
        }

        final TokenSequence that = (TokenSequence) o;

        if ( parentSequenceId != that.parentSequenceId ) {
            return false;
        }
        // ArrayList equality compares element by element in order, using each token's own equals,
        // so nested sequences are compared recursively.
        if ( tokens != null ? !tokens.equals(that.tokens) : that.tokens != null ) {
            return false;
        }

        return true;
    }

    /**
     * Getter for the parent sequence ID.
     *
     * @return The parent sequence ID.
     */
    public int getParentSequenceId() {
        return parentSequenceId;
    }

    /**
     * Getter for the token collection.
     *
     * @return The token collection.
     */
    public ArrayList<Token> getTokens() {
        // Returns the live list, not a copy; changes made through it change this sequence.
        return tokens;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes every contained token and recurses into nested sequences, so the cost grows with
        // the whole tree.
        result = 31 * result + (tokens != null ? tokens.hashCode() : 0);
        result = 31 * result + parentSequenceId;
        return result;
    }

    /**
     * Setter for the parent sequence Id.
     *
     * @param parentSequenceId The parent sequence Id.
     */
    public void setParentSequenceId(final int parentSequenceId) {
        this.parentSequenceId = parentSequenceId;
    }

    /**
     * Adds a token without assigning it an id.
     *
     * @param token The token to add.
     */
    public void unsafeAddToken(final Token token) {
        // The token keeps its current id, which is 0 for a freshly built one.
        tokens.add(token);
    }
}
