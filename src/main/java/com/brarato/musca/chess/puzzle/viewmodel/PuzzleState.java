/*
 * Names the puzzle progress values held in PuzzleViewState.puzzleState.
 */
package com.brarato.musca.chess.puzzle.viewmodel;

public enum PuzzleState {
    NOT_STARTED,
    IN_PROGRESS,
    FINISHED_SUCCESS,
    FINISHED_FAILURE,
    FINISHED_FAILURE_WITH_CONTINUE
}
