/*
 * Runnable that persists a rating update: it writes an optional rating line and an optional rating
 * entity through the external storage service, then appends optional played-puzzle info to the
 * play sequence service. The Context arrives in an AtomicReference and is cleared after run, so it
 * is read once and not kept.
 */
package com.brarato.musca.chess.puzzle.services.delegation;

import android.content.Context;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.services.ExternalStorageService;
import com.brarato.musca.chess.puzzle.services.dto.RatingEntity;
import com.brarato.musca.chess.puzzle.services.dto.RatingLine;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.PuzzleSequenceInfo;

import java.util.concurrent.atomic.AtomicReference;

public class UpdateRatingTask implements Runnable {
    private final AtomicReference<Context> contextRef;
    private final RatingLine ratingLine;
    private final RatingEntity ratingEntity;
    private final PuzzleSequenceInfo puzzleSequenceInfo;

    public UpdateRatingTask(AtomicReference<Context> contextRef, RatingLine ratingLine, RatingEntity ratingEntity, PuzzleSequenceInfo puzzleSequenceInfo) {
        this.contextRef = contextRef;
        this.ratingLine = ratingLine;
        this.ratingEntity = ratingEntity;
        this.puzzleSequenceInfo = puzzleSequenceInfo;
    }

    /**
     * Stores only the entity, so run skips both the line write and the sequence append.
     */
    public UpdateRatingTask(AtomicReference<Context> contextRef, RatingEntity ratingEntity) {
        this.contextRef = contextRef;
        this.ratingLine = null;
        this.ratingEntity = ratingEntity;
        this.puzzleSequenceInfo = null;
    }

    /**
     * Only the entity and the line are compared; context and sequence info are ignored, so tasks
     * that differ only in those count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpdateRatingTask that = (UpdateRatingTask) o;

        if (ratingEntity != null ? !ratingEntity.equals(that.ratingEntity) : that.ratingEntity != null)
            return false;
        return ratingLine != null ? ratingLine.equals(that.ratingLine) : that.ratingLine == null;
    }

    @Override
    public int hashCode() {
        int result = ratingEntity != null ? ratingEntity.hashCode() : 0;
        result = 31 * result + (ratingLine != null ? ratingLine.hashCode() : 0);
        return result;
    }

    @Override
    public void run() {
        try {
            // The Context is read once, before any write; if the reference already holds null,
            // null is what the storage calls receive.
            Context context = this.contextRef.get();
            ExternalStorageService externalStorageService = ChessPuzzleApplication.getExternalStorageService();
            if (ratingLine != null) {
                externalStorageService.updateRatingInfo(context, ratingLine);
            }
            if (ratingEntity != null) {
                externalStorageService.updateRating(context, ratingEntity);
            }
            if (puzzleSequenceInfo != null) {
                ChessPuzzleApplication.getMultiPuzzlePacksPuzzlePlaySequenceService().appendPlayedPuzzle(puzzleSequenceInfo);
            }
        } finally {
            // This clears the shared reference itself, so any other holder of the same
            // AtomicReference sees null afterwards, even if a write threw.
            contextRef.set(null);
        }
    }
}
