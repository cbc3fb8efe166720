/*
 * Checks that the Elo history model reads back every stored rating record, across page boundaries
 * and in storage order, and that a paged query past the last record returns nothing. Records are
 * appended through the storage service, each rated and dated by its index, so item i must equal
 * EloHistoryItem(i, i). The loading test grows the data in two stages: exactly one full page, then
 * one full page plus three records.
 */
package com.brarato.musca.chess.puzzle.elograph;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.services.ExternalStorageService;
import com.brarato.musca.chess.puzzle.services.dto.RatingLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;

/**
 * The history is read back in pages of MAX_PAGE_SIZE records, the newest page first.
 */
@RunWith(RobolectricTestRunner.class)
public class EloHistoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ExternalStorageService storage = ChessPuzzleApplication.getExternalStorageService();

    /**
     * Appends records number from to until - 1, each rated and dated by its number.
     */
    private void store(int from, int until) {
        for (int i = from; i < until; i++) {
            storage.updateRatingInfo(context, new RatingLine(i, 50f, 0.06f, i - 1, 1f, i, 1500f, 60f, i));
        }
    }

    private static void assertHoldsAllInOrder(EloHistory history, int records) {
        // The count field is checked as well as the list, since the two are kept separately.
        assertEquals(records, history.elementsCount);
        int i = 0;
        for (Iterator<EloHistoryItem> it = history.eloItems.iterator(); it.hasNext(); i++) {
            assertEquals(new EloHistoryItem(i, i), it.next());
        }
        // This checks that the iterator gave exactly the expected number of items; without it, a
        // list that is too short would still pass the loop.
        assertEquals(records, i);
    }

    @Test
    public void readsAFullPageOnceAndAPartialPageAheadOfIt() {
        store(0, EloHistory.MAX_PAGE_SIZE);
        // With exactly MAX_PAGE_SIZE records, a full page that is read twice, or followed by an
        // empty read that is counted, would show up as a wrong count or order.
        assertHoldsAllInOrder(new EloHistory(context), EloHistory.MAX_PAGE_SIZE);

        store(EloHistory.MAX_PAGE_SIZE, EloHistory.MAX_PAGE_SIZE + 3);
        // Three more records make a partial page in front of the full one, and all MAX_PAGE_SIZE +
        // 3 records must still come back in order.
        assertHoldsAllInOrder(new EloHistory(context), EloHistory.MAX_PAGE_SIZE + 3);
    }

    @Test
    public void aPagePastThePartialOneIsEmpty() {
        store(0, 25);
        // With 25 records and pages of 10, pages 1 and 2 are full, page 3 holds the remaining 5
        // and page 4 is empty, so page numbers here start at 1.
        assertEquals(5, storage.getEloHistoryWithPaging(context, 10, 3).size());
        assertEquals(0, storage.getEloHistoryWithPaging(context, 10, 4).size());
    }
}
