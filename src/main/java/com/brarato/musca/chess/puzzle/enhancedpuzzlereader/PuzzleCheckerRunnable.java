/*
 * Checks one parsed puzzle game on a worker thread and, if it passes, stores it encrypted in a
 * shared PuzzlesStateHolder. run first lets PgnToChessPuzzleConversionService rewrite odd-length
 * puzzles and reparses that text. It then requires the last move of every line to have the color
 * expected from the FEN's side to move, renumbers games whose FEN move number is zero or less to
 * start at 21, and encrypts the compact PGN with a cipher picked by the thread's numeric name.
 * Rejected puzzles are dropped silently, and finishedCounter is incremented however run ends.
 */
package com.brarato.musca.chess.puzzle.enhancedpuzzlereader;

import android.text.TextUtils;

import com.brarato.musca.chess.puzzle.encryption.EncryptionUtils;
import com.brarato.musca.chess.puzzle.extended.facade.PgnFileUtils;
import com.brarato.musca.chess.puzzle.extended.model.PgnFile;
import com.brarato.musca.chess.puzzle.extended.model.PgnGame;
import com.brarato.musca.chess.puzzle.extended.parser.PgnVariationParsingStrategy;
import com.brarato.musca.chess.puzzle.extended.tokens.Token;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenMoveNumber;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSanMove;
import com.brarato.musca.chess.puzzle.extended.tokens.TokenSequence;
import com.brarato.musca.chess.puzzle.model.chess.Move;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

public class PuzzleCheckerRunnable implements Runnable {
    private final PgnGame pgnGame;
    /**
     * One cipher per worker thread, indexed by the thread name parsed as an integer, since a
     * Cipher instance is not thread-safe.
     */
    private final Cipher[] ciphers;
    /**
     * Shared by all runnables; each run adds exactly one, so a caller can compare it with the
     * number of submitted tasks.
     */
    private final AtomicInteger finishedCounter;
    private final PuzzlesStateHolder puzzlesStateHolder;


    public PuzzleCheckerRunnable(PgnGame pgnGame, Cipher[] ciphers, PuzzlesStateHolder puzzlesStateHolder, AtomicInteger finishedCounter) {
        this.pgnGame = pgnGame;
        this.ciphers = ciphers;
        this.finishedCounter = finishedCounter;
        this.puzzlesStateHolder = puzzlesStateHolder;
    }

    private boolean isValidFile(PgnFile pgnFile) {
        return pgnFile.getExceptions().isEmpty() && pgnFile.getNumberOfGames() >= 1;
    }

    // sets the full move number of the starting position to 21 and shifts all move numbers accordingly
    private void prepareSetUpGame(PgnGame pgnGame, String[] oldFenParts, int oldFullMoveNumber) {
        final int conversionNumber = 21;
        // Example: move number 0 gives a shift of 21 and -3 gives 24, so the start becomes move 21
        // and every later number keeps its distance from it.
        final int convertNumberOfMoves = conversionNumber - oldFullMoveNumber;
        // add the SetUp and FEN headers
        writeSetUpHeaders(pgnGame, oldFenParts, oldFullMoveNumber, convertNumberOfMoves);
        // shift every move number by the same amount
        final TokenSequence rootMoveText = pgnGame.getBody().getRootSequence();
        shiftMoveNumbers(rootMoveText, convertNumberOfMoves);
    }

    /**
     * Recurses into nested sequences so variation move numbers are shifted too, and the numbers
     * are changed in place on the game's own tokens.
     */
    private void shiftMoveNumbers(TokenSequence rootMoveText, int convertNumberOfMoves) {
        final ArrayList<Token> rootTokens = rootMoveText.getTokens();
        for (Token token : rootTokens) {
            if (token instanceof TokenMoveNumber) {
                TokenMoveNumber moveNumber = (TokenMoveNumber) token;
                moveNumber.setMoveIndicator(moveNumber.getMoveIndicator() + convertNumberOfMoves);
            } else if (token instanceof TokenSequence) {
                shiftMoveNumbers((TokenSequence) token, convertNumberOfMoves);
            }
        }

    }

    /**
     * Mutates fenParts, the same array run split from the FEN header, before joining it back with
     * spaces.
     */
    private void writeSetUpHeaders(PgnGame newPgnGame, String[] fenParts, int oldFullMoveNumber, int convertNumberOfMoves) {
        // set the new full move number
        fenParts[5] = String.valueOf(oldFullMoveNumber + convertNumberOfMoves);
        newPgnGame.getHeader().addHeaderLineFast("SetUp", "1");
        newPgnGame.getHeader().addHeaderLineFast("FEN", TextUtils.join(" ", fenParts));
    }

