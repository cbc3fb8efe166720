package com.brarato.musca.chess.puzzle.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest's application starts under Robolectric and hands out its services, one of each.
 */
@RunWith(RobolectricTestRunner.class)
public class ChessPuzzleApplicationTest {

    @Test
    public void startsAndHandsOutItsServices() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChessPuzzleApplication);
        assertNotNull(ChessPuzzleApplication.getMultiPackService());
        assertNotNull(ChessPuzzleApplication.getRatingService());
        assertNotNull(ChessPuzzleApplication.getSoundService());
        assertSame(ChessPuzzleApplication.getDelegationService(), ChessPuzzleApplication.getDelegationService());
        assertSame(ChessPuzzleApplication.getExternalStorageService(), ChessPuzzleApplication.getExternalStorageService());
    }
}
