/*
 * Runnable that records a puzzle as the last one played, storing its number and pack name with a
 * true flag through the application's internal storage service. The Context is dropped after run,
 * whether saving succeeds or throws.
 */
package com.brarato.musca.chess.puzzle.services.delegation;

import android.content.Context;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.services.internalstorage.LastPuzzleState;

public class UpdatePuzzleTriesAndLastPuzzleTask implements Runnable {
    public int puzzleNumber;
    public String puzzlePackName;
    private Context context;

    public UpdatePuzzleTriesAndLastPuzzleTask(int puzzleNumber, String puzzlePackName, Context context) {
        this.puzzleNumber = puzzleNumber;
        this.puzzlePackName = puzzlePackName;
        this.context = context;
    }

    private void clearContext() {
        this.context = null;
    }

    /**
     * Equality covers number, pack name and context, so two tasks for the same puzzle stop being
     * equal once only one of them has run and cleared its context; the hash changes the same way.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpdatePuzzleTriesAndLastPuzzleTask that = (UpdatePuzzleTriesAndLastPuzzleTask) o;

        if (puzzleNumber != that.puzzleNumber) return false;
        if (puzzlePackName != null ? !puzzlePackName.equals(that.puzzlePackName) : that.puzzlePackName != null) return false;
        return context != null ? context.equals(that.context) : that.context == null;
    }

    @Override
    public int hashCode() {
        int result = puzzleNumber;
        result = 31 * result + (puzzlePackName != null ? puzzlePackName.hashCode() : 0);
        result = 31 * result + (context != null ? context.hashCode() : 0);
        return result;
    }

    @Override
    public void run() {
        try {
            ChessPuzzleApplication.getInternalStorageService()
                    .savePuzzleState(context, new LastPuzzleState(this.puzzleNumber, true, this.puzzlePackName));
        } finally {
            // This runs in finally, so the task holds no Context after it finishes.
            clearContext();
        }
    }
}
