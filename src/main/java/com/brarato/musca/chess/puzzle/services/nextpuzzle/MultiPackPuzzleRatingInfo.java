/*
 * Holds two lookups over all packs: rating by puzzle key, and puzzle key by global offset, which
 * the strategy walks from 0 to totalPuzzleCount - 1.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle;

import java.util.Map;

public class MultiPackPuzzleRatingInfo {
    public Map<String, Float> mapPuzzleIdRating;
    /**
     * Keys are read as "<packName>-<puzzleIndex>" strings by loadPuzzleByKey.
     */
    public Map<Integer, String> puzzleGlobalOffsetToIdMap;

    public MultiPackPuzzleRatingInfo(Map<String, Float> mapPuzzleIdRating,
                                     Map<Integer, String> puzzleGlobalOffsetToIdMap) {
        this.mapPuzzleIdRating = mapPuzzleIdRating;
        this.puzzleGlobalOffsetToIdMap = puzzleGlobalOffsetToIdMap;
    }
}
