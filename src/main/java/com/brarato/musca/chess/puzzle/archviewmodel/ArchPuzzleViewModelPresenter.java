/*
 * Static helpers that fill the activity's view model. initPuzzlePacks loads pack metadata and
 * redeploys the built-in pack when no pack is active or the "Default" pack has the wrong size.
 * initGlobalPuzzleState restores the rating and last position, or asks the strategy for a new one.
 * initPuzzleState and initPuzzleStateFromGlobal read one puzzle from the pack's .fcp file into a
 * PuzzleViewState. Order matters: the pack state must be set before the global state, and the
 * global state before a puzzle is loaded, since each step reads what the previous one stored. Pack
 * and line travel as a "name-line" string split at the last hyphen.
 */
package com.brarato.musca.chess.puzzle.archviewmodel;

import com.brarato.musca.chess.puzzle.PuzzleActivity;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.multipuzzlepack.CorruptPuzzlePackException;
import com.brarato.musca.chess.puzzle.multipuzzlepack.FullMultiPackMetadata;
import com.brarato.musca.chess.puzzle.newchesspuzzle.ChessPuzzleV2;
import com.brarato.musca.chess.puzzle.services.ExternalStorageService;
import com.brarato.musca.chess.puzzle.services.internalstorage.LastPuzzleState;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.NextPuzzleInformation;
import com.brarato.musca.chess.puzzle.services.nextpuzzle.strategies.BestNextPuzzleStrategy;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;
import com.brarato.musca.chess.puzzle.viewmodel.GlobalPuzzleState;
import com.brarato.musca.chess.puzzle.viewmodel.MultiPuzzlePackState;
import com.brarato.musca.chess.puzzle.viewmodel.PuzzleViewState;

import java.io.File;
import java.util.List;

public class ArchPuzzleViewModelPresenter {

    /**
     * Copies the inputs for a next-puzzle choice out of the view model: pack rating info and
     * count, current Glicko-2 rating, previous puzzle index and pack name. Both the pack state and
     * the global state must already be set, or a NullPointerException is thrown.
     */
    private static void fillPuzzleInformation(NextPuzzleInformation result, PuzzleActivity puzzleActivity) {
        MultiPuzzlePackState multiPuzzlePackState = puzzleActivity.getArchPuzzleActivityViewModel().getMultiPuzzlePackState();
        result.puzzleInfo = multiPuzzlePackState.getMultiPackPuzzleRatingInfo();

        GlobalPuzzleState globalPuzzleState = puzzleActivity.getArchPuzzleActivityViewModel().getGlobalPuzzleState();
        result.crtRating = globalPuzzleState.glicko2Rating.rating;
        result.prevPuzzle = globalPuzzleState.currentLoadedPuzzle;
        result.totalPuzzleCount = multiPuzzlePackState.getPuzzleCount();
        result.prevPuzzlePackName = globalPuzzleState.puzzlePackName;
    }

    /**
     * Adds the play-sequence history from the sequence service on top of the fields shared with
     * the UI-only variant, so the strategy receives the full input.
     */
    private static NextPuzzleInformation buildNextPuzzleInformation(PuzzleActivity puzzleActivity) {
        NextPuzzleInformation result = new NextPuzzleInformation();
        result.puzzleSequenceHistory = ChessPuzzleApplication.getMultiPuzzlePacksPuzzlePlaySequenceService()
                .getPuzzleSequence(puzzleActivity);

        fillPuzzleInformation(result, puzzleActivity);

        return result;
    }

    /**
     * Overwrites the rating on the global state currently in the view model, so it must run after
     * a new GlobalPuzzleState has been set.
     */
    private static void loadGlicko2Rating(PuzzleActivity puzzleActivity) {
        ExternalStorageService externalStorageService = ChessPuzzleApplication.getExternalStorageService();
        externalStorageService.getApplicationExternalStorageDirectory(puzzleActivity);
        GlobalPuzzleState globalPuzzleState = puzzleActivity
                .getArchPuzzleActivityViewModel().getGlobalPuzzleState();

        globalPuzzleState.glicko2Rating = externalStorageService.getGlicko2Rating(puzzleActivity);
    }

    /**
     * Searches for a pack whose folder name is exactly "Default", first among active packs, then
     * among inactive ones. Example: active Default with 24 puzzles and inactive Default with 20
     * gives true; no pack named Default gives false.
     */
    private static boolean needsDefaultPackRedeploy(List<FullMultiPackMetadata> activePuzzlePacks, List<FullMultiPackMetadata> inactivePuzzlePacks) {
        // The "Default" pack must hold exactly 24 puzzles, otherwise it is redeployed
        FullMultiPackMetadata defaultPuzzlePack = null;
        for (FullMultiPackMetadata activePuzzlePack : activePuzzlePacks) {
            if (StringUtilities.equals(
                    "Default",
                    new File(activePuzzlePack.getPuzzlePackInfo().getResource().getFilePath()).getName()
            )) {
                defaultPuzzlePack = activePuzzlePack;
                break;
            }
        }

        // An active Default with a wrong count settles it at once; with the right count the search
        // still continues into the inactive list.
        if (defaultPuzzlePack != null && defaultPuzzlePack.getPuzzlePackInfo().getCount() != 24) {
            return true;
        }

        for (FullMultiPackMetadata inactivePuzzlePack : inactivePuzzlePacks) {
            if (StringUtilities.equals(
                    "Default",
                    new File(inactivePuzzlePack.getPuzzlePackInfo().getResource().getFilePath()).getName()
            )) {
                defaultPuzzlePack = inactivePuzzlePack;
                break;
            }
        }

        // If no inactive Default is found, the active match (if any) is tested again and, already
        // known to hold 24, gives false.
        return defaultPuzzlePack != null && defaultPuzzlePack.getPuzzlePackInfo().getCount() != 24;
    }

