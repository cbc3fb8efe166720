package com.brarato.musca.chess.puzzle.extended.model;

import com.brarato.musca.chess.puzzle.extended.SanResult;
import com.brarato.musca.chess.puzzle.extended.tokens.Token;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenMoveNumber;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenResult;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSanMove;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSequence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Represents a body in pgn game.
 */
public class PgnGameBody implements Serializable {
    //region Constants
    private static final long serialVersionUID = 5660726706146040533L;

    //endregion

    //region Fields
    /**
     * The current Max Id that we can use for create new tokens.
     */
    private int maxIdUsed;

    /**
     * The root of the body of the game.
     */
    private TokenSequence rootSequence;
    //endregion

    //region Constructors
    /**
     * Creates a new instance.
     */
    public PgnGameBody() {
    }

    /**
     * Creates a new instance.
     *
     * @param newRootSequence the new {@link #rootSequence} value.
     */
    public PgnGameBody(final TokenSequence newRootSequence) {
        rootSequence = newRootSequence;
    }
    //endregion

    //region Methods
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final PgnGameBody that = (PgnGameBody) obj;

        // Only the root sequence counts for equality and hashing, and maxIdUsed is ignored.
        return !(rootSequence != null ? !rootSequence.equals(that.rootSequence) : that.rootSequence != null);

    }

    /**
     * Gets the game move count.
     *
     * @return the game move count.
     */
    public int getGameMoveCount() {
        // All queries need rootSequence to be set. With the no-argument constructor it stays null
        // until setRootSequence is called.
        int moveCount = 0;
        // Yields the indicator of the last move-number token at root level, not a count of moves,
        // or 0 if there is none. Nested sequences are not visited.
        for (final Token token : rootSequence.getTokens()) {
            if (token instanceof TokenMoveNumber) {
                moveCount = ((TokenMoveNumber) token).getMoveIndicator();
            }
        }
        return moveCount;
    }

    /**
     * Gets the Max Id that we can use for create new tokens.
     *
     * @return the Max Id that we can use for create new tokens.
     */
    public int getMaxIdUsed() {
        return maxIdUsed;
    }

    /**
     * Gets the game move count for principal variation.
     *
     * @return the number of san moves on the principal variation.
     */
    public int getPrincipalVariationMoveCount() {
        int moveCount = 0;
        // Only tokens directly in the root count, so moves inside nested sequences are left out.
        for (final Token token : rootSequence.getTokens()) {
            if (token instanceof TokenSanMove) {
                moveCount++;
            }
        }
        return moveCount;
    }

    /**
     * Gets the main variation moves.
     *
     * @return the main variation moves.
     */
    public List<TokenSanMove> getPrincipalVariationMoves() {
        final List<TokenSanMove> sanMoves = new ArrayList<TokenSanMove>();
        for (final Token token : rootSequence.getTokens()) {
            if (token instanceof TokenSanMove) {
                sanMoves.add((TokenSanMove) token);
            }
        }
        return sanMoves;
    }

    /**
     * Gets the main variation moves, up to the given limit.
     *
     * @param limitSanMoveCount the limit for san moves to read.
     * @return the main variation moves.
     */
    public List<TokenSanMove> getPrincipalVariationMovesLimited(final int limitSanMoveCount) {
        final List<TokenSanMove> sanMoves = new ArrayList<TokenSanMove>();
        int moveCounter = 0;
        // The limit is checked after each token, so a positive limit returns at most that many
        // moves.
        for (final Token token : rootSequence.getTokens()) {
            if (token instanceof TokenSanMove) {
                sanMoves.add((TokenSanMove) token);
                moveCounter++;
            }

            if (moveCounter >= limitSanMoveCount) {
                break;
            }
        }
        return sanMoves;
    }

    /**
     * Gets the game result.
     * <p>
     * The last token is expected to be the result. Otherwise, an exception is thrown.
     *
     * @return the game result.
     */
    public SanResult getResult() {
        final List<Token> tokens = rootSequence.getTokens();
        // Throws ClassCastException if the last token is not a TokenResult, and
        // IndexOutOfBoundsException if the root sequence is empty.
        final TokenResult tokenResult = (TokenResult) tokens.get(tokens.size() - 1);

        return tokenResult.getSanResult();
    }
    /**
     * Gets the root sequence of the game body.
     *
     * @return the root sequence of the game body.
     */
    public TokenSequence getRootSequence() {
        return rootSequence;
    }
    /**
     * Gets the current Sequence Index in Body array  containing Result Token(San Result).
     *
     * @return the current Sequence Index in Body array.
     */
    public int getSanResultIndex() {
        // Scans backwards and returns the position of the last TokenResult, or -1 if there is
        // none. For tokens [move number, move, result] it returns 2.
        final ListIterator<Token> listIterator = rootSequence.getTokens().listIterator(rootSequence.getTokens().size());

        int index = rootSequence.getTokens().size();
        while (listIterator.hasPrevious()) {
            index--;
            if (listIterator.previous() instanceof TokenResult) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Determines whether this instance has moves on the principal variation.
     *
     * @return <c>true</c> if this instance has moves on the principal variation; otherwise, <c>false</c>.
     */
    public boolean hasPrincipalVariationMoves() {

        for (final Token token : rootSequence.getTokens()) {
            if (token instanceof TokenSanMove) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines whether this instance has RAV.
     *
     * @return <c>true</c> if this instance has movdes on RAV; otherwise, <c>false</c>
     */
    public boolean hasRav() {
        for (final Token token : rootSequence.getTokens()) {
            // Only a TokenSequence placed directly in the root counts here, and deeper nesting is
            // not searched.
            if (token instanceof TokenSequence) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return rootSequence != null ? rootSequence.hashCode() : 0;
    }
    /**
     * Setter for the {@link #maxIdUsed} field.
     *
     * @param newMaxIdUsed the new value to be set.
     */
    public void setMaxIdUsed(final int newMaxIdUsed) {
        maxIdUsed = newMaxIdUsed;
    }

    /**
     * Setter for the {@link #rootSequence} field.
     *
     * @param newRootSequence the new value to be set.
     */
    public void setRootSequence(final TokenSequence newRootSequence) {
        rootSequence = newRootSequence;
    }

    /**
     * Updates the game result, adding a result token if none exists.
     *
     * @param result the new result.
     */
    public void updateResult(final SanResult result) {
        try {
            // The last existing result token is updated in place. A new one is appended only when
            // none is found.
            final ListIterator<Token> itty = rootSequence.getTokens().listIterator(rootSequence.getTokens().size());
            while (itty.hasPrevious()) {
                final Token token = itty.previous();
                if (token instanceof TokenResult) {
                    final TokenResult tokenResult = (TokenResult) token;
                    tokenResult.setSanResult(result);
                    return;
                }
            }

            // If a result exists we jump over this line.

            maxIdUsed++;
            // The new token takes the next id after maxIdUsed: with maxIdUsed at 41 it gets 42,
            // and the counter then holds 42.
            final Token tokenResult = new TokenResult(result);
            tokenResult.id = maxIdUsed;
            rootSequence.getTokens().add(tokenResult);
        } catch (final Exception ex) {
            // Failures are ignored.
        }
    }
    // endregion
}
