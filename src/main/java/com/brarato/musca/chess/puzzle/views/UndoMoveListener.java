/*
 * Handles a declined move in the confirmation dialog. It undoes the board's last move and drops
 * the newest entry from moveListState and from stateOfMoves. It then sets the animation state to
 * HUMAN_UNDO_MOVE before starting the reverse animation.
 */
package com.brarato.musca.chess.puzzle.views;

import android.content.DialogInterface;

import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.viewmodel.AnimationState;

class UndoMoveListener implements DialogInterface.OnClickListener
{
    final MoveConfirmRunnable runnable;

    UndoMoveListener(MoveConfirmRunnable r) {runnable=r; }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();

        // Read before undoMove0x88 so that one encoded move drives the undo and also supplies the
        // captured piece, the promotion piece and the squares for the animation.
        final int lastMove = runnable.view.getPuzzleViewState().chessBoard.lastMove;
        runnable.view.getPuzzleViewState().chessBoard.undoMove0x88(lastMove);
        // Both lists are trimmed together with the board undo, so they keep one entry per move
        // still on the board.
        runnable.view.moveListState.removeLast();
        runnable.view.stateOfMoves.removeLast();

        // Animate the move back from its target square to its origin
        runnable.view.getPuzzleViewState().animationState=AnimationState.HUMAN_UNDO_MOVE;
        runnable.view.setMoveAnimation(runnable.view.getPuzzleViewState(),Move.getCapturedPiece(lastMove),Move.getPromotionPiece(lastMove),
                Move.getTo(lastMove),Move.getFrom(lastMove),runnable.view.getPuzzleViewState().chessBoard.getTheBoard(),false,lastMove);
    }
}
