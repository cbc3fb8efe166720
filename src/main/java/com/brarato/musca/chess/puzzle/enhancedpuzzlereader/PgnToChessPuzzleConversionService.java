/*
 * Turns a PGN puzzle game into a ChessPuzzleV2. When the principal variation has an odd number of
 * moves, the game is first rewritten to start one move earlier. convertToChessPuzzle looks for a
 * quiet move by the side not to move and takes the resulting position, with that side to move
 * again, as the new start. appendMoveText then finds the legal move that restores the old piece
 * placement and writes it before the original move text, and appendHeaders copies the headers with
 * the new FEN. The joined text is stored in newPgnGame and parsed again by
 * simpleConvertToChessPuzzle, and any failure is thrown as a runtime exception.
 */
package com.brarato.musca.chess.puzzle.enhancedpuzzlereader;

import com.brarato.musca.chess.puzzle.analyze.VariationUtils;
import com.brarato.musca.chess.puzzle.extended.facade.PgnFileUtils;
import com.brarato.musca.chess.puzzle.extended.model.PgnFile;
import com.brarato.musca.chess.puzzle.extended.model.PgnGame;
import com.brarato.musca.chess.puzzle.extended.parser.PgnVariationParsingStrategy;
import com.brarato.musca.chess.puzzle.extended.parser.utils.PgnHeaderUtils;
import com.brarato.musca.chess.puzzle.extended.tokens.Token;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenMoveDot;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenMoveNumber;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSequence;
import com.brarato.musca.chess.puzzle.extended.writer.PgnBodyWriter;
import com.brarato.musca.chess.puzzle.model.chess.ChessBoard;
import com.brarato.musca.chess.puzzle.model.chess.ChessPieceConstants;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.newchesspuzzle.ChessPuzzleV2;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PgnToChessPuzzleConversionService {

    /**
     * Headers are written in the iteration order of getOfficialHeaders. Only an existing FEN
     * entry, matched case-insensitively, gets the new value, so no FEN line is added when the game
     * has none.
     */
    private static void appendHeaders(PgnGame pgnGame, String newStartingFen, StringBuilder headerOfPgnNewStartingFen) {
        Map<String, String> headers = pgnGame.getHeader().getOfficialHeaders();
        // copy all the headers into the new pgn header, replacing the FEN
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (isFenEntry(header)) {
                headerOfPgnNewStartingFen.append(PgnHeaderUtils.getHeaderLine("FEN", newStartingFen));
                headerOfPgnNewStartingFen.append("\n");
            } else {
                headerOfPgnNewStartingFen.append(PgnHeaderUtils.getHeaderLine(header.getKey(), header.getValue()));
                headerOfPgnNewStartingFen.append("\n");
            }
        }
        // an extra line is needed to mark the end of the headers
        headerOfPgnNewStartingFen.append("\n");
    }

    /**
     * Writes the new move number, then the one move that takes newStartingFen back to the original
     * piece placement, then the original move text. Example: an old FEN with white to move at move
     * 30 gives newToMove 1 and newFullMoveNumber 29, so the text starts "29... <move>" and the
     * original body, which starts with "30.", follows unchanged.
     */
    private static void appendMoveText(PgnGame pgnGame, int newToMove, int newFullMoveNumber, String newStartingFen, StringBuilder bodyOfPgnNewStartingFen, String oldStartingStandardPiecePlacement) {
        bodyOfPgnNewStartingFen.append(newFullMoveNumber);
        bodyOfPgnNewStartingFen.append(newToMove == 1 ? "..." : ".");
        ChessBoard board = new ChessBoard(newStartingFen);
        board.generateOnlyLegalMovesBB(newToMove);
        int[] legalMoves = board.getMoveArray();
        int nbOfLegalMoves = board.getMoveCount();
        Integer moveReversingSwap = null;
        // The move array is read from index 1 up to and including the move count. Each candidate
        // is made and then undone, so the board is back at newStartingFen after the loop. Only the
        // piece-placement part of the FEN is compared, so castling rights, en passant and counters
        // don't affect the match.
        for (int moveIdx = 1; moveIdx <= nbOfLegalMoves; moveIdx++) {
            int move = legalMoves[moveIdx];
            // try the move
            board.makeMove0x88(move);
            if (StringUtilities.equals(board.getFenPiecesPart(), oldStartingStandardPiecePlacement)) {
                moveReversingSwap = move; // found the move that restores the original piece placement, save it and undo it
                board.undoMove0x88(move);
                break;
            }
            // not found, undo the move and continue to search
            board.undoMove0x88(move);
        }
        // Without a restoring move the new start can't lead back to the original position, so the
        // conversion is aborted.
        if (moveReversingSwap == null) {
            throw new IllegalStateException("Puzzle with odd number of moves cannot be fixed.");
        }
        bodyOfPgnNewStartingFen.append(" ");
        bodyOfPgnNewStartingFen.append(VariationUtils.getMoveShortNotation(legalMoves, nbOfLegalMoves, moveReversingSwap));
        bodyOfPgnNewStartingFen.append(" ");

        TokenSequence pgnMoveText = pgnGame.getBody().getRootSequence();
        // When white plays the inserted move, the original body starts with black's move written
        // as "N...", for example "30... <move>". Because "30." and white's move were just written,
        // the leading number and dots are dropped so the black move follows directly. This edits
        // the token list of the passed game in place, and removing index 1 before index 0 keeps
        // index 0 pointing at the number token.
        if (newToMove == 0) {
            // remove using tokens
            List<Token> pgnBodyTokens = pgnMoveText.getTokens();
            if (pgnBodyTokens.size() >= 2
                    && pgnBodyTokens.get(0) instanceof TokenMoveNumber
                    && pgnBodyTokens.get(1) instanceof TokenMoveDot
                    && StringUtilities.equalsIgnoreCase(((TokenMoveDot) pgnBodyTokens.get(1)).getDot(), "...")) {
                pgnBodyTokens.remove(1); // will remove the dots token
                pgnBodyTokens.remove(0); // will remove the move number
            }
        }
        PgnBodyWriter.writePgnBody(true, pgnMoveText, bodyOfPgnNewStartingFen, -1);
    }

    /**
     * Overwrites fields 1, 4 and 5 of a space-separated FEN, so the FEN must have at least six
     * fields or the assignments throw. Field 1 is set back to newToMove because the FEN comes from
     * the board after newToMove's move, where the other side is to move.
     */
    private static String buildSetUpFen(String newStartingFen, int newFullMoveNumber, int newHalfMoveCounter, int newToMove) {
        String[] newFenParts = StringUtilities.split(newStartingFen, " ");
        // set the new full number of moves
        newFenParts[5] = String.valueOf(newFullMoveNumber);
        // set the new number of half moves
        newFenParts[4] = String.valueOf(newHalfMoveCounter);
        // set who moves next in the FEN part
        newFenParts[1] = newToMove == 1 ? "b" : "w";

        return joinWithSpaces(newFenParts);
    }

    /**
     * Even-length principal variations become a puzzle directly and leave newPgnGame unset, which
     * PuzzleCheckerRunnable reads as "no rewrite". For odd lengths, the rewritten PGN text is
     * stored in newPgnGame and the puzzle is built from it.
     */
    public static ChessPuzzleV2 convertToChessPuzzle(String downloadedPuzzlesPath, PgnGame pgnGame, int puzzleId, AtomicReference<String> newPgnGame) {
        if (pgnGame.getBody().getPrincipalVariationMoves().size() % 2 == 0) {
            // when the number of moves is even we create a normal puzzle
            return new ChessPuzzleV2(puzzleId, pgnGame.getHeader().getFenHeader(), pgnGame.getHeader().getPuzzleRating(), pgnGame.getBody());
        }
        String oldFen = pgnGame.getHeader().getFenHeader();
        String[] oldFenParts = StringUtilities.split(oldFen, " ");
        int oldFullMoveNumber = Integer.parseInt(oldFenParts[5]);
        int oldHalfMoveCounter = Integer.parseInt(oldFenParts[4]);

        ChessBoard board = new ChessBoard(oldFen);
        int oldToMove = board.getToMove();
        // newToMove is the side that did not move in the original FEN, and its moves are generated
        // on the same board even though the FEN names the other side to move.
        int newToMove = oldToMove ^ 1;
        board.generateOnlyLegalMovesBB(newToMove);

        List<Integer> newMoves = board.createListOfMoves();
        Map<Integer, String> testFensMoveToFen = new HashMap<>();
        Map<Integer, String> testFensMoveToFenForKingOrRookIfNoOtherMovesAllowed = new LinkedHashMap<>();
        for (int newMove : newMoves) {
            // Captures, promotions, pawn moves and castling are skipped because none of them can
            // be taken back by a single move.
            if (Move.isCapture(newMove)) {
                continue;
            }
            if (Move.isPromotionMove(newMove)) {
                continue;
            }
            if (ChessPieceConstants.isPawn(Move.getPiece(newMove))) {
                continue;
            }
            // Nor can one move undo castling.
            if (Move.isCastleMove(newMove)) {
                continue;
            }
            // call makemove, set fen, unmake move
            board.makeMove0x88(newMove);
            // A candidate that leaves oldToMove in check is rejected, because the new start would
            // then have the side not to move in check.
            if (board.getCheckCount()[oldToMove]) {
                board.undoMove0x88(newMove); // do not allow this option
            }
            else if (ChessPieceConstants.isKing(Move.getPiece(newMove)) || ChessPieceConstants.isRook(Move.getPiece(newMove))) {
                testFensMoveToFenForKingOrRookIfNoOtherMovesAllowed.put(newMove, board.getFenString());
                board.undoMove0x88(newMove);
            }
            else {
                // The first other quiet move wins at once, so testFensMoveToFen never holds more
                // than one entry. The board is left after this move, but it isn't used again.
                testFensMoveToFen.put(newMove, board.getFenString());
                break;
            }
        }

        if (testFensMoveToFen.isEmpty() && testFensMoveToFenForKingOrRookIfNoOtherMovesAllowed.isEmpty()) { // error
            throw new IllegalStateException("Puzzle with odd number of moves cannot be fixed.");
        }
        // The single non-king, non-rook candidate is preferred; otherwise the first king or rook
        // move in generation order is used.
        String newFenForTheFirstFoundLegalMove = testFensMoveToFen.isEmpty() ?
                testFensMoveToFenForKingOrRookIfNoOtherMovesAllowed.get(testFensMoveToFenForKingOrRookIfNoOtherMovesAllowed.keySet().iterator().next()) :
                testFensMoveToFen.get(testFensMoveToFen.keySet().iterator().next());
        // build the new fen
        // the new Fen objects will have another player's move, the toMove in the new Fen has to be changed
        int newFullMoveNumber = newToMove == 1 ? oldFullMoveNumber - 1 : oldFullMoveNumber;
        String newStartingFen = buildSetUpFen(newFenForTheFirstFoundLegalMove, newFullMoveNumber, oldHalfMoveCounter + 1, newToMove);

        StringBuilder bodyOfPgnNewStartingFen = new StringBuilder();
        appendMoveText(pgnGame, newToMove, newFullMoveNumber, newStartingFen, bodyOfPgnNewStartingFen, oldFenParts[0]);

        StringBuilder headerOfPgnNewStartingFen = new StringBuilder();
        appendHeaders(pgnGame, newStartingFen, headerOfPgnNewStartingFen);

        // join the header and the body
        String outcome = headerOfPgnNewStartingFen.append(bodyOfPgnNewStartingFen).toString();
        newPgnGame.set(outcome);
        // The rewritten text is parsed again so the puzzle is built from the new game, and parse
        // problems surface as RuntimeException.
        return simpleConvertToChessPuzzle(downloadedPuzzlesPath, new StringReader(outcome), puzzleId);
    }

    private static boolean isFenEntry(Map.Entry<String, String> entry) {
        return StringUtilities.equalsIgnoreCase("fen", entry.getKey());
    }

    /**
     * Each part is followed by one space and the final space is removed. buildSetUpFen always
     * passes at least six parts, so that space exists.
     */
    private static String joinWithSpaces(String[] newFenParts) {
        StringBuilder newFenPartsAsString = new StringBuilder();
        for (String newFenPart : newFenParts) {
            newFenPartsAsString.append(newFenPart);
            newFenPartsAsString.append(" ");
        }
        // remove last space
        newFenPartsAsString.deleteCharAt(newFenPartsAsString.length() - 1);
        return newFenPartsAsString.toString();
    }

    /**
     * Parses with ALL_LEVELS and builds the puzzle from the first game only. Parser exceptions
     * take precedence: the first one is rethrown wrapped, and a file with neither games nor
     * exceptions gives a parse error naming the puzzle id.
     */
    public static ChessPuzzleV2 simpleConvertToChessPuzzle(String downloadedPuzzlesPath, Reader pgnReader, int currentPuzzleID) {
        final PgnFile pgnFile = PgnFileUtils.parsePgnFileNoEvent(1, downloadedPuzzlesPath, pgnReader, PgnVariationParsingStrategy.ALL_LEVELS);
        if (pgnFile.getExceptions().isEmpty() && pgnFile.getNumberOfGames() >= 1) {
            PgnGame pgnGame = pgnFile.getGames().get(0);
            return new ChessPuzzleV2(currentPuzzleID, pgnGame.getHeader().getFenHeader(),
                    pgnGame.getHeader().getPuzzleRating(), pgnGame.getBody());
        } else if (!pgnFile.getExceptions().isEmpty()) {
            throw new RuntimeException(pgnFile.getExceptions().get(0));
        } else {
            throw new RuntimeException("Parse error at puzzleId " + currentPuzzleID);
        }
    }
}
