/*
 * Serializable, publicly mutable holder of the puzzle session's shared state: the loaded puzzle
 * index (-1 until one is loaded), the last rating change, the pack name and a Glicko-2 rating
 * created with each instance.
 */
package com.brarato.musca.chess.puzzle.viewmodel;

import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2Rating;

import java.io.Serializable;

public class GlobalPuzzleState  implements Serializable {

    public int currentLoadedPuzzle = -1;
    public float ratingChange;
    public String puzzlePackName; //pack currently loaded

    public Glicko2Rating glicko2Rating = new Glicko2Rating();

    public GlobalPuzzleState() {
    }

    @Override
    public String toString() {
        // puzzlePackName is not part of this text.
        final StringBuilder sb = new StringBuilder("GlobalPuzzleState{");
        sb.append("currentLoadedPuzzle=").append(currentLoadedPuzzle);
        sb.append(", ratingChange=").append(ratingChange);
        sb.append(", glicko2Rating=").append(glicko2Rating);
        sb.append('}');
        return sb.toString();
    }
}
