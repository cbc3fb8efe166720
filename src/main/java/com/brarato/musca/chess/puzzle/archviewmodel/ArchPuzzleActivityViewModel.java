/*
 * Holds the puzzle screen's state in an Android ViewModel so it outlives activity recreation: the
 * pack list state, the global puzzle state, the board view state, a second view state with a flag
 * for free-move mode, and a start-move flag. Every field is volatile, so a set on one thread is
 * seen by later gets on other threads, but a get followed by a set is not atomic.
 */
package com.brarato.musca.chess.puzzle.archviewmodel;

import androidx.lifecycle.ViewModel;

import com.brarato.musca.chess.puzzle.firebase.AppCenterUtils;
import com.brarato.musca.chess.puzzle.viewmodel.GlobalPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.MultiPuzzlePackState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;

public class ArchPuzzleActivityViewModel extends ViewModel {
    /**
     * Null until a caller sets it; the presenter reads its puzzle count, rating info and pack
     * lookup from here.
     */
    private volatile MultiPuzzlePackState multiPuzzlePackState;

    private volatile boolean freeMove;
    private volatile PuzzleViewState freeMoveViewState;

    private volatile PuzzleViewState puzzleViewState;

    private volatile GlobalPuzzleState globalPuzzleState;

    private volatile boolean startMoveLaunched;

    public PuzzleViewState getFreeMoveViewState() {
        return freeMoveViewState;
    }

    public GlobalPuzzleState getGlobalPuzzleState() {
        return globalPuzzleState;
    }

    public MultiPuzzlePackState getMultiPuzzlePackState() {
        return multiPuzzlePackState;
    }

    public PuzzleViewState getPuzzleViewState() {
        return puzzleViewState;
    }

    public boolean isFreeMove() {
        return freeMove;
    }

    public boolean isStartMoveLaunched() {
        return startMoveLaunched;
    }

    /**
     * Runs when the ViewModel is discarded for good; it only logs an event and releases none of
     * the held state.
     */
    @Override
    protected void onCleared() {
        AppCenterUtils.logTypicalEvent("on_cleared_view_model_state");
    }

    public void setFreeMove(boolean freeMove) {
        this.freeMove = freeMove;
    }

    public void setFreeMoveViewState(PuzzleViewState freeMoveViewState) {
        this.freeMoveViewState = freeMoveViewState;
    }

    public void setGlobalPuzzleState(GlobalPuzzleState globalPuzzleState) {
        this.globalPuzzleState = globalPuzzleState;
    }

    public void setMultiPuzzlePackState(MultiPuzzlePackState multiPuzzlePackState) {
        this.multiPuzzlePackState = multiPuzzlePackState;
    }

    public void setPuzzleViewState(PuzzleViewState puzzleViewState) {
        this.puzzleViewState = puzzleViewState;
    }

    public void setStartMoveLaunched(boolean startMoveLaunched) {
        this.startMoveLaunched = startMoveLaunched;
    }
}
