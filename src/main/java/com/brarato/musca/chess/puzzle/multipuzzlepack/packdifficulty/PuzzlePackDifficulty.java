/*
 * Named difficulty bands, each tied to an Elo range. PuzzlePackDifficultyService treats the
 * minimum as inclusive and the maximum as exclusive. MIXED spans every concrete band and UNKNOWN
 * serves as a catch-all.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.packdifficulty;

import com.brarato.musca.chess.puzzle.utils.StringUtilities;

public enum PuzzlePackDifficulty {
    VERY_EASY(600, 1100),
    EASY(1100, 1600),
    MEDIUM(1600, 2100),
    HARD(2100, 2600),
    VERY_HARD(2600, 3000),
    MIXED(600, 3000),
    UNKNOWN(0, 10000);

    private final float minElo;
    private final float maxElo;

    PuzzlePackDifficulty(float minElo, float maxElo) {
        this.minElo = minElo;
        this.maxElo = maxElo;
    }

    public float getMaxElo() {return maxElo;}

    public float getMinElo() {return minElo;}

    /**
     * Underscores become spaces, and each word gets a title-case first letter and a lowercase
     * rest, so VERY_HARD becomes "Very Hard". The space appended after the last word is then
     * removed.
     */
    public String toEnglishString() {
        String[] words = StringUtilities.split(this.name().replace("_", " "), " ");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            sb.append(Character.toTitleCase(word.charAt(0))).append(word.substring(1).toLowerCase()).append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

}
