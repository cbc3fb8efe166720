/*
 * Checks that the game statistics model loads every stored rating record across page boundaries in
 * storage order, and that a paged query past the end returns nothing. Record i is dated i and
 * carries a rating change of +5 for even i and -5 for odd i, so item i must show date i and that
 * sign. The loading test grows the data in two stages: exactly one full page, then one full page
 * plus three records.
 */
package com.brarato.musca.chess.puzzle.stats;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.services.ExternalStorageService;
import com.brarato.musca.chess.puzzle.services.dto.RatingLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The played puzzles are read back in pages of MAX_PAGE_SIZE records, the newest page first.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStatsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ExternalStorageService storage = ChessPuzzleApplication.getExternalStorageService();

    /**
     * Appends records number from to until - 1, each dated by its number; the odd ones are lost.
     */
    private void store(int from, int until) {
        for (int i = from; i < until; i++) {
            // The sign alternates so that records that are reordered or repeated show up even when
            // the total count is right.
            float change = i % 2 == 0 ? 5f : -5f;
            // The change is used twice: as the offset from 1500 and as an argument on its own.
            storage.updateRatingInfo(context, new RatingLine(1500f + change, 50f, 0.06f, 1500f, change, i, 1500f, 60f, i));
        }
    }

    private void assertHoldsAllInOrder(int records) {
        GameStats gameStats = new GameStats();
        gameStats.loadGameStats(context);
        // The exact size catches a page that is read twice or dropped.
        assertEquals(records, gameStats.gameStatsItems.size());
        int i = 0;
        for (GameStatsItem item : gameStats.gameStatsItems) {
            assertEquals(i, item.date);
            // Both values are exact in binary floating point, so a tolerance of zero is enough.
            assertEquals(i % 2 == 0 ? 5f : -5f, item.ratingChange, 0f);
            i++;
        }
    }

    @Test
    public void readsAFullPageOnceAndAPartialPageAheadOfIt() {
        store(0, GameStats.MAX_PAGE_SIZE);
        assertHoldsAllInOrder(GameStats.MAX_PAGE_SIZE);

        store(GameStats.MAX_PAGE_SIZE, GameStats.MAX_PAGE_SIZE + 3);
        assertHoldsAllInOrder(GameStats.MAX_PAGE_SIZE + 3);
    }

    @Test
    public void aPagePastThePartialOneIsEmpty() {
        store(0, 25);
        // With 25 records and pages of 10, pages 1 and 2 are full, page 3 has 5 records and page 4
        // is empty.
        assertEquals(5, storage.getGameStatsWithPaging(context, 10, 3).size());
        assertEquals(0, storage.getGameStatsWithPaging(context, 10, 4).size());
    }
}
