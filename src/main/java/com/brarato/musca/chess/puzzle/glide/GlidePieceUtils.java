/*
 * Each getter passes the five ChessPuzzleApplication configurations of one piece and colour to
 * select, which picks one by set number. The class keeps no state of its own. select works by
 * argument position, so every getter must pass its configurations in S1 to S5 order.
 */
package com.brarato.musca.chess.puzzle.glide;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.utils.SquareResourceScreenConfig;

/**
 * Picks a piece's resource configuration for a chess set. Sets 1..4 select the S2..S5
 * configurations; any other value, such as 0 or -1, falls back to S1, as in
 * AbstractPuzzleActivityView.loadPieceBitmapsForSize.
 */
public class GlidePieceUtils {

    private static SquareResourceScreenConfig select(final int set,
                                                     final SquareResourceScreenConfig s1,
                                                     final SquareResourceScreenConfig s2,
                                                     final SquareResourceScreenConfig s3,
                                                     final SquareResourceScreenConfig s4,
                                                     final SquareResourceScreenConfig s5) {
        // Set n from 1 to 4 picks argument n + 1: set 1 gives s2 and set 4 gives s5; 5 and above,
        // like negative values, give s1.
        switch (set) {
            case 1:
                return s2;
            case 2:
                return s3;
            case 3:
                return s4;
            case 4:
                return s5;
            default:
                return s1;
        }
    }

    /**
     * getWhitePawn(2) returns WP_S3_CONFIG; getWhitePawn(0) returns WP_S1_CONFIG.
     */
    public static SquareResourceScreenConfig getWhitePawn(final int set) {
        return select(set, ChessPuzzleApplication.WP_S1_CONFIG, ChessPuzzleApplication.WP_S2_CONFIG,
                ChessPuzzleApplication.WP_S3_CONFIG, ChessPuzzleApplication.WP_S4_CONFIG, ChessPuzzleApplication.WP_S5_CONFIG);
    }

    /**
     * A set number picks the same S-number for both colours: set 3 selects WP_S4_CONFIG for white
     * and BP_S4_CONFIG here.
     */
    public static SquareResourceScreenConfig getBlackPawn(final int set) {
        return select(set, ChessPuzzleApplication.BP_S1_CONFIG, ChessPuzzleApplication.BP_S2_CONFIG,
                ChessPuzzleApplication.BP_S3_CONFIG, ChessPuzzleApplication.BP_S4_CONFIG, ChessPuzzleApplication.BP_S5_CONFIG);
    }

    public static SquareResourceScreenConfig getWhiteBishop(final int set) {
        return select(set, ChessPuzzleApplication.WB_S1_CONFIG, ChessPuzzleApplication.WB_S2_CONFIG,
                ChessPuzzleApplication.WB_S3_CONFIG, ChessPuzzleApplication.WB_S4_CONFIG, ChessPuzzleApplication.WB_S5_CONFIG);
    }

    public static SquareResourceScreenConfig getBlackBishop(final int set) {
        return select(set, ChessPuzzleApplication.BB_S1_CONFIG, ChessPuzzleApplication.BB_S2_CONFIG,
                ChessPuzzleApplication.BB_S3_CONFIG, ChessPuzzleApplication.BB_S4_CONFIG, ChessPuzzleApplication.BB_S5_CONFIG);
    }

    public static SquareResourceScreenConfig getWhiteKnight(final int set) {
        return select(set, ChessPuzzleApplication.WN_S1_CONFIG, ChessPuzzleApplication.WN_S2_CONFIG,
                ChessPuzzleApplication.WN_S3_CONFIG, ChessPuzzleApplication.WN_S4_CONFIG, ChessPuzzleApplication.WN_S5_CONFIG);
    }

    public static SquareResourceScreenConfig getBlackKnight(final int set) {
        return select(set, ChessPuzzleApplication.BN_S1_CONFIG, ChessPuzzleApplication.BN_S2_CONFIG,
                ChessPuzzleApplication.BN_S3_CONFIG, ChessPuzzleApplication.BN_S4_CONFIG, ChessPuzzleApplication.BN_S5_CONFIG);
    }

    /**
     * getWhiteKing(4) returns WK_S5_CONFIG, the highest set; getWhiteKing(5) falls back to
     * WK_S1_CONFIG.
     */
    public static SquareResourceScreenConfig getWhiteKing(final int set) {
        return select(set, ChessPuzzleApplication.WK_S1_CONFIG, ChessPuzzleApplication.WK_S2_CONFIG,
                ChessPuzzleApplication.WK_S3_CONFIG, ChessPuzzleApplication.WK_S4_CONFIG, ChessPuzzleApplication.WK_S5_CONFIG);
    }

    public static SquareResourceScreenConfig getBlackKing(final int set) {
        return select(set, ChessPuzzleApplication.BK_S1_CONFIG, ChessPuzzleApplication.BK_S2_CONFIG,
                ChessPuzzleApplication.BK_S3_CONFIG, ChessPuzzleApplication.BK_S4_CONFIG, ChessPuzzleApplication.BK_S5_CONFIG);
    }

    public static SquareResourceScreenConfig getWhiteRook(final int set) {
        return select(set, ChessPuzzleApplication.WR_S1_CONFIG, ChessPuzzleApplication.WR_S2_CONFIG,
                ChessPuzzleApplication.WR_S3_CONFIG, ChessPuzzleApplication.WR_S4_CONFIG, ChessPuzzleApplication.WR_S5_CONFIG);
    }

    public static SquareResourceScreenConfig getBlackRook(final int set) {
        return select(set, ChessPuzzleApplication.BR_S1_CONFIG, ChessPuzzleApplication.BR_S2_CONFIG,
                ChessPuzzleApplication.BR_S3_CONFIG, ChessPuzzleApplication.BR_S4_CONFIG, ChessPuzzleApplication.BR_S5_CONFIG);
    }

    public static SquareResourceScreenConfig getWhiteQueen(final int set) {
        return select(set, ChessPuzzleApplication.WQ_S1_CONFIG, ChessPuzzleApplication.WQ_S2_CONFIG,
                ChessPuzzleApplication.WQ_S3_CONFIG, ChessPuzzleApplication.WQ_S4_CONFIG, ChessPuzzleApplication.WQ_S5_CONFIG);
    }

    /**
     * getBlackQueen(1) returns BQ_S2_CONFIG, and getBlackQueen(-1) returns BQ_S1_CONFIG.
     */
    public static SquareResourceScreenConfig getBlackQueen(final int set) {
        return select(set, ChessPuzzleApplication.BQ_S1_CONFIG, ChessPuzzleApplication.BQ_S2_CONFIG,
                ChessPuzzleApplication.BQ_S3_CONFIG, ChessPuzzleApplication.BQ_S4_CONFIG, ChessPuzzleApplication.BQ_S5_CONFIG);
    }
}