    /**
     * Returns the strategy's pick; its left side is a "pack-line" string, which
     * initGlobalPuzzleState splits at the last hyphen.
     */
    public static ImmutablePair<String, Integer> getByConfiguredStrategyNextPuzzle(PuzzleActivity puzzleActivity) {
        BestNextPuzzleStrategy nextPuzzleStrategy = new BestNextPuzzleStrategy();
        NextPuzzleInformation nextPuzzleInformation = buildNextPuzzleInformation(puzzleActivity);

        return nextPuzzleStrategy.execute(nextPuzzleInformation);
    }

    /**
     * Same fields as the strategy input except the play-sequence history, which is left at
     * whatever NextPuzzleInformation's constructor sets.
     */
    public static NextPuzzleInformation getUiOnlyFullNextPuzzleInformation(PuzzleActivity puzzleActivity) {
        NextPuzzleInformation result = new NextPuzzleInformation();

        fillPuzzleInformation(result, puzzleActivity);

        return result;
    }

    /**
     * Must run after initPuzzlePacks: the puzzle count is read from the pack state first, and the
     * strategy call reads more of it.
     */
    public static void initGlobalPuzzleState(PuzzleActivity puzzleActivity) {
        int totalPuzzles = puzzleActivity.getArchPuzzleActivityViewModel().getMultiPuzzlePackState().getPuzzleCount();

        // A fresh state replaces any previous one before the stored rating is loaded into it.
        puzzleActivity.getArchPuzzleActivityViewModel().setGlobalPuzzleState(new GlobalPuzzleState());

        loadGlicko2Rating(puzzleActivity);

        LastPuzzleState savedPuzzleState = ChessPuzzleApplication.getInternalStorageService().loadPuzzleState(puzzleActivity);

        int startPuzzle = savedPuzzleState.puzzleId;
        boolean wasFinished = savedPuzzleState.wasFinished;

        GlobalPuzzleState globalPuzzleState = puzzleActivity.getArchPuzzleActivityViewModel().getGlobalPuzzleState();

        // A saved index outside [0, totalPuzzles) or a finished puzzle makes the strategy choose a
        // new one; with 50 puzzles, saved index 50 or -1 triggers it, while an unfinished 12
        // resumes at 12.
        if (startPuzzle < 0 || startPuzzle >= totalPuzzles || wasFinished) { // if out of bounds or wasFinished
            // The saved position is written first because fillPuzzleInformation reads it as the
            // previous puzzle and pack; an empty pack name falls back to "Default".
            globalPuzzleState.puzzlePackName = StringUtilities.isEmpty(savedPuzzleState.puzzlePackName) ?
                    "Default" : savedPuzzleState.puzzlePackName;
            globalPuzzleState.currentLoadedPuzzle = startPuzzle;

            ImmutablePair<String, Integer> pair = ArchPuzzleViewModelPresenter.getByConfiguredStrategyNextPuzzle(
                    puzzleActivity);
            String puzzlePackNameAndLine = pair.getLeft();
            int lineIndex = puzzlePackNameAndLine.lastIndexOf("-");
            startPuzzle = Integer.parseInt(puzzlePackNameAndLine.substring(lineIndex + 1));
            String puzzlePackName = puzzlePackNameAndLine.substring(0, lineIndex);

            globalPuzzleState.currentLoadedPuzzle = startPuzzle;
            globalPuzzleState.puzzlePackName = puzzlePackName;
        } else {
            // On resume the saved pack name is used as is, without the "Default" fallback.
            globalPuzzleState.puzzlePackName = savedPuzzleState.puzzlePackName;
            globalPuzzleState.currentLoadedPuzzle = startPuzzle;
        }
    }

