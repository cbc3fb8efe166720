package com.brarato.musca.chess.puzzle.extended.tokens;

import java.io.Serializable;

/**
 * The base token class.
 */
public abstract class Token implements Serializable {
    /**
     * The unique class id, for serialization.
     */
    private static final long serialVersionUID = -5083301987815745092L;

    /**
     * The unique id for this Token.
     */
    public int id;


    @Override
    public boolean equals(final Object o) {
        if ( this == o ) {
            return true;
        }
        // Exact class match: tokens of different subclasses are never equal, even when their ids
        // are the same.
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final Token token = (Token) o;

        if ( id != token.id ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The id alone is the hash, which matches equals comparing only the id.
        return id;
    }
}
