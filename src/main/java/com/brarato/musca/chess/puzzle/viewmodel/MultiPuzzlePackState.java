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
    private List<FullMultiPackMetadata> fallbackMetadata;
    private List<FullMultiPackMetadata> metadata;

    public MultiPuzzlePackState(List<FullMultiPackMetadata> list, List<FullMultiPackMetadata> list2) {
        this.metadata = list;
        this.fallbackMetadata = list2;
    }

    /**
     * Returns the first pack whose resource file name (directories stripped) equals str. Returns
     * null for an empty list or when nothing matches.
     */
    private FullMultiPackMetadata findPackByFileName(String str, List<FullMultiPackMetadata> list) {
        FullMultiPackMetadata fullMultiPackMetadata;
        Iterator<FullMultiPackMetadata> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                fullMultiPackMetadata = null;
                break;
            }
            fullMultiPackMetadata = it.next();
            if (StringUtilities.equals(str, new File(fullMultiPackMetadata.getPuzzlePackInfo().getResource().getFilePath()).getName())) {
                break;
            }
        }
        return fullMultiPackMetadata;
    }

    public List<FullMultiPackMetadata> getMetadata() {
        return this.metadata;
    }

    /**
     * Numbers every puzzle in this.metadata only, never the fallback list. The first map goes from
     * "fileName-localIndex" to rating; the second goes from a running global index to that key. i
     * starts at -1 so the first puzzle gets 0. Example: a.pgn with 2 ratings, then b.pgn with 1,
     * gives keys a.pgn-0, a.pgn-1, b.pgn-0 for indices 0, 1, 2. LinkedHashMap keeps that order.
     * Two packs with the same file name overwrite each other's rating keys.
     */
    public MultiPackPuzzleRatingInfo getMultiPackPuzzleRatingInfo() {
        LinkedHashMap<String, Float> linkedHashMap = new LinkedHashMap<>();
        LinkedHashMap<Integer, String> linkedHashMap2 = new LinkedHashMap<>();
        int i = -1;
        for (FullMultiPackMetadata fullMultiPackMetadata : this.metadata) {
            ArrayList<Float> ratings = fullMultiPackMetadata.getPuzzlePackInfo().getRatings();
            int size = ratings.size();
            String name = new File(fullMultiPackMetadata.getPuzzlePackInfo().getResource().getFilePath()).getName();
            for (int i2 = 0; i2 < size; i2++) {
                i++;
                String str = name + '-' + i2;
                linkedHashMap.put(str, ratings.get(i2));
                linkedHashMap2.put(i, str);
            }
        }
        return new MultiPackPuzzleRatingInfo(linkedHashMap, linkedHashMap2);
    }

    /**
     * Sums getCount() of the primary packs. This can differ from the number of ratings indexed
     * above.
     */
    public int getPuzzleCount() {
        int i = 0;
        for (FullMultiPackMetadata fullMultiPackMetadata : this.metadata) {
            i += fullMultiPackMetadata.getPuzzlePackInfo().getCount();
        }
        return i;
    }

    /**
     * The primary list wins over the fallback list. Instead of returning null, this throws
     * IllegalStateException when neither list has the name.
     */
    public FullMultiPackMetadata getPuzzlePackForName(String str) {
        FullMultiPackMetadata findPackByFileName = findPackByFileName(str, this.metadata);
        if (findPackByFileName != null) {
            return findPackByFileName;
        }
        FullMultiPackMetadata findPackByFileName2 = findPackByFileName(str, this.fallbackMetadata);
        if (findPackByFileName2 != null) {
            return findPackByFileName2;
        }
        throw new IllegalStateException("Could not find puzzle pack");
    }
}
