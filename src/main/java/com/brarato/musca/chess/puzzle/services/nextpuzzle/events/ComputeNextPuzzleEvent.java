/*
 * Carries the rating info, pack state and global puzzle state needed to compute the next puzzle as
 * one event object. It keeps the given references and copies nothing, so changes made through the
 * getters reach the caller's objects.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle.events;

import com.brarato.musca.chess.puzzle.services.nextpuzzle.NextPuzzleInformation;
import com.brarato.musca.chess.puzzle.viewmodel.GlobalPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.MultiPuzzlePackState;

public class ComputeNextPuzzleEvent {

    private final NextPuzzleInformation information;
    private final MultiPuzzlePackState packState;
    private final GlobalPuzzleState globalState;

    public ComputeNextPuzzleEvent(final NextPuzzleInformation information,
                                  final MultiPuzzlePackState packState, final GlobalPuzzleState globalState) {
        this.information = information;
        this.packState = packState;
        this.globalState = globalState;
    }

    public GlobalPuzzleState getGlobalPuzzleState() {
        return globalState;
    }

    public MultiPuzzlePackState getMultiPuzzlePackState() {
        return packState;
    }

    public NextPuzzleInformation getNextInformation() {
        return information;
    }
}
