/*
 * Reads engine "info" lines into `VariationEvent` objects and renders a line of coordinate moves
 * such as "e2e4" or "e7e8q" as notation text. Both conversion methods build a `ChessBoard` from
 * the FEN and replay the line. For each move they generate the legal moves, find the generated
 * move with the same squares (and promotion letter for five-character moves), write it out, then
 * play it. A check found before a move is credited to the move before it, and the last move is
 * tested separately for mate or check. `parseVariation` walks whitespace tokens with a small state
 * machine keyed on UCI field names.
 */
package com.brarato.musca.chess.puzzle.analyze;

import com.brarato.musca.chess.puzzle.model.chess.BitboardUtils;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.model.chess.ChessPieceConstants;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class VariationUtils {

    /**
     * Keywords of a UCI "info" line that `isVariationLine` and `parseVariation` look for.
     */
    public static final String INFO = "info";
    public static final String DEPTH = "depth";
    public static final String SCORE = "score";
    public static final String NODES = "nodes";
    public static final String NPS = "nps";
    public static final String TIME = "time";
    public static final String PV = "pv";
    public static final String LOWERBOUND = "lowerbound";
    public static final String UPPERBOUND = "upperbound";

    public static final char NEW_LINE = '\n';
    public static final String SPACER = " ";

    public static final String DEPTH_OUTPUT = "Depth ";

    public static final String CHECK_MARKER = "+";
    public static final String MATE_MARKER = "#";
    public static final char CAPTURE_CHAR = 'x';

    /**
     * Converts variation moves to long algebraic notation.
     *
     * @param fen a FEN string of position
     * @return string of variation moves written in long algebraic notation
     */
    public static String convertMainLineAsLongAlgebraicNotation(final String fen, final String[] stringMoves) {
        /* Initialize */
        ChessBoard chessboard = new ChessBoard(fen);

        boolean inCheck;

        int[] movesArray;
        int generatedMovesCount;
        int moveFrom;
        int moveTo;

        // Sized for the whole input, but `joinMoves` reads only the entries filled before a stop.
        String[] mainLine = new String[stringMoves.length];
        String stringMove;

        int i;
        int j;

        int move;
        boolean longAlgebraicMove;
        String promotionPiece;

        for (i = 0; i < stringMoves.length; i++) {
            /* Parse move */
            stringMove = stringMoves[i];
            moveFrom = BitboardUtils.getSquareNumberSource(stringMove);
            moveTo = BitboardUtils.getSquareNumberDestination(stringMove);
            longAlgebraicMove = isLongAlgebraicMove(stringMove);
            // A five-character move carries its promotion letter last; for "e7e8q" this yields
            // "q".
            promotionPiece = longAlgebraicMove ? stringMove.substring(4) : "";

            Integer pgnMove;

            /* Create move list for the side to move */
            inCheck = chessboard.generateOnlyLegalMovesBB(chessboard.getToMove()); /* Identify checking moves */
            generatedMovesCount = chessboard.getMoveCount();
            movesArray = chessboard.getMoveArray();

            /* Find the matching move to the variation */
            pgnMove = null;
            // Generated moves are read from index 1 through the count inclusive.
            for (j = 1; j <= generatedMovesCount; j++) {
                move = movesArray[j];
                /* Dismiss the promotion piece while things are not equal */
                if (!longAlgebraicMove) {
                    // Four-character moves match on source and destination only, and the first
                    // such generated move is taken.
                    if (Move.getFrom(move) == moveFrom && Move.getTo(move) == moveTo) {
                        pgnMove = move;
                        break;
                    }
                    continue;
                }

                if (Move.getFrom(move) == moveFrom && Move.getTo(move) == moveTo
                        && ChessPieceConstants.getPgnPieceInitial(Move.getPromotionPieceIndex(move)).equalsIgnoreCase(promotionPiece)) {
                    pgnMove = move;
                    break;
                }
            }

            if (pgnMove != null) {
                mainLine[i] = Move.formatCastleMove(Move.moveAsPgnString(pgnMove)); /* Add move string to list */
                chessboard.makeMove0x88(pgnMove); /* Play main line move */
                // The `i > 0` guard skips a check that already existed in the FEN position, since
                // no move of this line gave it.
                if (inCheck && i > 0) { /* If checking move, annotate */
                    mainLine[i - 1] += CHECK_MARKER;
                }
            } else {
                // When a move matches no legal move, the previous move still gets its check
                // marker, and only moves `0` to `i - 1` are returned. For three moves where the
                // third is not legal, two moves are joined.
                if (inCheck && i > 0) {
                    mainLine[i - 1] += CHECK_MARKER;
                }

                return joinMoves(mainLine, i); /* Stop parsing PV, end here */
            }

            /* Annotate mate, or check on the last move */
            if (i == stringMoves.length - 1 && chessboard.generateOnlyLegalMovesBB(chessboard.getToMove())) {
                mainLine[i] += chessboard.getMoveCount() == 0 ? MATE_MARKER : CHECK_MARKER;
            }
        }

        return joinMoves(mainLine, stringMoves.length);
    }

    /**
     * Converts variation moves to short algebraic notation.
     *
     * @param fen a FEN string of position
     * @return string of variation moves written in short algebraic notation
     */
    public static String convertMainLineAsShortAlgebraicNotation(final String fen, final String[] stringMoves) {
        /* Initialize */
        ChessBoard chessboard = new ChessBoard(fen);

        boolean inCheck;

        int[] movesArray;
        int generatedMovesCount;
        int moveFrom;
        int moveTo;

        String[] mainLine = new String[stringMoves.length];
        String stringMove;

        int i;
        int j;

        int move;
        boolean longAlgebraicMove;
        String promotionPiece;

        for (i = 0; i < stringMoves.length; i++) {
            /* Parse move */
            stringMove = stringMoves[i];
            moveFrom = BitboardUtils.getSquareNumberSource(stringMove);
            moveTo = BitboardUtils.getSquareNumberDestination(stringMove);
            longAlgebraicMove = isLongAlgebraicMove(stringMove);
            promotionPiece = longAlgebraicMove ? stringMove.substring(4) : "";

            Integer pgnMove;

            /* Create move list for the side to move */
            inCheck = chessboard.generateOnlyLegalMovesBB(chessboard.getToMove()); /* Identify checking moves */
            generatedMovesCount = chessboard.getMoveCount();
            movesArray = chessboard.getMoveArray();

            /* Find the matching move to the variation */
            pgnMove = null;
            for (j = 1; j <= generatedMovesCount; j++) {
                move = movesArray[j];
                /* Dismiss the promotion piece while things are not equal */
                if (!longAlgebraicMove) {
                    if (Move.getFrom(move) == moveFrom && Move.getTo(move) == moveTo) {
                        pgnMove = move;
                        break;
                    }
                    continue;
                }

                if (Move.getFrom(move) == moveFrom && Move.getTo(move) == moveTo
                        && ChessPieceConstants.getPgnPieceInitial(Move.getPromotionPieceIndex(move)).equalsIgnoreCase(promotionPiece)) {
                    pgnMove = move;
                    break;
                }
            }

            if (pgnMove != null) {
                // Called before `makeMove0x88`, so the move list it disambiguates against is the
                // one generated for the position the move is played from.
                mainLine[i] = getMoveShortNotation(movesArray, generatedMovesCount, pgnMove); /* Add move string to list */
                chessboard.makeMove0x88(pgnMove); /* Play main line move */
                if (inCheck && i > 0) { /* If checking move, annotate */
                    mainLine[i - 1] += CHECK_MARKER;
                }
            } else {
                if (inCheck && i > 0) {
                    mainLine[i - 1] += CHECK_MARKER;
                }

                return joinMoves(mainLine, i); /* Stop parsing PV, end here */
            }

            /* Annotate mate, or check on the last move */
            if (i == stringMoves.length - 1 && chessboard.generateOnlyLegalMovesBB(chessboard.getToMove())) {
                mainLine[i] += chessboard.getMoveCount() == 0 ? MATE_MARKER : CHECK_MARKER;
            }
        }

        return joinMoves(mainLine, stringMoves.length);
    }

    private static boolean isLongAlgebraicMove(final String stringMove) {
        // Only a length of exactly five is read as the promotion form; every other length is
        // matched on squares alone.
        return stringMove.length() == 5;
    }

    /**
     * Collects the generated moves with the same destination, moving piece and captured piece, and
     * for promotions also the same promotion piece. `pgnMove` comes from the same list, so a size
     * of one means no other piece can make a like move. For example, knights on b1 and f3 that can
     * both reach d2 give two entries, and the move goes to `disambiguateMove`.
     */
    public static String getMoveShortNotation(final int[] movesArray, final int movesFound, final int pgnMove) {
        int moveTo = Move.getTo(pgnMove);
        int capturedPieceIndex = Move.getCapturedPieceIndex(pgnMove);
        int pieceIndex = Move.getPieceIndex(pgnMove);
        boolean isPromotion = Move.isPromotionMove(pgnMove);
        int promotionIndex = Move.getPromotionPiece(pgnMove);

        int move;
        int i;

        List<Integer> similarMoves = new ArrayList<>();

        for (i = 1; i <= movesFound; i++) {
            move = movesArray[i];
            /* Dismiss the promotion piece while things are not equal */
            if (!isPromotion) {
                if (Move.getTo(move) == moveTo && Move.getPieceIndex(move) == pieceIndex && Move.getCapturedPieceIndex(move) == capturedPieceIndex) {
                    similarMoves.add(move);
                }
                continue;
            }

            if (Move.getTo(move) == moveTo && Move.getPieceIndex(move) == pieceIndex && Move.getCapturedPieceIndex(move) == capturedPieceIndex
                    && Move.getPromotionPiece(move) == promotionIndex) {
                similarMoves.add(move);
            }
        }

        if (similarMoves.size() == 1) {
            return formatPgnMove(pgnMove);
        }

        return disambiguateMove(similarMoves, pgnMove);
    }

    private static String formatPgnMove(final int pgnMove) {
        String pgnString = Move.moveAsPgnString(pgnMove);
        String castle = Move.formatCastleMove(pgnString);
        // Castling is returned as formatted once the text starts with "O-".
        if (castle != null && castle.startsWith("O-")) {
            return castle;
        }

        StringBuilder builder = new StringBuilder();

        /* Pawn captures are written with the source file */
        if (Move.isCapture(pgnMove) && Move.getPieceIndex(pgnMove) == 1) {
            // The source file letter replaces the piece initial: a capture from e4 onto d5 becomes
            // "exd5".
            builder.append(BitboardUtils.getSquareName(Move.getFrom(pgnMove)).substring(0, 1))
                    .append(CAPTURE_CHAR);
        } else {
            // Other moves get the piece initial, then 'x' when the captured piece value is
            // non-zero.
            builder.append(ChessPieceConstants.getPgnPieceInitial(Move.getPiece(pgnMove)));
            if (Move.getCapturedPiece(pgnMove) != 0) {
                builder.append(CAPTURE_CHAR);
            }
        }

        builder.append(BitboardUtils.getSquareName(Move.getTo(pgnMove)));
        int promotionIndex = Move.getPromotionPiece(pgnMove);
        // A non-zero promotion value adds a suffix such as "=Q", giving "e8=Q".
        if (promotionIndex != 0) {
            builder.append("=").append(ChessPieceConstants.getPgnPieceInitial(promotionIndex));
        }

        return builder.toString();
    }

    private static String disambiguateMove(final List<Integer> similarMoves, final int pgnMove) {
        // The cast makes this `remove(Object)`, which deletes the move by value; an int argument
        // would call `remove(int)` and delete by index. Only rival moves remain afterwards.
        similarMoves.remove((Integer) pgnMove);

        String squareName = BitboardUtils.getSquareName(Move.getFrom(pgnMove));
        String fileName = squareName.substring(0, 1);
        String rankName = squareName.substring(1);

        String comparingSquare;
        String comparingFile;
        String comparingRank;

        // Both flags start true and are cleared as soon as any rival leaves from the same file or
        // rank.
        boolean filesDontMatch = true;
        boolean ranksDontMatch = true;

        for (Integer move : similarMoves) {
            comparingSquare = BitboardUtils.getSquareName(Move.getFrom(move));
            comparingFile = comparingSquare.substring(0, 1);
            comparingRank = comparingSquare.substring(1);

            if (StringUtilities.equalsIgnoreCase(comparingFile, fileName)) filesDontMatch = false;
            if (StringUtilities.equalsIgnoreCase(comparingRank, rankName)) ranksDontMatch = false;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(ChessPieceConstants.getPgnPieceInitial(Move.getPiece(pgnMove)));

        // A file letter is preferred, then a rank digit, then the full source square. For rooks on
        // a1 and a5 both reaching a3, the files match but the ranks differ, so the move from a1
        // reads "R1a3".
        if (filesDontMatch) {
            builder.append(fileName);
        } else if (ranksDontMatch) {
            builder.append(rankName);
        } else {
            builder.append(squareName);
        }

        if (Move.getCapturedPiece(pgnMove) != 0) {
            builder.append(CAPTURE_CHAR);
        }
        builder.append(BitboardUtils.getSquareName(Move.getTo(pgnMove)));

        int promotionIndex = Move.getPromotionPiece(pgnMove);
        if (promotionIndex != 0) {
            builder.append("=").append(ChessPieceConstants.getPgnPieceInitial(promotionIndex));
        }
        return builder.toString();
    }

    private static String joinMoves(final String[] mainLine, final int movesFound) {
        // The capacity of six characters per move is only a size hint.
        StringBuilder builder = new StringBuilder(movesFound * 6);
        for (int j = 0; j < movesFound; j++) {
            builder.append(mainLine[j]);
            // Separators go only between moves, so there is no trailing space and a count of zero
            // gives "".
            if (j != movesFound - 1) builder.append(SPACER);
        }
        return builder.toString();
    }

    /**
     * Checks whether a line is an exact variation line.
     */
    public static boolean isVariationLine(final String line) {
        // The checks are substring tests, so a line qualifies if the words appear anywhere in it
        // after the leading "info". Lines carrying "lowerbound" or "upperbound" are rejected, so
        // only exact scores are kept.
        return line.startsWith(INFO) && line.contains(DEPTH)
                && line.contains(SCORE) && line.contains(PV)
                && !line.contains(LOWERBOUND) && !line.contains(UPPERBOUND);
    }

    /**
     * Parses a variation line.
     *
     * @param line a variation line
     * @return a variation object
     */
    public static VariationEvent parseVariation(final String line) {
        // Returns null for null, empty or non-variation lines rather than an empty event.
        if (line == null || line.isEmpty()) return null;
        if (!isVariationLine(line)) return null;

        String[] tokens = line.trim().split("\\s+");

        List<String> tempMovesList = new ArrayList<>(); /* Temporary moves list */
        List<String> tempEvaluationTokens = new ArrayList<>(); /* Temporary score tokens */

        VariationEvent event = new VariationEvent();

        // State 0 ignores value tokens, so unknown keywords and their values are skipped. States 1
        // to 5 take a single value and then reset to 0.
        int state = 0;
        for (String token : tokens) {
            /* Filter whitespaces */
            if (token == null || token.isEmpty()) continue;

            if (token.equalsIgnoreCase(DEPTH)) {
                state = 1;
            } else if (token.equalsIgnoreCase(SCORE)) {
                state = 2;
            } else if (token.equalsIgnoreCase(NODES)) {
                state = 3;
            } else if (token.equalsIgnoreCase(NPS)) {
                state = 4;
            } else if (token.equalsIgnoreCase(TIME)) {
                state = 5;
            } else if (token.equalsIgnoreCase(PV)) {
                state = 6;
            } else { /* Fill the fields with data from parts */
                if (state == 1) {
                    // A non-numeric value throws NumberFormatException out of this method, and the
                    // same holds for the `long` fields below.
                    event.depth = Integer.parseInt(token);
                } else if (state == 2) {
                    tempEvaluationTokens.add(token);
                    // The score collects a type and a value, as in "cp 35", before the state
                    // resets.
                    if (tempEvaluationTokens.size() != 2) continue; /* Continue until token pair is ready */
                } else if (state == 3) {
                    event.nodes = Long.parseLong(token);
                } else if (state == 4) {
                    event.nps = Long.parseLong(token);
                } else if (state == 5) {
                    event.timeMillis = Long.parseLong(token);
                } else if (state == 6) {
                    // The "pv" state never resets, so every following token is taken as a move
                    // until another keyword token appears. For "pv e2e4 e7e5" the moves are [e2e4,
                    // e7e5].
                    tempMovesList.add(token);
                    continue;
                } else {
                    continue;
                }
                state = 0;
            }
        }

        /* Parse the PV score tokens */
        if (tempEvaluationTokens.size() == 2) {
            String type = tempEvaluationTokens.get(0);
            if ("mate".equalsIgnoreCase(type)) {
                // A positive count gives "Mate in 3", and "-2" gives "Mated in 2". Zero gives
                // "Mate in 0".
                int nrMovesToMate = Integer.parseInt(tempEvaluationTokens.get(1));
                if (nrMovesToMate >= 0) {
                    event.evaluation = "Mate in " + nrMovesToMate;
                } else {
                    event.evaluation = "Mated in " + Math.abs(nrMovesToMate);
                }
            } else if ("cp".equalsIgnoreCase(type)) {
                // Centipawns are divided by 100 as a float: "cp 35" gives "0.35" and "cp -120"
                // gives "-1.2". Any other score type leaves `evaluation` null.
                event.evaluation = Float.toString(Long.parseLong(tempEvaluationTokens.get(1)) / 100f);
            }
        }

        // Without any "pv" tokens this is an empty array, not null.
        event.moves = tempMovesList.toArray(new String[tempMovesList.size()]); /* Parse PV moves into a string array */

        return event;
    }
}
