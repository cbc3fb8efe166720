/*
 * Turns a FEN string into a ChessBoard. The constructor only rejects null or empty input;
 * getActualBoardFromFen does the splitting and checking and throws IllegalArgumentException with
 * the same message for any malformed part. Piece placement becomes an 8x8 array of two-character
 * strings, a color prefix followed by the FEN letter, which parseRank fills one rank at a time.
 * Side to move, castling and en passant are reduced to the ints and string that ChessBoard's
 * constructor takes.
 */
package com.brarato.musca.chess.puzzle.model.chess;

import java.util.Arrays;

public class FenParser {
    public static final String FEN_NOTATION_PIECES_STRING = "PNKBRQpnkbrq";

    public static final String INCORRECT_FEN_STRING = "Incorrect FEN string";

    private String fen;

    public FenParser(String fen) {
        if(fen == null || fen.isEmpty()) {
            throw new IllegalArgumentException(INCORRECT_FEN_STRING);
        }

        this.fen = fen;
    }

    /**
     * Returns eight entries indexed by file a..h: '' for an empty square, otherwise w or b
     * followed by the FEN letter. For example, "r6K" gives br, then six empty squares, then wK.
     */
    private String [] parseRank(String fenRank) {
        String [] rank = new String[8];
        Arrays.fill(rank, "");
        int currentFile = 0;

        // eventually delete last '/' character
        if(fenRank.charAt(fenRank.length() - 1) == '/') {
            fenRank = fenRank.substring(0, fenRank.length() - 1);
        }
        int length = fenRank.length();
        for(int i = 0; i < length; i++) {
            // A rank holds eight squares; anything after them is rejected.
            if(currentFile >= 8) {
                throw new IllegalArgumentException(INCORRECT_FEN_STRING);
            }
            // A digit skips that many squares, which keep their '' fill.
            if(Character.isDigit(fenRank.charAt(i))) {
                currentFile += fenRank.charAt(i) - '0';
            }else if(Character.isLowerCase(fenRank.charAt(i))){
                int pieceIndex = FEN_NOTATION_PIECES_STRING.indexOf(fenRank.charAt(i));
                if(pieceIndex == -1) {
                    throw new IllegalArgumentException(INCORRECT_FEN_STRING);
                }

                rank[currentFile++] = "b" + FEN_NOTATION_PIECES_STRING.substring(pieceIndex,pieceIndex+1);
            }else {
                // Uppercase letters and every other non-digit character end up here, so characters
                // outside the alphabet, such as '-', throw.
                int pieceIndex = FEN_NOTATION_PIECES_STRING.indexOf(fenRank.charAt(i));
                if(pieceIndex == -1) {
                    throw new IllegalArgumentException(INCORRECT_FEN_STRING);
                }

                rank[currentFile++] = ("w" + FEN_NOTATION_PIECES_STRING.substring(pieceIndex,pieceIndex+1));
            }
        }

        return rank;
    }

    /**
     * Return a chess board from current fen string.
     */
    public ChessBoard getActualBoardFromFen() {
        // The text is split on single spaces, so exactly six fields are required; the halfmove and
        // fullmove fields are not read.
        String [] splittedFen = fen.split(" ");

        if(splittedFen.length != 6) {
            throw new IllegalArgumentException(INCORRECT_FEN_STRING);
        }

        String fenPieces = splittedFen[0];
        String [] ranks = fenPieces.split("/");
        if(ranks.length != 8) {
            throw new IllegalArgumentException(INCORRECT_FEN_STRING);
        }

        String [][] board = new String[8][8];

        for(int i = 0; i < ranks.length;i++) {
            // FEN lists rank 8 first, so the order is flipped: board[0] is rank 1 and board[7] is
            // rank 8, matching square numbers that grow from a1.
            board[7 - i] = parseRank(ranks[i]);
        }

        // Any value other than w or W, not only b, is taken as black.
        int sideToMoveColor = !splittedFen[1].equalsIgnoreCase("w") ? ChessPieceConstants.PIECE_COLOR_BLACK
                        : ChessPieceConstants.PIECE_COLOR_WHITE;

        String fenCastle = splittedFen[2];
        boolean whiteKingSide = fenCastle.contains("K");
        boolean whiteQueenSide = fenCastle.contains("Q");

        boolean blackKingside = fenCastle.contains("k");
        boolean blackQueenside = fenCastle.contains("q");

        // castle rights: 0 none, 1 king side, 2 queen side, 3 both sides
        int whiteCastlingRights = 0;
        // The result is 1 for K plus 2 for Q, e.g. KQ gives 3 and Q alone gives 2; black follows
        // the same rule with k and q.
        if(whiteKingSide) {
            if(whiteQueenSide) {
                whiteCastlingRights = 3;
            }else {
                whiteCastlingRights = 1;
            }
        }else {
            if(whiteQueenSide) {
                whiteCastlingRights = 2;
            }else {
                whiteCastlingRights = 0;
            }
        }

        int blackCastlingRights = 0;
        if(blackKingside) {
            if(blackQueenside) {
                blackCastlingRights = 3;
            }else {
                blackCastlingRights = 1;
            }
        }else {
            if(blackQueenside) {
                blackCastlingRights = 2;
            }else {
                blackCastlingRights = 0;
            }
        }

        // A '-' becomes i1, a square name whose file lies past h; any other text is passed through
        // unchecked.
        String enPassantTarget = !splittedFen[3].equalsIgnoreCase("-")? splittedFen[3] : "i1";

        return new ChessBoard(sideToMoveColor, enPassantTarget, whiteCastlingRights, blackCastlingRights, board);
    }
}
