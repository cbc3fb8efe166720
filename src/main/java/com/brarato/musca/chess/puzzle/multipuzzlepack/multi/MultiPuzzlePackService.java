package com.brarato.musca.chess.puzzle.multipuzzlepack.multi;

import android.content.Context;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.enhancedpuzzlereader.OnePuzzleLineState;
import com.brarato.musca.chess.puzzle.enhancedpuzzlereader.PuzzlesStateHolder;
import com.brarato.musca.chess.puzzle.extended.facade.PgnFileUtils;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.extended.model.PgnFile;
import com.brarato.musca.chess.puzzle.extended.parser.PgnVariationParsingStrategy;
import com.brarato.musca.chess.puzzle.multipuzzlepack.CorruptPuzzlePackException;
import com.brarato.musca.chess.puzzle.multipuzzlepack.FullMultiPackMetadata;
import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackInfo;
import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackMetadataService;
import com.brarato.musca.chess.puzzle.utils.DigestUtils;
import com.brarato.musca.chess.puzzle.utils.ImmutablePair;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Deploys puzzle packs under files/PuzzlePacks/<name>/<name>.fcp with a metadata record, and lists
 * them. The synchronized methods lock only this instance, so calls are serialized only between
 * callers that share one instance.
 */
public class MultiPuzzlePackService {

    private static final int ootbPuzzlesRawId = R.raw.ootb_puzzles;

    /**
     * Rejects the copied default pack unless both its byte length and its MD5 hex match the
     * expected values. The length test runs first, so a truncated copy fails without being hashed.
     * Both failures throw CorruptPuzzlePackException with the same user-facing message.
     */
    private void verifyOotbPuzzleFile(Context context, File defaultFcpFile) {
        if (defaultFcpFile.length() != 5500) {
            throw new CorruptPuzzlePackException(context.getResources().getString(R.string.default_puzzle_pack_import_issue));
        }
        String md5Hex = DigestUtils.md5(defaultFcpFile);
        if (!StringUtilities.equals(md5Hex, "feb0891417f6b818f2dd04b0890e93c0")) {
            throw new CorruptPuzzlePackException(context.getResources().getString(R.string.default_puzzle_pack_import_issue));
        }
    }

    /**
     * A folder counts as a pack only if it holds a non-empty <folder>.fcp and a non-empty
     * <folder>.met. For example, folder "Default" needs "Default.fcp" and "Default.met".
     */
    private boolean isCompletePuzzlePack(File folder) {
        if (!hasFcpFile(folder)) {
            return false;
        } else if (!hasMetFile(folder)) {
            return false;
        }
        return true;
    }

    private boolean hasFcpFile(File folder) {
        String fcpFileName = folder.getName() + ".fcp";
        return isNonEmptyFileIn(folder, fcpFileName);
    }

    /**
     * A zero-length file or a directory with that name does not count.
     */
    private boolean isNonEmptyFileIn(File folder, String filename) {
        File file = new File(folder, filename);
        return file.exists() && file.isFile() && file.length() > 0;
    }

    private boolean hasMetFile(File folder) {
        String metFileName = folder.getName() + ".met";
        return isNonEmptyFileIn(folder, metFileName);
    }

