/*
 * Holds one engine search report for a position: the depth, an evaluation text, time and node
 * counts, and the suggested move sequence. `deepCopy` builds an instance with its own `moves`
 * array, and `equals`/`hashCode` compare every field, the array element by element.
 */
package com.brarato.musca.chess.puzzle.analyze;

import java.util.Arrays;

public class VariationEvent {

    public int depth; /* Search depth (ply) */
    public String evaluation; /* Position evaluation */
    public long timeMillis; /* The time the engine has been thinking */
    public long nodes; /* The number of nodes searched */
    public long nps; /* Nodes per second search rate */
    public String moves[]; /* Suggested move sequence */

    /**
     * Copies each scalar field and gives the copy a fresh array holding the same strings, so
     * changing `variationCopy.moves` never touches the source's array. A null `variation` fails
     * with a NullPointerException on the first field read.
     */
    public static VariationEvent deepCopy(final VariationEvent variation) {
        VariationEvent variationCopy = new VariationEvent();
        variationCopy.depth = variation.depth;
        variationCopy.evaluation = variation.evaluation;
        variationCopy.timeMillis = variation.timeMillis;
        variationCopy.nodes = variation.nodes;
        variationCopy.nps = variation.nps;
        if (variation.moves == null) {
            variationCopy.moves = null;
        } else {
            String[] moves = new String[variation.moves.length];
            System.arraycopy(variation.moves, 0, moves, 0, variation.moves.length);
            variationCopy.moves = moves;
        }
        return variationCopy;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        VariationEvent that = (VariationEvent) object;

        if (depth != that.depth) return false;
        if (timeMillis != that.timeMillis) return false;
        if (nodes != that.nodes) return false;
        if (nps != that.nps) return false;
        // Compares `evaluation` null-safely: two null texts count as equal.
        if (evaluation != null ? !evaluation.equals(that.evaluation) : that.evaluation != null) return false;
        // `Arrays.equals` compares contents and treats two null arrays as equal, matching the null
        // handling in `hashCode`.
        return Arrays.equals(moves, that.moves);
    }

    @Override
    public int hashCode() {
        int result = depth;
        result = 31 * result + (evaluation != null ? evaluation.hashCode() : 0);
        // Folds the 64-bit value into 32 bits by XORing its high and low halves; the same fold is
        // applied to `nodes` and `nps`.
        result = 31 * result + (int) (timeMillis ^ (timeMillis >>> 32));
        result = 31 * result + (int) (nodes ^ (nodes >>> 32));
        result = 31 * result + (int) (nps ^ (nps >>> 32));
        result = 31 * result + (moves != null ? Arrays.hashCode(moves) : 0);
        return result;
    }
}
