/*
 * Picks and loads the next puzzle with retries. getNextPuzzleEnhancedV2 refreshes the play
 * history, asks BestNextPuzzleStrategy for a key, and loads it through loadPuzzleByKey, which
 * records the pack and index in GlobalPuzzleState. loadNextPuzzleWithRetryOnSingleThread does the
 * same through the presenter's configured strategy and initPuzzleState. Both retry from retryCount
 * to maxRetryLimit inclusive, and each try may pick a different puzzle because the choice is
 * random.
 */
package com.brarato.musca.chess.puzzle.services.nextpuzzle;

import android.content.Context;

import com.brarato.musca.chess.puzzle.PuzzleActivity;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.archviewmodel.ArchPuzzleViewModelPresenter;
import com.brarato.musca.chess.puzzle.newchesspuzzle.ChessPuzzleV2;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.strategies.BestNextPuzzleStrategy;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;
import com.brarato.musca.chess.puzzle.viewmodel.GlobalPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.MultiPuzzlePackState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;

import java.io.File;

public class NextUtils {

    private static ImmutablePair<String, Integer> chooseNextPuzzle(NextPuzzleInformation nextPuzzleInformation) {
        return new BestNextPuzzleStrategy().execute(nextPuzzleInformation);
    }

    // key has the form "<packName>-<puzzleIndex>"
    private static PuzzleViewState loadPuzzleByKey(String key, MultiPuzzlePackState multiPuzzlePackState,
                                                   GlobalPuzzleState globalPuzzleState) {
        try {
            // lastIndexOf lets pack names contain hyphens: "mate-in-2-15" gives pack "mate-in-2"
            // and index 15. A key with no hyphen fails in substring and is wrapped below.
            int i = key.lastIndexOf("-");
            int puzzleIndex = Integer.parseInt(key.substring(i + 1));
            String packName = key.substring(0, i);
            String basePackDir = multiPuzzlePackState.getPuzzlePackForName(packName).getPuzzlePackInfo().getResource().getFilePath();
            // The puzzle file sits inside the pack directory and is named after it: ".../tactics"
            // gives ".../tactics/tactics.fcp".
            File fcpFile = new File(basePackDir, new File(basePackDir).getName() + ".fcp");
            ChessPuzzleV2 chessPuzzle = ChessPuzzleApplication.getEnhancedPuzzleService().getPuzzleAtLine(fcpFile, puzzleIndex);
            // The global state is updated before the legal-move check, so a rejected puzzle still
            // leaves its pack and index recorded.
            globalPuzzleState.currentLoadedPuzzle = puzzleIndex;
            globalPuzzleState.puzzlePackName = packName;
            PuzzleViewState viewState = new PuzzleViewState(chessPuzzle);
            if (viewState.isEmptyLegalMoves()) {
                throw new IllegalStateException("No start move for chess puzzle " + key);
            }
            return viewState;
        } catch (Exception ex) {
            // Every failure, including the empty-move check, becomes
            // FailedToGetNextPuzzleException, the only type the retry loop catches.
            throw new FailedToGetNextPuzzleException(ex);
        }
    }

    public static PuzzleViewState getNextPuzzleEnhancedV2(int retryCount, Context context,
                                                          NextPuzzleInformation nextPuzzleInformation,
                                                          int maxRetryLimit,
                                                          MultiPuzzlePackState multiPuzzlePackState,
                                                          GlobalPuzzleState globalPuzzleState) {
        // History is reloaded once per call, before the loop, so all tries exclude the same played
        // puzzles.
        nextPuzzleInformation.puzzleSequenceHistory = ChessPuzzleApplication.getMultiPuzzlePacksPuzzlePlaySequenceService().getPuzzleSequence(context);
        int currentLoadTry = retryCount;
        Throwable throwable = null;
        String message = "";

        // The try block is the whole loop body; retryCount 0 with maxRetryLimit 2 gives three
        // tries. Exceptions thrown by the strategy itself are not caught here and end the call.
        while(currentLoadTry <= maxRetryLimit)
        try {
            ImmutablePair<String, Integer> chosenPuzzle = chooseNextPuzzle(nextPuzzleInformation);
            String puzzleId = chosenPuzzle.getLeft();
            return loadPuzzleByKey(puzzleId, multiPuzzlePackState, globalPuzzleState);
        } catch (FailedToGetNextPuzzleException ex) {
            // When the wrapper was built from a cause alone, its message is the cause's toString.
            message = ex.getMessage();
            throwable = ex.getCause();
            currentLoadTry++;
        }
        // Reached when every try failed, or with no try at all when retryCount exceeds
        // maxRetryLimit, in which case the message is empty and the cause null.
        throw new IllegalStateException("Failed at next puzzle: " + message, throwable);
    }

    /**
     * A false from initPuzzleState counts as a failed try. When every try fails, the last
     * exception is thrown wrapped.
     */
    public static void loadNextPuzzleWithRetryOnSingleThread(int retryCount, int maxRetryLimit,
                                                             PuzzleActivity puzzleActivity) {
        int currentLoadTry = retryCount;
        Exception lastFailure = null;
        while(currentLoadTry <= maxRetryLimit) {
            try {
                ImmutablePair<String, Integer> chosenPuzzle = ArchPuzzleViewModelPresenter.getByConfiguredStrategyNextPuzzle(puzzleActivity);
                String puzzleId = chosenPuzzle.getLeft();
                // A false result is not an exception, so it falls through to the increment and a
                // fresh pick.
                if (ArchPuzzleViewModelPresenter.initPuzzleState(puzzleId, puzzleActivity))
                    return;
            } catch (Exception ex) {
                lastFailure = ex;
            }
            currentLoadTry++;
        }
        // lastFailure stays null if every try returned false without throwing.
        throw new IllegalStateException("Failed at next puzzle", lastFailure);
    }

}
