/*
 * Finds which generated move a game-body move token stands for, and returns that move's int
 * encoding. Each candidate move is tried two ways. The first reads standard short notation
 * backwards from its end: the target square, an optional capture marker, then a file, rank, piece
 * letter or full from square that narrows the choice. The second compares the token with the
 * move's own string rendering. Both first drop one trailing check or mate sign and rewrite
 * castling written with zeros to use the letter O. Piece letters come from the fixed letter
 * strings defined here.
 */
package com.brarato.musca.chess.puzzle.extended.parser.utils;

import com.brarato.musca.chess.puzzle.model.chess.BitboardUtils;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.model.chess.ChessPieceConstants;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.util.List;

public class PgnMoveUtils {
    public static final String BOGUS_KING_SIDE_CASTLING = "0-0";
    public static final String BOGUS_QUEEN_SIDE_CASTLING = "0-0-0";
    public static final String CAPTURE_MARKER = "X";
    public static final String PROMOTION_MARKER = "=";

    /**
     * Legal moves must be generated for the side to move before createListOfMoves is read. The
     * first move accepted by either matcher is returned, so an ambiguous token resolves to
     * whichever move the list holds first. When nothing matches it throws, quoting the token and
     * the board's FEN.
     */
    public static int parseMove(final ChessBoard board, final String moveToken) {
        // generates the legal moves in the board context
        board.generateOnlyLegalMovesBB(board.getToMove());
        // uses the generated moves to find the particular move, having in mind the PGN move token
        for (final Integer move : board.createListOfMoves()) {
            if (areMovesIdenticalPgnStandard(move, moveToken) || areMovesIdenticalLongAlgebraicNotation(move, moveToken)) {
                return move;
            }
        }
        throw new IllegalStateException(String.format("Could not identify move %s in fen %s", moveToken, board.getFenString()));
    }

    /**
     * Runs the same test over a caller-supplied list but only reports whether some move matched;
     * an empty list gives false.
     */
    public static boolean parseMove(final List<Integer>legalMoves, final String moveToken) {
        // uses the generated moves to find the particular move, having in mind the PGN move token
        for (final Integer move : legalMoves) {
            if (areMovesIdenticalPgnStandard(move, moveToken) || areMovesIdenticalLongAlgebraicNotation(move, moveToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First character of the from-square name, which is the file letter.
     */
    private static String fromFileLetter(final int move) {
        return BitboardUtils.getSquareName(Move.getFrom(move)).substring(0, 1);
    }

    /**
     * Compares case-insensitively, so a token that differs from the move's castle-formatted string
     * only in letter case still matches.
     */
    public static boolean areMovesIdenticalLongAlgebraicNotation(final int move, final String gameBodyPgnLit) {
        String pgnDesiredMove = gameBodyPgnLit;
        if (hasCheckSuffix(pgnDesiredMove)) {
            pgnDesiredMove = stripCheckSuffix(pgnDesiredMove);
        }
        // The castling test looks at the raw token. The queen-side pattern is replaced first,
        // because replacing "0-0" first would turn "0-0-0" into "O-O-0".
        if (isCastleMoveNew(gameBodyPgnLit) || isBogusCastleMove(gameBodyPgnLit)) {
            pgnDesiredMove = pgnDesiredMove.replace(BOGUS_QUEEN_SIDE_CASTLING, "O-O-O");
            pgnDesiredMove = pgnDesiredMove.replace(BOGUS_KING_SIDE_CASTLING, "O-O");
        }
        return StringUtilities.equalsIgnoreCase(Move.formatCastleMove(Move.moveAsPgnString(move)), pgnDesiredMove);
    }

    /**
     * Returns false as soon as one field of the token disagrees with the move.
     */
    public static boolean areMovesIdenticalPgnStandard(final int move, final String bodyGamePgnLit) {
        String trueGameBodyPgnLit = bodyGamePgnLit;
        if (hasCheckSuffix(trueGameBodyPgnLit)) {
            trueGameBodyPgnLit = stripCheckSuffix(trueGameBodyPgnLit);
        }
        // The length is taken after stripping, so every offset below counts back from the last
        // real character.
        final int pgnLength = trueGameBodyPgnLit.length();

        if (isCastleMoveNew(bodyGamePgnLit) || isBogusCastleMove(bodyGamePgnLit)) {
            String newBody = trueGameBodyPgnLit.replace(BOGUS_QUEEN_SIDE_CASTLING, "O-O-O");
            newBody = newBody.replace(BOGUS_KING_SIDE_CASTLING, "O-O");
            // This comparison is case-sensitive, unlike the one in the long algebraic matcher.
            return StringUtilities.equals(formatCastleNew(Move.moveAsPgnString(move)), newBody);
        }

        // A promotion token ends with the target square, "=", and the piece letter; for example
        // "exd8=Q" has length 6.
        if (trueGameBodyPgnLit.contains("=")) {
            // the only possibility left is that is a promotion
            if (Move.getPromotionPiece(move) == ChessPieceConstants.EMPTY) {
                return false;
            }
            // The last character must be the initial of the move's promotion piece.
            if (!StringUtilities.equals(trueGameBodyPgnLit.substring(trueGameBodyPgnLit.length() - 1), getPgnPieceInitial(Move.getPromotionPieceIndex(move)))) {
                return false;
            }
            // The two characters before "=Q" must be the target square, e.g. "d8".
            if (!StringUtilities.equals(trueGameBodyPgnLit.substring(pgnLength - 4, pgnLength - 2), BitboardUtils.getSquareName(Move.getTo(move)))) {
                return false;
            }
            // A token such as "d8=Q" has length 4 and carries nothing before the target square.
            if (pgnLength - 4 == 0) {
                return Move.getPieceIndex(move) == 1 && Move.isPromotionMove(move);
            }
            String typeOfPieceOrPawn;
            int modifiedPgnLength = pgnLength;
            // this might be a capture or not
            String captureMarker = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 5));
            // In "exd8=Q" the character at length-5 is 'x', so 'e' becomes the hint. The length is
            // cut by one so the checks below read the token like "ed8=Q". The marker is matched
            // ignoring case.
            if (StringUtilities.equalsIgnoreCase(CAPTURE_MARKER, captureMarker)) {
                // it is a capture of some sort
                typeOfPieceOrPawn = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 6));
                modifiedPgnLength--;
            } else {
                typeOfPieceOrPawn = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 5));
            }

