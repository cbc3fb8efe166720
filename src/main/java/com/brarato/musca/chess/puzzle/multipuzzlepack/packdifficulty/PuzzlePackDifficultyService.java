/*
 * Derives difficulty labels for a pack from its puzzles' Elo ratings. classifyElo counts each
 * rating into one band in a map that holds a zero for every constant except MIXED.
 * getPuzzlePackDifficulty then applies thresholds to those counts: if a majority of ratings are
 * out of range, the result is UNKNOWN. Otherwise bands holding at least about 5% of the puzzles
 * are collected, and the method returns one band, two bands ordered by count, or MIXED for three
 * or more. No state is kept between calls.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.packdifficulty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PuzzlePackDifficultyService {
    /**
     * The lower bound is inclusive and the upper exclusive, so 1100 counts as EASY and not
     * VERY_EASY.
     */
    private boolean isEloInRange(float elo, PuzzlePackDifficulty difficulty) {
        return elo >= difficulty.getMinElo() && elo < difficulty.getMaxElo();
    }
    /**
     * The key must already hold a count; a missing key makes get return null, and unboxing it
     * throws.
     */
    private void incrementCount(Map<PuzzlePackDifficulty, Integer> elements, PuzzlePackDifficulty key) {
        elements.put(key, elements.get(key) + 1);
    }

    /**
     * Bands are tried from easiest to hardest and the first match wins. A rating outside all of
     * them, e.g. 450 or 3000, counts as UNKNOWN.
     */
    private void classifyElo(float elo, Map<PuzzlePackDifficulty, Integer> elements) {
        PuzzlePackDifficulty difficulty = PuzzlePackDifficulty.VERY_EASY;
        if (isEloInRange(elo, difficulty)) {incrementCount(elements, difficulty);}
        else {
            difficulty = PuzzlePackDifficulty.EASY;
            if (isEloInRange(elo, difficulty)) {incrementCount(elements, difficulty);}
            else {
                difficulty = PuzzlePackDifficulty.MEDIUM;
                if (isEloInRange(elo, difficulty)) {incrementCount(elements, difficulty);}
                else {
                    difficulty = PuzzlePackDifficulty.HARD;
                    if (isEloInRange(elo, difficulty)) {incrementCount(elements, difficulty);}
                    else {
                        difficulty = PuzzlePackDifficulty.VERY_HARD;
                        if (isEloInRange(elo, difficulty)) {incrementCount(elements, difficulty);}
                        else {incrementCount(elements, PuzzlePackDifficulty.UNKNOWN);}
                    }
                }
            }
        }
    }

    private void addIfCountAtLeast(HashMap<PuzzlePackDifficulty, Integer> elements, List<PuzzlePackDifficulty> difficultyList, int minCount, PuzzlePackDifficulty key) {
        // Like incrementCount, this relies on the key having been seeded in the map.
        if (elements.get(key) >= minCount) {
            difficultyList.add(key);
        }
    }


    public List<PuzzlePackDifficulty> getPuzzlePackDifficulty(List<Float> eloList) {

        HashMap<PuzzlePackDifficulty, Integer> elements = new HashMap<>();

        // Initialize frequency map with zero counts
        for (PuzzlePackDifficulty difficulty : PuzzlePackDifficulty.values()) {
            // MIXED is never counted by classifyElo; it only comes from how many bands qualify.
            if (difficulty != PuzzlePackDifficulty.MIXED) {
                elements.put(difficulty, 0);
            }
        }

        for (Float elo : eloList) {
            // Each rating is counted in exactly one key, so the counts sum to eloList.size().
            classifyElo(elo, elements);
        }

        // Initialize list of difficulties
        List<PuzzlePackDifficulty> difficultyList = new ArrayList<>();

        // A difficulty needs at least 5% of the puzzles (and at least one) to classify the puzzle pack under it
        int minCount = Math.max(eloList.size() / 20, 1);

        // More than half of the puzzles must have an unknown elo to classify the pack as unknown
        int limitToBeClassifiedAsUnknown = Math.max(1, eloList.size() % 2 == 0 ? eloList.size() / 2 + 1 : (eloList.size() + 1) / 2);
        // above: Math.max(1, ...): in case eloList size is 0, else limitToBeClassifiedAsUnknown would be also 0

        if (elements.get(PuzzlePackDifficulty.UNKNOWN) >= limitToBeClassifiedAsUnknown) {
            // Worked limits: with 10 ratings the limit is 10/2+1 = 6, and with 9 it is 5. Reaching
            // it ends the method before any band is checked.
            return Collections.singletonList(PuzzlePackDifficulty.UNKNOWN);
        }
        // Add difficulties based on counts
        addIfCountAtLeast(elements, difficultyList, minCount, PuzzlePackDifficulty.VERY_EASY);
        // The checks run from easiest to hardest, so difficultyList is in ascending order.
        // minCount is 2 for 40 ratings (40/20) and 1 for 39 or fewer, so a single puzzle can
        // qualify a band.
        addIfCountAtLeast(elements, difficultyList, minCount, PuzzlePackDifficulty.EASY);
        addIfCountAtLeast(elements, difficultyList, minCount, PuzzlePackDifficulty.MEDIUM);
        addIfCountAtLeast(elements, difficultyList, minCount, PuzzlePackDifficulty.HARD);
        addIfCountAtLeast(elements, difficultyList, minCount, PuzzlePackDifficulty.VERY_HARD);

        // Final adjustments based on difficulty list size
        if (difficultyList.size() == 1) {
            // The singletonList results cannot be modified, while the two-band results are
            // ArrayLists, so callers should not rely on changing the returned list.
            return Collections.singletonList(difficultyList.get(0));
        } else if (difficultyList.size() == 2) {
            // With two bands, the one with more puzzles comes first and a tie keeps the easier one
            // first. For example, EASY 3 and HARD 7 give [HARD, EASY].
            PuzzlePackDifficulty difficulty1 = difficultyList.get(0);
            PuzzlePackDifficulty difficulty2 = difficultyList.get(1);
            if (elements.get(difficulty1) < elements.get(difficulty2)) {
                ArrayList<PuzzlePackDifficulty> reversedList = new ArrayList<>();
                reversedList.add(difficulty2);
                reversedList.add(difficulty1);
                return reversedList;
            } else {
                return difficultyList;
            }
        } else if (difficultyList.size() >= 3) {
            return Collections.singletonList(PuzzlePackDifficulty.MIXED);
        } else {
            // For an empty list every count is 0 and both thresholds are 1, so no band qualifies
            // and UNKNOWN is returned here.
            return Collections.singletonList(PuzzlePackDifficulty.UNKNOWN);
        }
    }

}
