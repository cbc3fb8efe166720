/*
 * Holds the loaded pack metadata and a fallback list, and answers queries over them: the total
 * puzzle count, per-puzzle ratings keyed by pack file name, and lookup of a pack by file name.
 * Lookups match on the file name of each pack's resource path with directories stripped. They
 * search the main list before the fallback list and throw when neither list has a match. Counts
 * and ratings read only the main list, and both lists are kept exactly as passed in.
 */
package com.brarato.musca.chess.puzzle.viewmodel;

import com.brarato.musca.chess.puzzle.multipuzzlepack.FullMultiPackMetadata;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.MultiPackPuzzleRatingInfo;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stores state for MultiPuzzlePack after it loads.
 */
public class MultiPuzzlePackState {
    /**
     * Searched only by getPuzzlePackForName, and only after the main list yields no match.
     */
    private List<FullMultiPackMetadata> fallbackMetadata;
    private List<FullMultiPackMetadata> metadata;

    public MultiPuzzlePackState(List<FullMultiPackMetadata> metadata, List<FullMultiPackMetadata> fallbackMetadata) {
        this.metadata = metadata;
        this.fallbackMetadata = fallbackMetadata;
    }

    /**
     * Returns the first pack whose resource file name (directories stripped) equals fileName.
     * Returns null for an empty list or when nothing matches.
     */
    private FullMultiPackMetadata findPackByFileName(String fileName, List<FullMultiPackMetadata> packs) {
        FullMultiPackMetadata pack;
        Iterator<FullMultiPackMetadata> it = packs.iterator();
        while (true) {
            if (!it.hasNext()) {
                pack = null;
                break;
            }
            pack = it.next();
            // Compares only the last path element, so two packs in different directories with the
            // same file name cannot be told apart and the first one in the list wins.
            if (StringUtilities.equals(fileName, new File(pack.getPuzzlePackInfo().getResource().getFilePath()).getName())) {
                break;
            }
        }
        return pack;
    }

    public List<FullMultiPackMetadata> getMetadata() {
        return this.metadata;
    }

    /**
     * Flattens the ratings of every main-list pack into one sequence. Each rating is stored under
     * a key made of the pack's file name, a dash and its index within that pack, and a running
     * global index maps to that key. For pack a.pgn with two ratings followed by b.pgn with one,
     * the keys are a.pgn-0, a.pgn-1 and b.pgn-0 at indices 0, 1 and 2. The linked maps keep
     * insertion order, and a repeated file name overwrites earlier rating entries.
     */
    public MultiPackPuzzleRatingInfo getMultiPackPuzzleRatingInfo() {
        LinkedHashMap<String, Float> ratingsByKey = new LinkedHashMap<>();
        LinkedHashMap<Integer, String> keysByIndex = new LinkedHashMap<>();
        // Starts at -1 because it is incremented before each use, so the first rating gets index
        // 0.
        int i = -1;
        for (FullMultiPackMetadata pack : this.metadata) {
            ArrayList<Float> ratings = pack.getPuzzlePackInfo().getRatings();
            int size = ratings.size();
            String name = new File(pack.getPuzzlePackInfo().getResource().getFilePath()).getName();
            for (int localIndex = 0; localIndex < size; localIndex++) {
                i++;
                String key = name + '-' + localIndex;
                ratingsByKey.put(key, ratings.get(localIndex));
                keysByIndex.put(i, key);
            }
        }
        return new MultiPackPuzzleRatingInfo(ratingsByKey, keysByIndex);
    }

    /**
     * Sums getCount over the main list only; fallback packs are not counted.
     */
    public int getPuzzleCount() {
        int count = 0;
        for (FullMultiPackMetadata pack : this.metadata) {
            count += pack.getPuzzlePackInfo().getCount();
        }
        return count;
    }

    /**
     * Never returns null. A name found in neither list raises IllegalStateException, so callers
     * should pass only names of loaded packs.
     */
    public FullMultiPackMetadata getPuzzlePackForName(String fileName) {
        FullMultiPackMetadata pack = findPackByFileName(fileName, this.metadata);
        if (pack != null) {
            return pack;
        }
        FullMultiPackMetadata fallbackPack = findPackByFileName(fileName, this.fallbackMetadata);
        if (fallbackPack != null) {
            return fallbackPack;
        }
        throw new IllegalStateException("Could not find puzzle pack");
    }
}