            // One character sits before the target: either "P" or the pawn's from file.
            if (modifiedPgnLength == 5) {
                // one letter check
                if (Character.isUpperCase(typeOfPieceOrPawn.charAt(0)) && Character.isLetter(typeOfPieceOrPawn.charAt(0)) && StringUtilities.contains(getPieceInitialForPawn(), typeOfPieceOrPawn)) {
                    return Move.getPieceIndex(move) == 1;
                } else if ("abcdefgh".contains(typeOfPieceOrPawn)) {
                    return Move.getPieceIndex(move) == 1 && StringUtilities.equals(typeOfPieceOrPawn, fromFileLetter(move));
                } else {
                    return false;
                }
            } else if (modifiedPgnLength == 6) {
                // Two characters: "P" plus a file, as in "Ped8=Q", or a full from square, as in
                // "e7d8=Q".
                final String typeOfPiece = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 6));
                // pawn initial followed by the from file
                if (Character.isUpperCase(typeOfPiece.charAt(0)) && Character.isLetter(typeOfPiece.charAt(0)) && StringUtilities.contains(getPieceInitialForPawn(), typeOfPiece)) {
                    return Move.getPieceIndex(move) == 1 && StringUtilities.equals(typeOfPieceOrPawn, fromFileLetter(move));
                }
                // otherwise the full from square is given
                return Move.getPieceIndex(move) == 1 && StringUtilities.equals(typeOfPiece + typeOfPieceOrPawn, BitboardUtils.getSquareName(Move.getFrom(move)));
            }
            // Only three characters are accepted here: "P" plus a full from square, as in
            // "Pe7d8=Q" (or "Pe7xd8=Q", which the cut length reads the same way). Any longer token
            // fails the length test below.
            final String pawnInitial = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 7));
            final String fromFile = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 6));
            final boolean wasPawn = Character.isUpperCase(pawnInitial.charAt(0)) && Character.isLetter(pawnInitial.charAt(0)) && StringUtilities.contains(getPieceInitialForPawn(), pawnInitial);
            return modifiedPgnLength == 7 && wasPawn && Move.getPieceIndex(move) == 1
                    && StringUtilities.equals(fromFile + typeOfPieceOrPawn, BitboardUtils.getSquareName(Move.getFrom(move)));
        } else {
            // normal move
            String typeOfPieceOrPawn;
            // The last two characters must name the target square, otherwise no field before them
            // is checked.
            final String movedToSquare = trueGameBodyPgnLit.substring(pgnLength - 2);
            if (!StringUtilities.equals(movedToSquare, BitboardUtils.getSquareName(Move.getTo(move)))) {
                // no move wins this bet
                return false;
            }
            // only the target square is given
            if (pgnLength - 2 == 0) {
                // pawn is the only piece that can advance on this
                return Move.getPieceIndex(move) == 1 && !Move.isPromotionMove(move);
            }
            String toCompare;
            int modifiedPgnLength = pgnLength;
            // this might be a capture or not
            String captureMarker = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 3));
            // In "Nxf3" the character at length-3 is 'x', so 'N' is taken as the hint and the
            // length drops to 3.
            if (StringUtilities.equalsIgnoreCase(CAPTURE_MARKER, captureMarker)) {
                // it is a capture of some sort
                typeOfPieceOrPawn = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 4));
                modifiedPgnLength--;
            } else {
                typeOfPieceOrPawn = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 3));
            }
            // One character before the target: a piece letter as in "Nf3", "P", or a file as in
            // "exd5".
            if (modifiedPgnLength == 3) {
                // one letter check
                if (Character.isUpperCase(typeOfPieceOrPawn.charAt(0)) && Character.isLetter(typeOfPieceOrPawn.charAt(0))) {
                    // a piece initial
                    if (StringUtilities.contains(getAllPieceInitialsExceptForPawn(), typeOfPieceOrPawn)) {
                        // getPgnPieceInitial gives "" for a pawn, so a pawn never equals a piece
                        // letter.
                        toCompare = getPgnPieceInitial(Move.getPieceIndex(move));
                        return StringUtilities.equals(toCompare, typeOfPieceOrPawn);
                    } else if (StringUtilities.equals(getPieceInitialForPawn(), typeOfPieceOrPawn)) {
                        return Move.getPieceIndex(move) == 1;
                    }
                    return false;
                } else if ("abcdefgh".contains(typeOfPieceOrPawn)) {
                    return Move.getPieceIndex(move) == 1 && StringUtilities.equals(typeOfPieceOrPawn, fromFileLetter(move));
                } else {
                    return false;
                }
            } else if (modifiedPgnLength == 4) {
                // Two characters: a piece plus a file or rank ("Nbd7", "R1e2"), "P" plus a file,
                // or a full from square ("e2e4", where 'e' and '2' form "e2"). The king is left
                // out of the piece-letter case.
                toCompare = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 4));
                if (Character.isUpperCase(toCompare.charAt(0)) && Character.isLetter(toCompare.charAt(0))) {
                    // a piece initial followed by a from file or rank
                    if (StringUtilities.contains(getAllPieceInitialsExceptForPawnAndKing(), toCompare)) {
                        if ("abcdefgh".contains(typeOfPieceOrPawn)) {
                            return StringUtilities.equals(getPgnPieceInitial(Move.getPieceIndex(move)), toCompare) && StringUtilities.equals(typeOfPieceOrPawn, fromFileLetter(move));
                        }
                        // A rank hint is compared with the second character of the from-square
                        // name.
                        return StringUtilities.equals(getPgnPieceInitial(Move.getPieceIndex(move)), toCompare) && Character.isDigit(typeOfPieceOrPawn.charAt(0)) && StringUtilities.equals(typeOfPieceOrPawn, BitboardUtils.getSquareName(Move.getFrom(move)).substring(1, 2));
                    } else if (StringUtilities.contains(getPieceInitialForPawn(), toCompare)) {
                        return Move.getPieceIndex(move) == 1 && StringUtilities.equals(typeOfPieceOrPawn, fromFileLetter(move));
                    }
                    return false;
                } else if ("abcdefgh".contains(toCompare) && Character.isDigit(typeOfPieceOrPawn.charAt(0))) {
                    return Move.getPieceIndex(move) == 1 && StringUtilities.equals(toCompare + typeOfPieceOrPawn, BitboardUtils.getSquareName(Move.getFrom(move)));
                } else {
                    return false;
                }
            }
            // Three characters: a piece letter plus a full from square, as in "Ng1f3", or "Pe2e4".
            // Longer tokens are rejected.
            toCompare = String.valueOf(trueGameBodyPgnLit.charAt(modifiedPgnLength - 5));
            if (Character.isUpperCase(toCompare.charAt(0)) && Character.isLetter(toCompare.charAt(0))
                    && StringUtilities.contains(getAllPieceInitialsExceptForPawnAndKing(), toCompare)) {
                boolean samePiece = StringUtilities.equals(getPgnPieceInitial(Move.getPieceIndex(move)), toCompare);
                if (modifiedPgnLength == 5 && samePiece) {
                    // the full from square is given
                    return StringUtilities.equals(trueGameBodyPgnLit.substring(modifiedPgnLength - 4, modifiedPgnLength - 2), BitboardUtils.getSquareName(Move.getFrom(move)));
                }
                return false;
            } else if (modifiedPgnLength == 5 && Move.getPieceIndex(move) == 1) {
                // the full from square is given
                return StringUtilities.equals(trueGameBodyPgnLit.substring(modifiedPgnLength - 4, modifiedPgnLength - 2), BitboardUtils.getSquareName(Move.getFrom(move)));
            }
            return false;
        }
    }

    /**
     * Only one trailing character is recognised and removed.
     */
    private static boolean hasCheckSuffix(final String gameBodyPgnLit) {
        return gameBodyPgnLit.endsWith("+") || gameBodyPgnLit.endsWith("#");
    }

    /**
     * Callers only reach this after hasCheckSuffix is true, so the string has at least one
     * character.
     */
    private static String stripCheckSuffix(final String gameBodyPgnLit) {
        return gameBodyPgnLit.substring(0, gameBodyPgnLit.length() - 1);
    }

    /**
     * Maps the four king moves from e1 or e8 to g or c into "O-O" or "O-O-O", ignoring case. Any
     * other string is returned unchanged.
     */
    public static String formatCastleNew(final String bodyMove) {
        if (bodyMove.equalsIgnoreCase("ke1-g1") || bodyMove.equalsIgnoreCase("ke8-g8")) {
            return "O-O";
        } else if (bodyMove.equalsIgnoreCase("ke1-c1") || bodyMove.equalsIgnoreCase("ke8-c8")) {
            return "O-O-O";
        }
        return bodyMove;
    }

    /**
     * Returns the PGN piece initials, except for the pawn.
     *
     * @return A string containing the characters "KNBRQ".
     */
    public static String getAllPieceInitialsExceptForPawn() {
        return "KNBRQ";
    }

    /**
     * Used where a piece letter is followed by a file, rank or from square, so a king never takes
     * part in that disambiguation.
     */
    public static String getAllPieceInitialsExceptForPawnAndKing() {
        return "NBRQ";
    }

    /**
     * Returns the PGN piece initial for the given piece type.
     * An empty String is returned if the piece type is a pawn (as no letter is used to identify this piece type)
     *
     * @param pieceIndex piece type to check
     * @return the piece identifier used in PGN for normal pieces (King, Rook, Queen, Bishop, Knight) and
     * empty String in case of pawn.
     */
    public static String getPgnPieceInitial(final int pieceIndex) {
        // A piece index that matches none of the tests also yields "", the same as a pawn.
        if (ChessPieceConstants.isPawn(pieceIndex)) {
            return "";
        } else if (ChessPieceConstants.isKnight(pieceIndex)) {
            return "N";
        } else if (ChessPieceConstants.isKing(pieceIndex)) {
            return "K";
        } else if (ChessPieceConstants.isBishop(pieceIndex)) {
            return "B";
        } else if (ChessPieceConstants.isRook(pieceIndex)) {
            return "R";
        } else if (ChessPieceConstants.isQueen(pieceIndex)) {
            return "Q";
        }
        return "";
    }

    public static String getPieceInitialForPawn() {
        return "P";
    }

    /**
     * Checks for a "0-" prefix, ignoring case.
     */
    public static boolean isBogusCastleMove(final String move) {
        return StringUtilities.startsWithIgnoreCase(move, "0-");
    }

    public static boolean isCastleMoveNew(final String move) {
        return StringUtilities.startsWithIgnoreCase(move, "O-");
    }

    /**
     * True for tokens such as "12." or "12...Nf3"; null and empty tokens give false. A token
     * starting with a digit, such as "0-0", also gives true.
     */
    public static boolean isMoveIndicationInsideMoveToken(final String moveToken) {
        return moveToken != null && !moveToken.isEmpty() && (moveToken.contains(".") || Character.isDigit(moveToken.charAt(0)));
    }

    /**
     * This is the same string the long algebraic matcher compares against.
     */
    public static String longAlgebraicMove(final int move) {
        return Move.formatCastleMove(Move.moveAsPgnString(move));
    }

    /**
     * A PAWN gives "" or "P" depending on the flag. A null type matches no branch and throws.
     */
    public static String pieceInitial(final PieceType pieceType, final boolean omitIfPawn) {
        if (pieceType == PieceType.KING) {
            return "K";
        } else if (pieceType == PieceType.KNIGHT) {
            return "N";
        } else if (pieceType == PieceType.BISHOP) {
            return "B";
        } else if (pieceType == PieceType.ROOK) {
            return "R";
        } else if (pieceType == PieceType.QUEEN) {
            return "Q";
        } else if (pieceType == PieceType.PAWN) {
            return omitIfPawn ? "" : "P";
        } else {
            throw new IllegalStateException("Unknown piece type: " + pieceType);
        }
    }

    enum PieceType {
        KING,
        KNIGHT,
        BISHOP,
        ROOK,
        QUEEN,
        PAWN
    }
}
