/*
 * Encodes each piece as a small int whose low three bits give the type (1 pawn, 2 knight, 3 king,
 * 4 bishop, 5 rook, 6 queen) and whose bit 0x08 marks black, so every black code is its white code
 * plus 8. The type tests mask with 0x07 and ignore color, and the two letter helpers are built on
 * them.
 */
package com.brarato.musca.chess.puzzle.model.chess;

public class ChessPieceConstants {
    /**
     * 0 means no piece, whether in a square or in the captured or promotion field of a move; it
     * shares its value with PIECE_COLOR_WHITE.
     */
    public static final int EMPTY = 0x00;

    public static final int PIECE_COLOR_WHITE = 0x00;
    public static final int PIECE_COLOR_BLACK = 0x01;

    public static final int PIECE_PAWN_WHITE    = 0x01;
    public static final int PIECE_KNIGHT_WHITE  = 0x02;
    public static final int PIECE_KING_WHITE    = 0x03;
    public static final int PIECE_BISHOP_WHITE  = 0x04;
    public static final int PIECE_ROOK_WHITE    = 0x05;
    public static final int PIECE_QUEEN_WHITE   = 0x06;

    public static final int PIECE_PAWN_BLACK    = 0x09;
    public static final int PIECE_KNIGHT_BLACK  = 0x0a;
    public static final int PIECE_KING_BLACK    = 0x0b;
    public static final int PIECE_BISHOP_BLACK  = 0x0c;
    public static final int PIECE_ROOK_BLACK    = 0x0d;
    public static final int PIECE_QUEEN_BLACK   = 0x0e;

    /**
     * Returns uppercase letters for either color, e.g. 0x0a (black knight) gives N; pawns and
     * codes whose type bits are 0 or 7 give an empty string.
     */
    public static String getPgnPieceInitial(int pieceNotation) {
        if(isPawn(pieceNotation))
            return "";

        if(isKnight(pieceNotation))
            return "N";

        if(isKing(pieceNotation))
            return "K";

        if(isBishop(pieceNotation))
            return "B";

        if(isRook(pieceNotation))
            return "R";

        if(isQueen(pieceNotation))
            return "Q";

        return "";
    }

    /**
     * Uses the same order of tests as getPgnPieceInitial but returns lowercase letters for both
     * colors, and u for codes whose type bits are 0 or 7.
     */
    public static String getSimplePositionPieceInitial(int pieceNotation) {
        if(isPawn(pieceNotation))
            return "p";

        if(isKnight(pieceNotation))
            return "n";

        if(isKing(pieceNotation))
            return "k";

        if(isBishop(pieceNotation))
            return "b";

        if(isRook(pieceNotation))
            return "r";

        if(isQueen(pieceNotation))
            return "q";

        return "u";
    }

    public static boolean isBishop(int pieceNotation) {
        return (pieceNotation & 0x07) == 0x04;
    }
    /**
     * White codes must lie in 1..6, while any code of 9 or more counts as black; a color other
     * than 0 or 1 gives false.
     */
    public static boolean isExpectedColorPiece(int pieceNotation, int color) {
        if(color == PIECE_COLOR_WHITE) {
            return (pieceNotation > 0x00 && pieceNotation <= 0x06);
        }else if(color == PIECE_COLOR_BLACK) {
            return (pieceNotation >= 0x09);
        }
        return false;
    }

    public static boolean isKing(int pieceNotation) {
        return (pieceNotation & 0x07) == 0x03;
    }
    public static boolean isKnight(int pieceNotation) {
        return (pieceNotation & 0x07) == 0x02;
    }
    public static boolean isPawn(int pieceNotation) {
        return (pieceNotation & 0x07) == 0x01;
    }
    public static boolean isQueen(int pieceNotation) {
        return (pieceNotation & 0x07) == 0x06;
    }
    public static boolean isRook(int pieceNotation) {
        return (pieceNotation & 0x07) == 0x05;
    }
}
