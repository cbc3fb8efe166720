/*
 * Handles the confirming button of the move dialog: dismisses the dialog and replays the stored
 * from and to squares through the view's onUserMoveAttempt.
 */
package com.brarato.musca.chess.puzzle.views;

import android.content.DialogInterface;

class ConfirmMoveListener implements DialogInterface.OnClickListener
{
    final MoveConfirmRunnable runnable;

    ConfirmMoveListener(MoveConfirmRunnable r) {runnable=r;}

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        runnable.view.onUserMoveAttempt(runnable.from,runnable.to);
    }
}
