/*
 * Carries the loaded puzzle view and the global puzzle state after a next puzzle is chosen. Both
 * start null until set. Serializing it succeeds only if the referenced objects are serializable
 * too.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle.events;

import com.brarato.musca.chess.puzzle.viewmodel.GlobalPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;

import java.io.Serializable;

public class PostNextPuzzleEvent implements Serializable {

    /**
     * A fixed id keeps serialized forms compatible while the class shape stays the same.
     */
    private static final long serialVersionUID = 3421364267424276434L;

    private PuzzleViewState puzzleViewState;
    private GlobalPuzzleState globalPuzzleState;

    public GlobalPuzzleState getGlobalPuzzleState() {
        return globalPuzzleState;
    }

    public PuzzleViewState getPuzzleViewState() {
        return puzzleViewState;
    }

    public void setGlobalPuzzleState(GlobalPuzzleState globalPuzzleState) {
        this.globalPuzzleState = globalPuzzleState;
    }

    public void setPuzzleViewState(PuzzleViewState puzzleViewState) {
        this.puzzleViewState = puzzleViewState;
    }
}
