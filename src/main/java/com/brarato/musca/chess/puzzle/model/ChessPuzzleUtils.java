/*
 * Links a user's square picks to the board engine. Both methods first regenerate legal moves on
 * the given board, then scan its move array. One matches on both from and to squares and plays the
 * move; the other gathers every destination from one square into a bitboard.
 */
package com.brarato.musca.chess.puzzle.model;

import com.brarato.musca.chess.puzzle.model.chess.BitboardUtils;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.model.chess.Move;

public class ChessPuzzleUtils {

    public static MoveResult getAndMakeMove(ChessBoard board, int from, int to, int legalMoveStyle) {
        board.generateOnlyLegalMovesBB(legalMoveStyle);
        int count = board.getMoveCount();
        // Integer.MIN_VALUE marks "no matching move"
        int move = Integer.MIN_VALUE;
        int[] moves = board.getMoveArray();

        // Moves are read from index 1 through count inclusive, so index 0 of the array is never
        // examined.
        for (int i = 1; i <= count; i++) {
            move = moves[i];
            if (Move.getFrom(move) == from && Move.getTo(move) == to) {
                break;
            }
            // Resetting after each miss ensures that a loop ending with no match leaves the
            // sentinel in place, not the last move read.
            move = Integer.MIN_VALUE;
        }
        if (move != Integer.MIN_VALUE) {
            // A promotion move is returned but not played, so the board array in the result still
            // shows the position before that move.
            if (!Move.isPromotionMove(move)) {
                board.makeMove0x88(move);
            }
            return new MoveResult(move, board.getTheBoard());
        }
        // Returns null when no legal move joins the given from and to squares.
        return null;
    }


    // legal move squares...
    public static long getLegalMovesFromSquare(ChessBoard board, int from, int legalMoveStyle) {
        long bbMoveSquares = 0L;

        board.generateOnlyLegalMovesBB(legalMoveStyle);
        int count = board.getMoveCount();
        int[] moves = board.getMoveArray();
        int move;

        for (int i = 1; i <= count; i++) {
            move = moves[i];
            if (Move.getFrom(move) == from) {
                // Each legal destination sets one bit; for example, moves from the square to
                // squares 3 and 5 yield a mask with just bits 3 and 5 set.
                bbMoveSquares = BitboardUtils.setBit(bbMoveSquares, Move.getTo(move));
            }
        }
        return bbMoveSquares;
    }
}
