/*
 * Picks the next puzzle at random, preferring puzzles near the current rating. One pass over
 * global offsets marks every puzzle that is neither the previous one nor already played, then
 * marks which of those fall in the 250 and 500 rating bands. It draws uniformly from the narrowest
 * non-empty set, then the wider ones, and falls back to a blind random draw when nothing is left.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle.strategies;

import com.brarato.musca.chess.puzzle.services.nextpuzzle.MultiPackPuzzleRatingInfo;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.NextPuzzleInformation;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Random;

public class BestNextPuzzleStrategy {
    private Random random = new Random();

    public ImmutablePair<String, Integer> execute(final NextPuzzleInformation nextInformation) {
        final LinkedHashSet<String> puzzleSequenceHistory = nextInformation.puzzleSequenceHistory;
        final MultiPackPuzzleRatingInfo puzzleInfo = nextInformation.puzzleInfo;
        int previousPuzzleIndex = nextInformation.prevPuzzle;
        String previousPuzzlePackName = nextInformation.prevPuzzlePackName;
        final int totalPuzzleCount = nextInformation.totalPuzzleCount;
        // Bits are indexed by global offset; each set is a subset of the unrestricted one.
        BitSet puzzleIndexesWithin250RatingOfCrtPuzzle = new BitSet(totalPuzzleCount);
        BitSet puzzleIndexesWithin500RatingOfCrtPuzzle = new BitSet(totalPuzzleCount);
        BitSet puzzleIndexesWithUnrestrictedRating = new BitSet(totalPuzzleCount);
        float crtRating = nextInformation.crtRating;
        // Bands are half-open around the rating: at 1500 they are [1250, 1750) and [1000, 2000),
        // so 1750 lands only in the wider band.
        float lowPuzzleBorder250 = crtRating - 250;
        float highPuzzleBorder250 = crtRating + 250;
        float lowPuzzleBorder500 = crtRating - 500;
        float highPuzzleBorder500 = crtRating + 500;
        // Forms the same "<pack>-<index>" key used in the offset map, so the previous puzzle can
        // be matched.
        String previousPuzzleName = previousPuzzlePackName + '-' + previousPuzzleIndex;
        for (int i = 0; i < totalPuzzleCount; i++) {
            String idKey = puzzleInfo.puzzleGlobalOffsetToIdMap.get(i);
            boolean comingFromPreviousPuzzle = previousPuzzleName.equals(idKey);
            boolean previouslyPlayed = puzzleSequenceHistory.contains(idKey);
            if (!comingFromPreviousPuzzle && !previouslyPlayed) {
                puzzleIndexesWithUnrestrictedRating.set(i);
                Float rating = puzzleInfo.mapPuzzleIdRating.get(idKey);
                // A rating of exactly 0.0 counts as inside both bands; a puzzle with no rating
                // entry can only be chosen through the unrestricted set.
                if (rating != null && ((rating >= lowPuzzleBorder250 && rating < highPuzzleBorder250)
                        || rating.equals(0.0F))) {
                    puzzleIndexesWithin250RatingOfCrtPuzzle.set(i);
                }
                if (rating != null && ((rating >= lowPuzzleBorder500 && rating < highPuzzleBorder500)
                        || rating.equals(0.0F))) {
                    puzzleIndexesWithin500RatingOfCrtPuzzle.set(i);
                }
            }
        }
        int puzzlesWithin250RatingCount = puzzleIndexesWithin250RatingOfCrtPuzzle.cardinality();
        if (puzzlesWithin250RatingCount > 0) {
            // Picks a rank among the set bits and walks them in order: with bits {3, 7, 12} and
            // chosenIndex 1, ctr hits 1 at offset 7, which is returned.
            int chosenIndex = random.nextInt(puzzlesWithin250RatingCount);
            int ctr = -1;
            for (int i = puzzleIndexesWithin250RatingOfCrtPuzzle.nextSetBit(0);
                 i >= 0; i = puzzleIndexesWithin250RatingOfCrtPuzzle.nextSetBit(i + 1)) {
                ctr++;
                if (ctr == chosenIndex) {
                    return new ImmutablePair<>(puzzleInfo.puzzleGlobalOffsetToIdMap.get(i), i);
                }
            }
        }
        // Reached only when no candidate is within 250 rating points.
        int puzzlesWithin500RatingCount = puzzleIndexesWithin500RatingOfCrtPuzzle.cardinality();
        if (puzzlesWithin500RatingCount > 0) {
            int chosenIndex = random.nextInt(puzzlesWithin500RatingCount);
            int ctr = -1;
            for (int i = puzzleIndexesWithin500RatingOfCrtPuzzle.nextSetBit(0);
                 i >= 0; i = puzzleIndexesWithin500RatingOfCrtPuzzle.nextSetBit(i + 1)) {
                ctr++;
                if (ctr == chosenIndex) {
                    return new ImmutablePair<>(puzzleInfo.puzzleGlobalOffsetToIdMap.get(i), i);
                }
            }
        }
        // Any unplayed puzzle other than the previous one, whatever its rating.
        int unrestrictedPuzzlesCount = puzzleIndexesWithUnrestrictedRating.cardinality();
        if (unrestrictedPuzzlesCount > 0) {
            int chosenIndex = random.nextInt(unrestrictedPuzzlesCount);
            int ctr = -1;
            for (int i = puzzleIndexesWithUnrestrictedRating.nextSetBit(0);
                 i >= 0; i = puzzleIndexesWithUnrestrictedRating.nextSetBit(i + 1)) {
                ctr++;
                if (ctr == chosenIndex) {
                    return new ImmutablePair<>(puzzleInfo.puzzleGlobalOffsetToIdMap.get(i), i);
                }
            }
        }
        // Every puzzle is played or is the previous one. nextInt throws when totalPuzzleCount is
        // 0.
        int generations = 0;
        while (true) {
            generations++;
            int answerKey = random.nextInt(nextInformation.totalPuzzleCount);
            String answerIdKey = puzzleInfo.puzzleGlobalOffsetToIdMap.get(answerKey);
            boolean comingFromPreviousPuzzle = previousPuzzleName.equals(answerIdKey);
            // A draw may return an already played puzzle; the previous one is redrawn, but the
            // tenth draw is accepted regardless.
            if (!comingFromPreviousPuzzle || generations >= 10) {
                return new ImmutablePair<>(answerIdKey, answerKey);
            }
        }
    }

}
