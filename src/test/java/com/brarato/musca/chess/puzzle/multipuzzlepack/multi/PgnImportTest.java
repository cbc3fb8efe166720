/*
 * Imports a PGN file through the multi-pack service and checks the resulting pack end to end. It
 * checks the metadata count and active flag, the text and puzzle at each line of the .fcp file,
 * and byte equality with the packaged default pack. The expected puzzles are the FEN tags taken
 * from the source file by a regex in file order, so line n of the .fcp must contain the nth FEN. A
 * second test imports a file with no FEN tag and a file that is too large, and expects a
 * RuntimeException whose message is the matching app string.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.multi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.enhancedpuzzlereader.EnhancedPuzzleService;
import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackInfo;
import com.brarato.musca.chess.puzzle.newchesspuzzle.ChessPuzzleV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PGN import that made the packs in res/raw: parse, check, encrypt, write .fcp and .met.
 */
@RunWith(RobolectricTestRunner.class)
public class PgnImportTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MultiPuzzlePackService service = ChessPuzzleApplication.getMultiPackService();

    @Test
    public void importDeploysAPackThatServesItsPuzzles() throws Exception {
        File pgn = new File("src/test/resources/puzzles/default.pgn");
        // A pack named Imported ends up under PuzzlePacks/Imported in the files directory, where
        // the .fcp file is read below.
        service.deployPgnFilePuzzlePack(context, "Imported", pgn);

        List<String> fens = new ArrayList<>();
        // The group captures everything between the quotes of each FEN tag in the source, read as
        // UTF-8.
        Matcher fen = Pattern.compile("\\[FEN \"([^\"]+)\"]").matcher(new String(Files.readAllBytes(pgn.toPath()), StandardCharsets.UTF_8));
        while (fen.find()) {
            fens.add(fen.group(1));
        }
        PuzzlePackInfo info = ChessPuzzleApplication.getPuzzlePackMetadataService().readPuzzlePackMetadata(context, "Imported");
        // Exactly one puzzle is counted for each FEN tag in the source.
        assertEquals(fens.size(), info.getCount());
        assertTrue(info.isActive());

        File fcp = new File(context.getFilesDir(), "PuzzlePacks/Imported/Imported.fcp");
        EnhancedPuzzleService puzzleService = ChessPuzzleApplication.getEnhancedPuzzleService();
        for (int line = 0; line < fens.size(); line++) {
            assertTrue(puzzleService.getPgnTextAtLine(fcp, line).contains(fens.get(line)));
        }
        ChessPuzzleV2 last = puzzleService.getPuzzleAtLine(fcp, fens.size() - 1);
        assertEquals(fens.get(fens.size() - 1), last.getInitialFen());
        // The rating is compared with zero tolerance, so the last puzzle must come back at exactly
        // 2000.
        assertEquals(2000f, last.getPuzzleRating(), 0f);

        // The shipped Default pack is this import's output.
        try (InputStream shipped = context.getResources().openRawResource(R.raw.ootb_puzzles)) {
            // Byte-for-byte equality holds only if the import writes identical output on every run
            // from the same source.
            assertArrayEquals(Files.readAllBytes(fcp.toPath()), shipped.readAllBytes());
        }
    }

    @Test
    public void badPgnFilesAreRefusedWithTheCodesOwnErrors() throws Exception {
        File noPuzzles = File.createTempFile("nofen", ".pgn");
        // A complete game with no FEN tag, so nothing in it counts as a puzzle.
        Files.write(noPuzzles.toPath(), "[Event \"x\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Nf3 1-0\n".getBytes(StandardCharsets.UTF_8));
        assertRefused(noPuzzles, R.string.no_puzzles_found_in_puzzle_pack);

        File tooLarge = File.createTempFile("large", ".pgn");
        try (RandomAccessFile file = new RandomAccessFile(tooLarge, "rw")) {
            // 10 * 512 * 1024 + 1 is 5,242,881 bytes, one byte more than 5 MiB. The content is all
            // zero bytes, and the test expects the length message rather than the no-puzzles one.
            file.setLength(10 * 512 * 1024 + 1);
        }
        assertRefused(tooLarge, R.string.chess_puzzles_pack_length_too_big);
    }

    /**
     * fail() throws AssertionError, which is an Error and not a RuntimeException, so the catch
     * below cannot swallow an import that went through.
     */
    private void assertRefused(File pgn, int messageId) {
        try {
            service.deployPgnFilePuzzlePack(context, "Refused", pgn);
            fail(pgn.getName() + " was imported");
        } catch (RuntimeException expected) {
            // The message is compared with the string resolved from the app's resources, so it
            // must match exactly, word for word.
            assertEquals(context.getString(messageId), expected.getMessage());
        }
    }
}
