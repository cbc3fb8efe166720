/*
 * Checks that when the engine client switches to a new position during a search, only lines for
 * the new position reach its listener. The engine file is copied into the files directory and made
 * executable, and then the client is started. A listener stores the latest FEN and variation for
 * each multiPv index and counts down a latch once a line reaches depth 6. The latch field is set
 * to null between the two searches and set again only after the maps are cleared, so late lines
 * from the first search can release nothing.
 */
package com.brarato.musca.chess.puzzle.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the client against the stand-in engine of stubs/engine (Debian's stockfish), installed
 * where the app installs its own: the files directory, under the name the app runs. The screen's
 * use of it is in PuzzleAnalysisTest.
 */
@RunWith(RobolectricTestRunner.class)
public class UciEngineClientTest {

    /**
     * Black to move after 1.e4 e5 2.Nf3 Nc6 3.Bc4.
     */
    private static final String FEN = "r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/5N2/PPPP1PPP/RNBQK2R b KQkq - 3 3";

    /**
     * Both maps are filled by the listener while the test thread reads and clears them, which is
     * why concurrent maps are used.
     */
    private final Map<Integer, VariationEvent> lastVariations = new ConcurrentHashMap<>();
    private final Map<Integer, String> lastFens = new ConcurrentHashMap<>();
    /**
     * The field is volatile so that a latch set by the test thread is seen by the listener; while
     * it is null, incoming lines count toward nothing.
     */
    private volatile CountDownLatch variationsWanted;
    private UciEngineClient client;

    @After
    public void tearDown() {
        // Runs after every test, including one that failed on an assertion, so the engine process
        // is shut down each time.
        EngineManagementUtils.destroyChessEngine(client);
    }

    @Test
    public void newPositionOnlyGetsItsOwnVariations() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String engine = EngineManagementUtils.getEngineAsShortExecutableCommand();
        File installed = new File(context.getFilesDir(), engine);
        Files.copy(new File("stubs/engine", engine).toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(installed.setExecutable(true));
        client = new UciEngineClient(context, (fen, multiPv, variation) -> {
            lastFens.put(multiPv, fen);
            lastVariations.put(multiPv, variation);
            // Requiring depth 6 means the latch is released by a line the engine has searched
            // somewhat, not by its first shallow output.
            if (variationsWanted != null && variation.depth >= 6) {
                variationsWanted.countDown();
            }
        });
        assertTrue(client.startEngine());
        variationsWanted = new CountDownLatch(1);
        client.analyse(FEN);
        assertTrue(variationsWanted.await(30, TimeUnit.SECONDS));
        String otherFen = "6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1";
        // The latch is cleared before the second analyse call, so depth-6 lines from the first
        // search that arrive during the switch do not release it.
        variationsWanted = null;

        client.analyse(otherFen);
        // Clearing after the switch throws away everything the first search reported, so any entry
        // read below was stored after analyse(otherFen) was called.
        lastFens.clear();
        lastVariations.clear();
        variationsWanted = new CountDownLatch(1);

        // The first search's lines still coming in are dropped, not handed on as the new one's.
        assertTrue(variationsWanted.await(30, TimeUnit.SECONDS));
        // Index 1 is the main line. In otherFen, Ra1-a8 mates the king on g8, which is boxed in by
        // its own f7, g7 and h7 pawns, so the best move is fixed.
        assertEquals(otherFen, lastFens.get(1));
        assertEquals("a1a8", lastVariations.get(1).moves[0]);
    }
}
