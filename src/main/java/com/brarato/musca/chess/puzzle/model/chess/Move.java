/*
 * Packs a move, along with some state from before it, into one int, and reads it back with shifts
 * and masks over ChessPieceConstants codes. setAll builds the value, and the getters and
 * predicates extract fields. The three string methods render it as dashed PGN-like text, short
 * algebraic text or UCI, all through BitboardUtils.getSquareName. Piece fields hold full codes
 * including their color bit, while the Index getters and isCapture keep only the three type bits.
 */
package com.brarato.musca.chess.puzzle.model.chess;

/**
 * A move is packed into one int: bits 0-5 from, 6-11 to, 12 color, 13-16 piece, 17-20 captured,
 * 21-24 promotion, 25 en passant, 26 castling rights, 28 en passant column, the last two as they
 * were before the move.
 */
public class Move {
    /**
     * Only the sign bit is set. setAll reaches bit 31 only if enPassantColumn is 8 or more.
     */
    public static final int ILLEGAL_MOVE = 0x80000000;

    /**
     * These strings use a lowercase king prefix with dashed squares. formatCastleMove compares
     * against them ignoring case, so moveAsPgnString output such as Ke1-g1 matches.
     */
    public static final String KING_SIDE_CASTLE_WHITE = "ke1-g1";
    public static final String QUEEN_SIDE_CASTLE_WHITE = "ke1-c1";

    public static final String KING_SIDE_CASTLE_BLACK = "ke8-g8";
    public static final String QUEEN_SIDE_CASTLE_BLACK = "ke8-c8";

    public static final String KING_SIDE_CASTLE_PGN_NOTATION = "O-O";
    public static final String QUEEN_SIDE_CASTLE_PGN_NOTATION = "O-O-O";

    /**
     * Zeroes bits 21-24; setPromotionPiece ORs into the same bits and so needs them cleared first.
     */
    public static int clearPromotionPiece(int move) {
        return move & (~(0x0f << 21));
    }

    public static String formatCastleMove(String uciNotation) {
        String notation = uciNotation;
        if(notation.equalsIgnoreCase(KING_SIDE_CASTLE_WHITE) || notation.equalsIgnoreCase(KING_SIDE_CASTLE_BLACK)) {
            notation = KING_SIDE_CASTLE_PGN_NOTATION;
        }else

        if(notation.equalsIgnoreCase(QUEEN_SIDE_CASTLE_WHITE) || notation.equalsIgnoreCase(QUEEN_SIDE_CASTLE_BLACK)) {
            notation = QUEEN_SIDE_CASTLE_PGN_NOTATION;
        }

        return notation;
    }

    public static int getCapturedPiece(int move) {
        return (move >> 17) & 0x0f;
    }

    /**
     * Drops bit 20, the color bit of the captured code, leaving only its type 0..6.
     */
    public static int getCapturedPieceIndex(int move) {
        return (move >> 17) & 0x07;
    }

    public static int getColor(int move) {
        return (move >> 12) & 0x01;
    }

    public static int getEnPassantFlag(int move) {
        return (move >> 25) & 0x01;
    }

    public static int getFrom(int move) {
        return move & 0x3f;
    }

    public static int getPiece(int move) {
        // Bits 13-16 hold the full code, so bit 16 is the piece's own color bit, separate from the
        // color field at bit 12.
        return (move >> 13) & 0x0f;
    }

    public static int getPieceIndex(int move) {
        return (move >> 13) & 0x07;
    }

    public static int getPromotionPiece(int move) {
        return (move >> 21) & 0x0f;
    }

    public static int getPromotionPieceIndex(int move) {
        return (move >> 21) & 0x07;
    }

    public static int getTo(int move) {
        return (move >> 6) & 0x3f;
    }

    public static boolean isCapture(int move) {
        // Only the type bits are tested, so the color of the captured piece does not affect the
        // result.
        return ((move >> 17) & 0x07) != 0;
    }