    /**
     * Writes the built-in fallback data of the default puzzle pack and its metadata. Does not
     * delete anything in the process.
     *
     * @param context - the Activity context used to get the Resources
     */
    public synchronized void deployFallbackOotbPuzzlePack(Context context) {
        // mkdirs does nothing when the folders already exist, so redeploying over an existing pack
        // is allowed.
        File puzzlePackFolder = new File(context.getFilesDir(), "PuzzlePacks");
        puzzlePackFolder.mkdirs();
        File destinationFolder = new File(puzzlePackFolder, "Default");
        destinationFolder.mkdirs();
        try {
            File destFile = new File(destinationFolder, "Default.fcp");
            // The embedded text becomes the pack content. Unlike the raw-resource copy, it gets no
            // length or MD5 check.
            String fmsData = "o7yX9Cew+3LBuz/H8Y+4jw/I6Kp1bnUXdXjRxcRHo1jhDGf0RO+WDpRXFx6v2AKI8fGa6LJZqN5noiasTbe3Zm8HueM1SSIq5peWm3n2uXk5+3ccWZVmYgmDHJiSsWUOt+c01MrIyyJZws9+P+CQxVlXtsWMBwCfBjIWZGQ02aAZPt+e1hIUNWZnMRzqW7wNushx69DLUMTU3vRLc4ooXmqMoYt3xcLbm5So0qhv9Ai3+aGnRTQ6xw/6kl/NFjI1gjfATbUHcWiwTCyy3fpZnw==";
            FileUtils.writeToFile(destFile, fmsData);
            PuzzlePackInfo metadata = ChessPuzzleApplication.getEnhancedPuzzleService().generateMetadataForOotbPuzzleFile(destFile, true);
            ChessPuzzleApplication.getPuzzlePackMetadataService().writePuzzlePackMetadata(context, "Default", metadata);
        } catch (IOException exception) {
            // Checked I/O and crypto failures are both rethrown unchecked, so callers see a
            // RuntimeException either way.
            throw new RuntimeException(exception);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Copies the default puzzle pack contained in the raw folder, verifies its length and MD5 and
     * writes its metadata. Does not delete anything in the process.
     *
     * @param context - the Activity context used to get the Resources
     */
    public synchronized void deployOotbPuzzlePack(Context context) {
        File puzzlePackFolder = new File(context.getFilesDir(), "PuzzlePacks");
        puzzlePackFolder.mkdirs();
        File destinationFolder = new File(puzzlePackFolder, "Default");
        destinationFolder.mkdirs();
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(ootbPuzzlesRawId);
            File destFile = new File(destinationFolder, "Default.fcp");
            FileUtils.copy(inputStream, destFile);
            // Verification sits between the copy and the metadata write. A bad copy therefore
            // leaves Default.fcp on disk but writes no new metadata.
            verifyOotbPuzzleFile(context, destFile);
            PuzzlePackInfo metadata = ChessPuzzleApplication.getEnhancedPuzzleService().generateMetadataForOotbPuzzleFile(destFile, true);
            ChessPuzzleApplication.getPuzzlePackMetadataService().writePuzzlePackMetadata(context, "Default", metadata);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(exception);
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Deploys a Puzzle Pack from an FCP file converted from a PGN. IllegalStateException is thrown
     * if the source PGN file has length >5*1024*1024 bytes or if no puzzle lines are found in it.
     * RuntimeException is thrown if the source PGN file is badly formatted or contains no games.
     *
     * @param context    - the current Activity
     * @param fileName   - the name of the imported Puzzle Pack
     * @param sourcePgnFile - the source PGN file used to import puzzles
     */
    public synchronized void deployPgnFilePuzzlePack(Context context, String fileName, File sourcePgnFile) {
        // 10 * 512 * 1024 = 5,242,880 bytes (5 MiB). Larger sources are rejected before any
        // parsing.
        if (sourcePgnFile.length() > 10 * 512 * 1024) {
            throw new IllegalStateException(context.getResources().getString(R.string.chess_puzzles_pack_length_too_big));
        }
        PgnFile parsedSourcePgnFile = PgnFileUtils.parsePgnFileNoEvent(sourcePgnFile, PgnVariationParsingStrategy.ALL_LEVELS);
        // Any parse exception aborts the import, and only the first message reaches the user.
        if (!parsedSourcePgnFile.getExceptions().isEmpty()) {
            throw new RuntimeException(context.getResources().getString(R.string.pgn_file_corrupt, parsedSourcePgnFile.getExceptions().get(0).getMessage()));
        } else if (parsedSourcePgnFile.getNumberOfGames() < 1) {
            throw new RuntimeException(context.getResources().getString(R.string.no_puzzles_found_in_puzzle_pack));
        }
        File puzzlePackFolder = new File(context.getFilesDir(), "PuzzlePacks");
        puzzlePackFolder.mkdirs();
        PrintWriter pgnOutputWriter = null;
        try {
            // fileName names both the folder and the .fcp inside it, matching what
            // getFullPuzzlePacks looks for. The folder is created before the puzzle-line check. If
            // an import has games but no lines, it leaves an empty folder, which listing skips.
            File destinationFolder = new File(puzzlePackFolder, fileName);
            File destinationFile = new File(destinationFolder, fileName + ".fcp");
            destinationFolder.mkdirs();
            // The holder is sized by the number of parsed games.
            PuzzlesStateHolder puzzlesStatesForPuzzlePack = new PuzzlesStateHolder(parsedSourcePgnFile.getNumberOfGames());
            ChessPuzzleApplication.getEnhancedPuzzleService().updatePuzzlesStateHolder(puzzlesStatesForPuzzlePack, parsedSourcePgnFile);
            // Games that yield zero puzzle lines raise IllegalStateException, whereas zero games
            // raises a plain RuntimeException.
            if (puzzlesStatesForPuzzlePack.getPuzzleLineStates().size() <= 0) {
                throw new IllegalStateException(context.getResources().getString(R.string.no_puzzles_found_in_puzzle_pack));
            }
            // Orders lines by source game. Collections.sort is stable, so several lines from one
            // game keep their relative order.
            Collections.sort(puzzlesStatesForPuzzlePack.getPuzzleLineStates(), new Comparator<OnePuzzleLineState>() {
                private int compareByGameNumber(OnePuzzleLineState p1, OnePuzzleLineState p2) {
                    return Integer.signum(p1.getGameNumber() - p2.getGameNumber());
                }

                @Override
                public int compare(OnePuzzleLineState lhs, OnePuzzleLineState rhs) {
                    return compareByGameNumber(lhs, rhs);
                }
            });
            // One encrypted line per row, written explicitly as UTF-8.
            pgnOutputWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destinationFile), "UTF-8")));
            for (OnePuzzleLineState puzzleLineState : puzzlesStatesForPuzzlePack.getPuzzleLineStates()) {
                pgnOutputWriter.println(puzzleLineState.getEncryptedPuzzleLine());
            }
            // Closed before metadata generation so every buffered line is flushed into the file
            // the metadata is built from. The later close in finally is a repeat close, which
            // PrintWriter ignores.
            pgnOutputWriter.close();
            PuzzlePackInfo metadata = ChessPuzzleApplication.getEnhancedPuzzleService().generateMetadataForCustomPuzzleFile(puzzlesStatesForPuzzlePack, destinationFile, false);
            ChessPuzzleApplication.getPuzzlePackMetadataService().writePuzzlePackMetadata(context, fileName, metadata);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(exception);
        } finally {
            FileUtils.closeQuietly(pgnOutputWriter);
        }
    }

    /**
     * Copies the premium puzzle pack contained in the raw folder and merges its metadata. Does not
     * delete anything in the process.
     *
     * @param context            - the Activity context used to get the Resources
     * @param resourceId         - the raw resource of the premium puzzle pack
     * @param puzzlePackName - the name of the premium puzzle pack
     */
    public synchronized void deployPremiumPuzzlePack(Context context, int resourceId, String puzzlePackName) {
        File puzzlePackFolder = new File(context.getFilesDir(), "PuzzlePacks");
        puzzlePackFolder.mkdirs();
        File destinationFolder = new File(puzzlePackFolder, puzzlePackName);
        destinationFolder.mkdirs();
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(resourceId);
            File destFile = new File(destinationFolder, puzzlePackName + ".fcp");
            FileUtils.copy(inputStream, destFile);
            // Premium packs get no content verification. Their metadata is merged into any
            // existing record, whereas the default and PGN packs overwrite theirs.
            PuzzlePackInfo metadata = ChessPuzzleApplication.getEnhancedPuzzleService().generateMetadataForPremiumContentPack(destFile);
            ChessPuzzleApplication.getPuzzlePackMetadataService().mergePuzzlePackMetadata(context, puzzlePackName, metadata);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(exception);
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Splits a list of full puzzle pack info objects, grouping them into two lists based on their
     * activity state.
     *
     * @param puzzlePackInfos - the list of packs to be partitioned
     * @return ImmutablePair.left - active puzzle packs, ImmutablePair.right - inactive puzzle packs
     */
    public ImmutablePair<List<FullMultiPackMetadata>, List<FullMultiPackMetadata>> getActiveInactivePuzzlePacks(List<FullMultiPackMetadata> puzzlePackInfos) {
        List<FullMultiPackMetadata> activePacks = new ArrayList<FullMultiPackMetadata>();
        List<FullMultiPackMetadata> inactivePacks = new ArrayList<FullMultiPackMetadata>();
        for (FullMultiPackMetadata metadata : puzzlePackInfos) {
            if (metadata.getPuzzlePackInfo().isActive()) {
                activePacks.add(metadata);
            } else {
                inactivePacks.add(metadata);
            }
        }
        return new ImmutablePair<>(activePacks, inactivePacks);
    }

    /**
     * This function enumerates all valid puzzle packs (those that have met and fcp files), reads the
     * associated PuzzlePackInfo objects, and returns a list of those that are not null and have a
     * resource.
     *
     * @param context - the current Activity
     * @return all packs with readable metadata
     */
    public synchronized List<FullMultiPackMetadata> getFullPuzzlePacks(Context context) {
        // Returns an empty list, never null, when nothing can be listed.
        File puzzlePackFolder = new File(context.getFilesDir(), "PuzzlePacks");
        if (!puzzlePackFolder.exists() || !puzzlePackFolder.isDirectory()) {
            return new ArrayList<FullMultiPackMetadata>(0);
        }
        // Only subdirectories are considered. listFiles returns null on an I/O error, which is
        // treated as empty.
        File[] folders = puzzlePackFolder.listFiles(File::isDirectory);
        if (folders == null || folders.length == 0) {
            return new ArrayList<FullMultiPackMetadata>(0);
        }
        List<FullMultiPackMetadata> puzzlePackInfos = new ArrayList<FullMultiPackMetadata>(folders.length);
        // Sorted by File's natural path ordering so repeated calls list packs in the same order.
        Arrays.sort(folders);
        for (File folder : folders) {
            if (!isCompletePuzzlePack(folder)) {
                continue;
            }
            String folderPackName = folder.getName();
            PuzzlePackInfo puzzlePackInfo = null;
            try {
                // Unreadable metadata is swallowed, so one broken pack is left out instead of
                // failing the whole listing.
                puzzlePackInfo = ChessPuzzleApplication.getPuzzlePackMetadataService().readPuzzlePackMetadata(context, folderPackName);
            } catch (Exception ignore) {
            }
            // Packs without a resource are dropped because callers read
            // getResource().getFilePath() unconditionally.
            if (puzzlePackInfo != null && puzzlePackInfo.getResource() != null) {
                FullMultiPackMetadata fullMultiPack = new FullMultiPackMetadata();
                fullMultiPack.setPuzzlePackInfo(puzzlePackInfo);
                puzzlePackInfos.add(fullMultiPack);
            }
        }
        return puzzlePackInfos;
    }

    /**
     * Read-modify-write of the whole metadata record with only the active flag changed. It does
     * not lock, and any exception propagates to the caller.
     */
    public void updateActiveForPuzzleMetadata(Context context, String packName, boolean active) {
        PuzzlePackMetadataService svc = new PuzzlePackMetadataService();
        PuzzlePackInfo puzzlePackInfo = svc.readPuzzlePackMetadata(context, packName);
        puzzlePackInfo.setActive(active);
        svc.writePuzzlePackMetadata(context, packName, puzzlePackInfo);
    }

}