    /**
     * Reads all pack metadata, splits it into active and inactive lists, redeploys the built-in
     * pack when needed, and stores the result as a new MultiPuzzlePackState.
     */
    public static void initPuzzlePacks(PuzzleActivity puzzleActivity) {
        List<FullMultiPackMetadata> packMetadataList = ChessPuzzleApplication
                .getMultiPackService()
                .getFullPuzzlePacks(puzzleActivity);

        ImmutablePair<List<FullMultiPackMetadata>, List<FullMultiPackMetadata>> activeInactivePair = ChessPuzzleApplication
                .getMultiPackService()
                .getActiveInactivePuzzlePacks(packMetadataList);
        List<FullMultiPackMetadata> activePuzzlePacks = activeInactivePair.getLeft();
        List<FullMultiPackMetadata> inactivePuzzlePacks = activeInactivePair.getRight();

        boolean needsOotbPackReload = needsDefaultPackRedeploy(activePuzzlePacks, inactivePuzzlePacks);

        // No active pack or a mis-sized Default pack triggers deployment; a
        // CorruptPuzzlePackException switches to the fallback pack.
        if (activePuzzlePacks.isEmpty() || needsOotbPackReload) {
            try {
                ChessPuzzleApplication.getMultiPackService().deployOotbPuzzlePack(puzzleActivity);
            } catch (CorruptPuzzlePackException e) {
                ChessPuzzleApplication.getMultiPackService().deployFallbackOotbPuzzlePack(puzzleActivity);
            }

            // Metadata is read again after deploying so the stored state includes the freshly
            // deployed pack.
            packMetadataList = ChessPuzzleApplication
                    .getMultiPackService()
                    .getFullPuzzlePacks(puzzleActivity);
            activeInactivePair = ChessPuzzleApplication
                    .getMultiPackService()
                    .getActiveInactivePuzzlePacks(packMetadataList);
        }

        puzzleActivity.getArchPuzzleActivityViewModel().setMultiPuzzlePackState(
                new MultiPuzzlePackState(activeInactivePair.getLeft(), activeInactivePair.getRight())
        );
    }

    /**
     * Returns true only if the loaded puzzle has legal moves; any exception, such as from parsing
     * a malformed "pack-line" string, is caught and gives false.
     */
    public static boolean initPuzzleState(String puzzlePackNameAndLine, PuzzleActivity puzzleActivity) {
        try {
            int lineIndex = puzzlePackNameAndLine.lastIndexOf("-");
            int parsedLine = Integer.parseInt(puzzlePackNameAndLine.substring(lineIndex + 1));
            String puzzlePackName = puzzlePackNameAndLine.substring(0, lineIndex);

            final String packFolder = puzzleActivity
                    .getArchPuzzleActivityViewModel()
                    .getMultiPuzzlePackState()
                    .getPuzzlePackForName(puzzlePackName)
                    .getPuzzlePackInfo()
                    .getResource()
                    .getFilePath();

            // The puzzle file sits inside the pack folder and is named after it: folder
            // "/x/Default" gives "/x/Default/Default.fcp".
            final File fcpFile = new File(
                    packFolder,
                    new File(packFolder).getName() + ".fcp"
            );

            ChessPuzzleV2 puzzleAtLine = ChessPuzzleApplication.getEnhancedPuzzleService().getPuzzleAtLine(fcpFile, parsedLine);

            // Global state is updated only after the puzzle was read, so a failed read leaves the
            // previous pack and line in place.
            GlobalPuzzleState globalPuzzleState = puzzleActivity.getArchPuzzleActivityViewModel().getGlobalPuzzleState();
            globalPuzzleState.currentLoadedPuzzle = parsedLine;
            globalPuzzleState.puzzlePackName = puzzlePackName;

            PuzzleViewState puzzleViewState = new PuzzleViewState(puzzleAtLine);
            puzzleActivity.getArchPuzzleActivityViewModel().setPuzzleViewState(puzzleViewState);

            // The new view state is stored even when false is returned for a puzzle with no legal
            // moves.
            return !puzzleViewState.isEmptyLegalMoves();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Like initPuzzleState but takes pack and line from the global state and does not change it; a
     * missing global or pack state throws inside the try and yields false.
     */
    public static boolean initPuzzleStateFromGlobal(PuzzleActivity puzzleActivity) {
        try {
            GlobalPuzzleState globalPuzzleState = puzzleActivity.getArchPuzzleActivityViewModel().getGlobalPuzzleState();
            String puzzlePackName = globalPuzzleState.puzzlePackName;
            int parsedLine = globalPuzzleState.currentLoadedPuzzle;

            final String packFolder = puzzleActivity
                    .getArchPuzzleActivityViewModel()
                    .getMultiPuzzlePackState()
                    .getPuzzlePackForName(puzzlePackName)
                    .getPuzzlePackInfo()
                    .getResource()
                    .getFilePath();

            final File fcpFile = new File(
                    packFolder,
                    new File(packFolder).getName() + ".fcp"
            );

            ChessPuzzleV2 puzzleAtLine = ChessPuzzleApplication.getEnhancedPuzzleService().getPuzzleAtLine(fcpFile, parsedLine);

            PuzzleViewState puzzleViewState = new PuzzleViewState(puzzleAtLine);
            puzzleActivity.getArchPuzzleActivityViewModel().setPuzzleViewState(puzzleViewState);

            return !puzzleViewState.isEmptyLegalMoves();
        } catch (Exception e) {
            return false;
        }
    }
}
