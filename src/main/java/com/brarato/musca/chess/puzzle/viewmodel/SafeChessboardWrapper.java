package com.brarato.musca.chess.puzzle.viewmodel;

import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;

/**
 * Wrapper for the chessboard that swallows errors.
 * Upon reaching erroneous position, it de-activates and ignores further calls.
 *
 * Wrapper is immutable except the active field that gets zero'd out on the first occurred error.
 */
public class SafeChessboardWrapper {
    private final ChessBoard chessBoard;
    private boolean active;

    public SafeChessboardWrapper(final String fenString) {
        this.chessBoard = new ChessBoard(fenString);
        active = true;
    }

    /**
     * The first exception permanently disables every method. The board may be left partly changed.
     */
    public void doMove(final int move0x88) {
        if (!active) {
            return;
        }

        try {
            chessBoard.makeMove0x88(move0x88);
        } catch (Exception e) {
            // in that case we deactivate permanently
            active = false;
        }
    }

    /**
     * Returns (false, false) while inactive. If an exception is thrown, the flags computed before
     * it are returned and the wrapper deactivates.
     */
    public ImmutablePair<Boolean, Boolean> getMoveDecorations(final int color) {
        if (!active) {
            return ImmutablePair.of(false, false);
        }

        boolean inCheck = false;
        boolean isThisMoveCheckmate = false;

        try {
            inCheck = chessBoard.generateOnlyLegalMovesBB(color);
            if (inCheck && chessBoard.getMoveCount() == 0) { // other player cannot move, so this was a checkmate
                isThisMoveCheckmate = true;
            }
        } catch (Exception e) {
            active = false;
        }

        return ImmutablePair.of(inCheck, isThisMoveCheckmate);
    }

    public void undoLastMove() {
        if (!active) {
            return;
        }

        try {
            // Relies on the board's lastMove field matching the move to undo.
            chessBoard.undoMove0x88(chessBoard.lastMove);
        } catch (Exception e) {
            active = false;
        }
    }
}