    public static boolean isCaptureOrPromotion(int move) {
        return (((move >> 17) & 0x07) != 0) || (((move >> 21) & 0x0f) != 0);
    }

    /**
     * A king moving two squares, e.g. e1 (4) to g1 (6) or e1 to c1 (2), gives a distance of 2;
     * one-square king moves give 1, 7, 8 or 9.
     */
    public static boolean isCastleMove(int move) {
        int pieceId = getPiece(move);
        int distance = Math.abs(Move.getFrom(move) - Move.getTo(move));
        return (ChessPieceConstants.isKing(pieceId) && distance == 2);
    }
    public static boolean isPromotionMove(int move) {
        return ((move >> 21) & 0x0f) != 0;
    }

    /**
     * Trace: a white knight from g1 (6) to f3 (21) gives N, g1, - and f3, so Ng1-f3; a capture
     * puts x in place of the dash.
     */
    public static String moveAsPgnString(int move) {
        if(move == ILLEGAL_MOVE) {
            return "...";
        }
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(ChessPieceConstants.getPgnPieceInitial(getPiece(move)));

        strBuilder.append(BitboardUtils.getSquareName(getFrom(move)));

        if(getCapturedPiece(move) != 0) {
            strBuilder.append('x');
        }else {
            strBuilder.append('-');
        }

        strBuilder.append(BitboardUtils.getSquareName(getTo(move)));

        int promotion = getPromotionPiece(move);
        if(promotion != 0) {
            strBuilder.append('=');
            strBuilder.append(ChessPieceConstants.getPgnPieceInitial(promotion));
        }

        return strBuilder.toString();
    }

    public static String moveAsSimplifiedString(int move) {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(ChessPieceConstants.getPgnPieceInitial(getPiece(move)));

        if(getCapturedPiece(move) != 0) {
            // Pawns have no letter, so a pawn capture is prefixed by its source file, e.g. e4
            // taking d5 gives exd5.
            if(ChessPieceConstants.getPgnPieceInitial(getPiece(move)).isEmpty()) {
                strBuilder.append(BitboardUtils.getSquareName(getFrom(move)).substring(0,1));
            }
            strBuilder.append('x');
        }

        strBuilder.append(BitboardUtils.getSquareName(getTo(move)));

        int promotion = getPromotionPiece(move);
        if(promotion != ChessPieceConstants.EMPTY) {
            strBuilder.append('=');
            strBuilder.append(ChessPieceConstants.getPgnPieceInitial(promotion));
        }

        return strBuilder.toString();
    }

    public static String moveAsUCIString(int move) {
        StringBuilder strBuilder = new StringBuilder(6);
        strBuilder.append(BitboardUtils.getSquareName(getFrom(move)));
        strBuilder.append(BitboardUtils.getSquareName(getTo(move)));

        int promotion = getPromotionPiece(move);
        if(promotion != ChessPieceConstants.EMPTY) {
            // The promotion letter is lowercase for both colors, e.g. e7e8q.
            strBuilder.append(ChessPieceConstants.getSimplePositionPieceInitial(promotion));
        }

        return strBuilder.toString();
    }

    /**
     * Arguments are ORed in without masking, so each must fit its field: 6 bits per square, 1 for
     * color, 4 per piece code, 1 for the flag, 2 for castling rights (0..3) and 4 for the column
     * at bits 28-31.
     */
    public static int setAll(int from, int to, int color, int piece, int capturedPiece, int promotionPiece, int enPassantFlag, int castlingRights, int enPassantColumn) {
        return from | (to << 0x06) | (color << 0x0c) | (piece << 0x0d) | (capturedPiece << 0x11) | (promotionPiece << 0x15) |
                (enPassantFlag << 0x19) | (castlingRights << 0x1a) | (enPassantColumn << 0x1c);
    }

    public static int setPromotionPiece(int move, int promotion) {
        return move | (promotion << 21);
    }
}
