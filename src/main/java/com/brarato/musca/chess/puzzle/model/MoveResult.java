/*
 * Value object holding an encoded move and the board array after it, in public fields that can be
 * changed. Equality and hashing compare the move and the board contents element by element, not
 * array identity.
 */
package com.brarato.musca.chess.puzzle.model;

import java.util.Arrays;

public class MoveResult {

    public int move;
    public int[] boardAfterMove;

    public MoveResult(int move, int[] boardAfterMove){
        this.move = move;
        this.boardAfterMove = boardAfterMove;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MoveResult that = (MoveResult) o;

        if (move != that.move) return false;
        // Arrays.equals treats two null boards as equal, matching the zero that hashCode uses for
        // a null board.
        return Arrays.equals(boardAfterMove, that.boardAfterMove);
    }

    @Override
    public int hashCode() {
        int result = move;
        result = 31 * result + (boardAfterMove != null ? Arrays.hashCode(boardAfterMove) : 0);
        return result;
    }
}
