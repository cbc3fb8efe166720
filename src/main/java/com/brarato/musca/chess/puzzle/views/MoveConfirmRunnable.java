package com.brarato.musca.chess.puzzle.views;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.utils.Utils;

/**
 * Asks the user to confirm a move already made on the board. The confirm button submits it and the
 * other button undoes it.
 */
class MoveConfirmRunnable implements Runnable
{
    final AbstractPuzzleActivityView view;
    final int from;
    final int to;

    MoveConfirmRunnable(AbstractPuzzleActivityView v,int f, int t) { view = v; from = f; to = t; }

    @Override
    public void run()
    {
        // The view may have been destroyed while this waited.
        if (view.activity == null) return;

        //Disable the "Resign" action
        view.resignActionEnabled = false;

        //Create and show a confirmation dialog box
        Utils.createSimpleDialogWithTextConfirmMove(view.activity,
                view.getResources().getString(R.string.textMoveConfirm),
                new ConfirmMoveListener(this),new UndoMoveListener(this)).show();
    }
}