    /**
     * Scanning from the end, only the first SAN move met, which is the last move of this sequence,
     * is checked, and earlier moves are skipped. Every nested sequence is checked recursively
     * wherever it sits, and a sequence with no SAN moves passes.
     */
    private boolean lastMovesMatchColor(final TokenSequence tokenSequence, int isWhite) {
        final ArrayList<Token> rootTokens = tokenSequence.getTokens();
        // iterate from back
        ListIterator<Token> tokensIterator = rootTokens.listIterator(rootTokens.size());
        boolean checkedLastMove = false;
        while (tokensIterator.hasPrevious()) {
            Token token = tokensIterator.previous();
            if (token instanceof TokenSanMove) {
                if (checkedLastMove) {
                    continue;
                }
                checkedLastMove = true;
                TokenSanMove sanMove = (TokenSanMove) token;
                if (Move.getColor(sanMove.getMove()) != isWhite) {
                    return false;
                }
            } else if (token instanceof TokenSequence) {
                if (!lastMovesMatchColor((TokenSequence) token, isWhite)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void run() {
        try {
            // start processing
            AtomicReference<String> newPgnGame = new AtomicReference<>();
            int puzzleId = pgnGame.getGameNumber();
            boolean validPgnFile = true;
            try {
                // a puzzle with an odd number of moves is rewritten into a new pgn stored in newPgnGame
                PgnToChessPuzzleConversionService.convertToChessPuzzle("i", pgnGame, puzzleId, newPgnGame);
            }
            catch (RuntimeException rte) {
                // exception at conversion. This puzzle won't be added
                validPgnFile = false;
            }

            PgnGame usedPgnGame = pgnGame;
            // newPgnGame stays empty for even-length puzzles, so the original game is kept. A
            // rewritten text is parsed again and its first game replaces the original.
            if (validPgnFile && StringUtilities.isNotEmpty(newPgnGame.get())) {
                PgnFile pgnFile = PgnFileUtils.parsePgnFileNoEvent(1, "j", new StringReader(newPgnGame.get()), PgnVariationParsingStrategy.ALL_LEVELS);
                if (isValidFile(pgnFile)) {
                    usedPgnGame = pgnFile.getGames().get(0);
                } else {
                    validPgnFile = false;
                }
            }

            if (validPgnFile) {
                // at this time usedPgnGame refers to the original pgn or to the new pgn if it was created and is valid
                // the last move of every line must be made by the expected color
                String[] fenParts = StringUtilities.split(usedPgnGame.getHeader().getFenHeader(), " ");
                // Any side-to-move field other than "w", in any letter case, counts as black.
                boolean isBlackToMove = !fenParts[1].equalsIgnoreCase("w");
                if (lastMovesMatchColor(usedPgnGame.getBody().getRootSequence(), isBlackToMove ? 0 : 1)) {
                    int oldFullMoveNumber = Integer.parseInt(fenParts[5]);
                    // Only non-positive move numbers are renumbered, and prepareSetUpGame also
                    // adds SetUp and FEN headers for those games.
                    if (oldFullMoveNumber <= 0) {
                        prepareSetUpGame(usedPgnGame, fenParts, oldFullMoveNumber);
                    }

                    // encrypt and store the puzzle
                    String minimizedPgnFile = EnhancedPuzzleService.computePgnText(usedPgnGame);

                    try {
                        // Worker threads must be named with plain integers; a non-numeric name
                        // throws NumberFormatException, which isn't caught here, though the
                        // finally block still counts the task. Threads numbered beyond the array
                        // get a fresh cipher from EncryptionUtils.
                        int threadNumber = Integer.parseInt(Thread.currentThread().getName());
                        Cipher cipherToUse = threadNumber < ciphers.length ? ciphers[threadNumber] : EncryptionUtils.obtainCipherForEncrypt();
                        String base64EncryptedPuzzle = EnhancedPuzzleService.encryptPgn(minimizedPgnFile, cipherToUse);
                        float puzzleRating = EnhancedPuzzleService.parseRating(usedPgnGame.getHeader().getPuzzleRating());

                        // addState is synchronized, so concurrent runnables can add to the shared
                        // holder.
                        puzzlesStateHolder.addState(base64EncryptedPuzzle, puzzleRating, puzzleId);
                    } catch (GeneralSecurityException | IOException e) {
                        // do nothing, the puzzle won't be saved
                    }
                }
            }
        } finally {//assure increment at the end
            finishedCounter.incrementAndGet();
        }
    }

}
