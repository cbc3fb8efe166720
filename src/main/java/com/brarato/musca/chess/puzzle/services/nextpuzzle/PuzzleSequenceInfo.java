/*
 * Immutable value that carries a sequence file path together with the pack-and-line pair of a
 * played puzzle. The only derived value is the global id, which joins the pack name and the line.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle;

/**
 * Names a played puzzle for the play sequence file. The global id has the "<pack>-<line>" form
 * that MultiPuzzlePackState keys puzzles by, so BestNextPuzzleStrategy can skip played ones.
 */
public class PuzzleSequenceInfo {
    private final String puzzleSequenceFile;
    private final String puzzlePackName;
    private final int puzzleIndex;

    /**
     * @param puzzleSequenceFile the absolute path of the sequence file, as given by
     *                           MultiPuzzlePacksPuzzlePlaySequenceService.getPuzzleSequencePath
     * @param puzzlePackName     the pack's folder name
     * @param puzzleIndex        the puzzle's line in the pack's .fcp file, from 0
     */
    public PuzzleSequenceInfo(String puzzleSequenceFile, String puzzlePackName, int puzzleIndex) {
        this.puzzleSequenceFile = puzzleSequenceFile;
        this.puzzlePackName = puzzlePackName;
        this.puzzleIndex = puzzleIndex;
    }

    public String getPuzzleSequenceFile() {
        return puzzleSequenceFile;
    }

    /**
     * For example pack "Default" and line 12 give "Default-12".
     */
    public String getGlobalPuzzleId() {
        return puzzlePackName + '-' + puzzleIndex;
    }
}
