package com.brarato.musca.chess.puzzle.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.brarato.musca.chess.puzzle.analyze.config.UciConfigurationOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the client against the stand-in engine of stubs/engine (Debian's stockfish), installed
 * where the app installs its own: the files directory, under the name the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class UciEngineClientTest {

    private static final File STUB_ENGINE = new File("stubs/engine", EngineManagementUtils.getEngineAsShortExecutableCommand());
    /**
     * Black to move after 1.e4 e5 2.Nf3 Nc6 3.Bc4.
     */
    private static final String FEN = "r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/5N2/PPPP1PPP/RNBQK2R b KQkq - 3 3";

    private Context context;
    private UciEngineClient client;
    private final Map<Integer, VariationEvent> lastVariations = new ConcurrentHashMap<>();
    private final Map<Integer, String> lastFens = new ConcurrentHashMap<>();
    private final AtomicInteger variationCount = new AtomicInteger();
    private volatile int wantedVariations;
    private volatile VariationEvent[] bestPairOfOneDepth;
    private volatile CountDownLatch variationsWanted;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        client = new UciEngineClient(context, (fen, multiPv, variation) -> {
            lastFens.put(multiPv, fen);
            lastVariations.put(multiPv, variation);
            VariationEvent best = lastVariations.get(1);
            if (multiPv == 2 && best != null && best.depth == variation.depth && bestPairOfOneDepth == null) {
                bestPairOfOneDepth = new VariationEvent[]{best, variation};
            }
            variationCount.incrementAndGet();
            if (variationsWanted != null && lastVariations.size() >= wantedVariations
                    && variation.depth >= 6) {
                variationsWanted.countDown();
            }
        });
    }

    @After
    public void tearDown() {
        EngineManagementUtils.destroyChessEngine(client);
    }

    private void installStubEngine() throws IOException {
        File engine = new File(context.getFilesDir(), EngineManagementUtils.getEngineAsShortExecutableCommand());
        Files.copy(STUB_ENGINE.toPath(), engine.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(engine.setExecutable(true));
    }

    @Test
    public void startReadsEngineIdAndOptions() throws IOException {
        installStubEngine();

        assertTrue(client.startEngine());

        EngineDetails details = client.getEngineDetails();
        assertTrue(details.getName().startsWith("Stockfish"));
        boolean hasMultiPv = false;
        for (UciConfigurationOption option : details.getUciConfigurationOptions()) {
            hasMultiPv |= option.isMultiPvOption();
        }
        assertTrue(hasMultiPv);
        assertFalse(client.inProgress);
    }

    @Test
    public void analysisGivesALegalBestMoveForThePosition() throws Exception {
        installStubEngine();
        assertTrue(client.startEngine());
        wantedVariations = 1;
        variationsWanted = new CountDownLatch(1);

        assertTrue(client.analyse(FEN));

        assertTrue(client.inProgress);
        assertTrue(variationsWanted.await(30, TimeUnit.SECONDS));
        assertEquals(FEN, lastFens.get(1));
        String bestMove = lastVariations.get(1).moves[0];
        // The notation conversion keeps only moves that are legal from the position.
        String longNotation = VariationUtils.convertMainLineAsLongAlgebraicNotation(FEN, new String[]{bestMove});
        assertFalse(longNotation.isEmpty());
    }

    @Test
    public void multiPvTwoGivesTwoVariationsInTheChosenNotation() throws Exception {
        // The slider stores progress, shown and used as progress + 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_multi_pv", 1).commit();
        installStubEngine();
        assertTrue(client.startEngine());
        wantedVariations = 2;
        variationsWanted = new CountDownLatch(1);

        client.analyse(FEN);

        assertTrue(variationsWanted.await(30, TimeUnit.SECONDS));
        // The two lines one search depth printed together start with different moves.
        VariationEvent[] pair = bestPairOfOneDepth;
        assertNotNull(pair);
        String first = VariationUtils.convertMainLineAsShortAlgebraicNotation(FEN, pair[0].moves);
        String second = VariationUtils.convertMainLineAsShortAlgebraicNotation(FEN, pair[1].moves);
        assertFalse(first.isEmpty());
        assertFalse(second.isEmpty());
        assertNotEquals(first.split(" ")[0], second.split(" ")[0]);
    }

    @Test
    public void stopEndsTheEngineOutput() throws Exception {
        installStubEngine();
        assertTrue(client.startEngine());
        wantedVariations = 1;
        variationsWanted = new CountDownLatch(1);
        client.analyse(FEN);
        assertTrue(variationsWanted.await(30, TimeUnit.SECONDS));

        client.stopAnalysis();

        assertFalse(client.inProgress);
        int countAtStop = variationCount.get();
        Thread.sleep(1000);
        assertEquals(countAtStop, variationCount.get());
    }

    @Test
    public void newPositionOnlyGetsItsOwnVariations() throws Exception {
        installStubEngine();
        assertTrue(client.startEngine());
        wantedVariations = 1;
        variationsWanted = new CountDownLatch(1);
        client.analyse(FEN);
        assertTrue(variationsWanted.await(30, TimeUnit.SECONDS));
        String otherFen = "6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1";
        variationsWanted = null;

        client.analyse(otherFen);
        lastFens.clear();
        lastVariations.clear();
        variationsWanted = new CountDownLatch(1);

        assertTrue(variationsWanted.await(30, TimeUnit.SECONDS));
        assertEquals(otherFen, lastFens.get(1));
        assertEquals("a1a8", lastVariations.get(1).moves[0]);
    }

    @Test
    public void withoutAnEngineStartFailsCleanly() {
        File engine = new File(context.getFilesDir(), EngineManagementUtils.getEngineAsShortExecutableCommand());
        assertFalse(engine.exists());

        assertFalse(client.startEngine());

        assertFalse(engine.exists());
        assertFalse(client.analyse(FEN));
        assertFalse(client.inProgress);
        client.stopAnalysis();
        assertNotNull(client.getEngineDetails());
    }
}
